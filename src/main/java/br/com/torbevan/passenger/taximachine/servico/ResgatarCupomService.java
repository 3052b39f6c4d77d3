/*
 * Redeems a coupon code for a user by posting the user id and the code to
 * "solicitacao20/resgatarCupom" through the CoreCommJ flow. enviar stores the ResgatarCupomObj,
 * prepareToSend turns its two fields into form parameters, and prepareToReceive parses the reply
 * into a new object of the same type. The coupon code from the request is copied onto that parsed
 * reply before it is returned.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.ResgatarCupomObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ResgatarCupomService extends CoreCommJ {
    private static final String URL = "solicitacao20/resgatarCupom";
    private static final String USER_ID = "user_id";

    private static final String CODIGO_CUPOM = "codigo_cupom";

    private ResgatarCupomObj objeto;
    public ResgatarCupomService(Context ctx,ICallback callback) {
        super(ctx, callback, URL, true);
        setShowProgress(true);
        setShowError(false);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();
        // The code is read before objeto is replaced, because Gson leaves a field null when the
        // reply JSON lacks it; so a request for "ABC" still returns an object whose code is "ABC".
        String codigoCupom = objeto.getCodigoCupom();
        objeto = gson.fromJson(serverResponse,
                ResgatarCupomObj.class);
        objeto.setCodigoCupom(codigoCupom);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, CODIGO_CUPOM, objeto.getCodigoCupom());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // Both hooks read this field, so it must hold the request before the base send starts.
        this.objeto = (ResgatarCupomObj) objeto;
        return super.enviar();
    }
}
