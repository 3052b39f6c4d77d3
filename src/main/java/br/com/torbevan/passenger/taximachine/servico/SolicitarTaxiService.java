/*
 * Submits a new request to "solicitacao20/nova" through the CoreCommJ flow. enviar stores the
 * SolicitarTaxiObj, and prepareToSend sends its user id and version as plain values and its nested
 * solicitacao as one JSON string. prepareToReceive parses the reply into a new SolicitarTaxiObj
 * that replaces the stored request.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.SolicitarTaxiObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SolicitarTaxiService extends CoreCommJ {
    private static final String URL_SOLICITAR_TAXI = "solicitacao20/nova";
    private static final String USER_ID = "user_id";
    private static final String VERSAO = "versao";
    private static final String SOLICITACAO = "solicitacao";

    private SolicitarTaxiObj objeto;
    public SolicitarTaxiService(Context ctx,ICallback callback) {
        super(ctx, callback, URL_SOLICITAR_TAXI, false);
        setShowProgress(true);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();
        objeto = gson.fromJson(serverResponse,
                SolicitarTaxiObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, VERSAO, objeto.getVersao());
        // The nested object is turned into a single string with Gson, so the server receives JSON
        // inside one form field rather than as separate fields.
        addParam(params, SOLICITACAO, gson.toJson(objeto.getSolicitacao()));
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (SolicitarTaxiObj) objeto;
        return super.enviar();
    }
}
