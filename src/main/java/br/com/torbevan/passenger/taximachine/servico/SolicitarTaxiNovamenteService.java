/*
 * Asks the server to create a new request based on an existing one by posting the user id, the
 * existing request id and the client id to "solicitacao/novaBaseadaExistente". enviar keeps the
 * SolicitarTaxiNovamenteObj and prepareToSend maps its fields to form parameters. prepareToReceive
 * parses the reply into a new object of that type, which replaces the stored request.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.SolicitarTaxiNovamenteObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SolicitarTaxiNovamenteService extends CoreCommJ {
    private static final String URL_SOLICITAR_TAXI = "solicitacao/novaBaseadaExistente";
    private static final String USER_ID = "user_id";
    private static final String SOLICITACAO_ID = "id";
    private static final String CLIENTE_ID = "cliente_id";

    private SolicitarTaxiNovamenteObj objeto;
    public SolicitarTaxiNovamenteService(Context ctx,ICallback callback) {
        super(ctx, callback, URL_SOLICITAR_TAXI, false);
        setShowProgress(true);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();
        objeto = gson.fromJson(serverResponse,
                SolicitarTaxiNovamenteObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        // The existing request's id goes out under the plain key "id".
        addParam(params, SOLICITACAO_ID, objeto.getId());
        addParam(params, CLIENTE_ID, objeto.getCliente_id());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // A DefaultObj of any other type makes this cast throw ClassCastException; prepareToSend
        // reads the field, so it is assigned before the base send starts.
        this.objeto = (SolicitarTaxiNovamenteObj) objeto;
        return super.enviar();
    }
}
