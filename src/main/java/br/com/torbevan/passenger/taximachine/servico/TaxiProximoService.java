/*
 * Posts the user id and a latitude/longitude pair to "taxi/proximos" and parses the reply into a
 * TaxiProximoObj. Besides returning the reply, prepareToReceive copies the server's force-logout
 * flag and message into the ClienteSetupObj loaded with carregar.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.TaxiProximoObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TaxiProximoService extends CoreCommJ {
    private static final String URL = "taxi/proximos";
    private static final String USER_ID = "user_id";
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "lng";

    private TaxiProximoObj objeto;
    public TaxiProximoService(Context ctx,ICallback callback) {
        super(ctx, callback, URL, true);
        setShowProgress(false);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();
        objeto = gson.fromJson(serverResponse,
                TaxiProximoObj.class);
        ClienteSetupObj clienteSetupObj = ClienteSetupObj.carregar(ctx);
        try {
            // A null reply and a false flag both clear force-logout, so only an explicit true sets
            // it with its message; a reply carrying force_logout true and message "m" sets the
            // flag and stores "m". Any exception thrown here is ignored, and the parsed reply is
            // still returned.
            if(objeto!=null&&objeto.getForce_logout()) {
                clienteSetupObj.setForceLogout(true);
                clienteSetupObj.setMessageLogout(objeto.getMessage());
            }else{
                clienteSetupObj.setForceLogout(false);
            }
        }catch (Exception ee) {

        }

        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, LATITUDE, objeto.getLatitude());
        addParam(params, LONGITUDE, objeto.getLongitude());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (TaxiProximoObj) objeto;
        return super.enviar();
    }
}
