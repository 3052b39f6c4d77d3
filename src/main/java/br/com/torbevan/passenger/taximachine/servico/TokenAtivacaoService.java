/*
 * Posts a user id and a login to "passageiro/tokenAtivacao" and parses the reply into a LoginObj.
 * enviar stores the LoginObj, and prepareToSend reads its two fields into form parameters.
 * prepareToReceive then replaces the stored object with the parsed reply, so after a response
 * objeto no longer holds the request.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.LoginObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TokenAtivacaoService extends CoreCommJ {
    private static final String URL_LOGIN = "passageiro/tokenAtivacao";
    private static final String USER_ID = "user_id";
    private static final String LOGIN = "login";

    private LoginObj objeto;
    public TokenAtivacaoService(Context ctx,ICallback callback) {
        super(ctx, callback, URL_LOGIN, false);
        setShowProgress(true);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();
        objeto = gson.fromJson(serverResponse,
                LoginObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, LOGIN, objeto.getLogin());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // A DefaultObj that is not a LoginObj makes this cast throw ClassCastException before any
        // request is made.
        this.objeto = (LoginObj) objeto;
        return super.enviar();
    }
}
