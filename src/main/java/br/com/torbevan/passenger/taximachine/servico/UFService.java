/*
 * Loads the UF list from a cache first. enviar tries the JSON saved in UFSavedObj; if it parses
 * into a successful UFObj and the callback is an ICallback, it delivers that object directly and
 * returns true without a server call. Otherwise it requests "uf" with no parameters.
 * prepareToReceive then saves the raw reply when it reports success, or deletes the saved copy
 * when it does not.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.UFObj;
import br.com.torbevan.passenger.taximachine.obj.shared.UFSavedObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Map;

public class UFService extends CoreCommJ{
    private static final String URL = "uf";

    /**
     * Typed as DefaultObj because it holds whatever enviar received, and then a parsed UFObj.
     */
    private DefaultObj objeto;
    public UFService(Context ctx,ICallback callback) {
        super(ctx, callback, URL, true);
        setShowProgress(false);
        setShowError(false);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();
        objeto = gson.fromJson(serverResponse,
                UFObj.class);

        UFSavedObj ufSavedObj = UFSavedObj.carregar(ctx);

        if(objeto.isSuccess()) {
            ufSavedObj.setUfJson(serverResponse);
            ufSavedObj.salvar(ctx);
        }else{
            ufSavedObj.apagar(ctx);
        }
        return objeto;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = objeto;

        // Serve the cached list when available instead of calling the server
        String ufJson = UFSavedObj.carregar(ctx).getUfJson();
        if(!Util.ehVazio(ufJson)) {
            Gson gson = new Gson();
            try {
                this.objeto = gson.fromJson(ufJson,
                        UFObj.class);

                // An empty cache, a parse exception, an unsuccessful cached reply or a callback
                // that is not an ICallback all fall through to the network request below.
                if(this.objeto.isSuccess() && callback instanceof  ICallback) {
                    ((ICallback) callback).callback(null, this.objeto);
                    return true;
                }

            }catch (Exception ee){

            }
        }



        return super.enviar();
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        return null;
    }
}
