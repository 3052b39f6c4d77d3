/*
 * Posts the user id, a taxi driver id and a latitude/longitude pair to "taxi/posicao" and parses
 * the reply into a TaxiPosicaoObj. The request object stored by enviar feeds prepareToSend, and
 * the parsed reply then replaces it. Unlike most services here, it passes false to
 * setShowProgress.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.TaxiPosicaoObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TaxiPosicaoService extends CoreCommJ {
    private static final String URL = "taxi/posicao";
    private static final String USER_ID = "user_id";
    private static final String TAXI_ID = "taxista_id";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lng";

    private TaxiPosicaoObj objeto;
    public TaxiPosicaoService(Context ctx,ICallback callback) {
        super(ctx, callback, URL, false);
        setShowProgress(false);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();
        objeto = gson.fromJson(serverResponse,
                TaxiPosicaoObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, TAXI_ID, objeto.getTaxista_id());
        // Coordinates go under the short keys "lat" and "lng", the same keys that
        // TaxiProximoService uses.
        addParam(params, LATITUDE, objeto.getLatitude());
        addParam(params, LONGITUDE, objeto.getLongitude());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // A DefaultObj that is not a TaxiPosicaoObj makes this cast throw ClassCastException
        // before anything is sent.
        this.objeto = (TaxiPosicaoObj) objeto;
        return super.enviar();
    }
}
