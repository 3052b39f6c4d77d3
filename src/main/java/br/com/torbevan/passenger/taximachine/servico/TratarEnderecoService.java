/*
 * Saves an address by posting the user id and the address, as a JSON string, to "endereco", with a
 * progress message taken from the salvandoEndereco string resource. On a successful reply it
 * writes the server's id onto the address that was sent. It then passes that address to
 * EnderecoUtil.atualizarListaEnderecos and says whether the address was new. It takes a
 * BaseCallback rather than the ICallback used by the sibling services.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.TratarEnderecoObj;
import br.com.torbevan.passenger.taximachine.servico.core.BaseCallback;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.util.EnderecoUtil;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TratarEnderecoService extends CoreCommJ {
    private static final String URL = "endereco";
    private static final String USER_ID = "user_id";
    private static final String ENDERECO = "endereco";

    private TratarEnderecoObj objeto;
    public TratarEnderecoService(Context ctx, BaseCallback callback) {
        super(ctx, callback, URL, false);
        setShowProgress(true);
    }

    @Override
    protected String getProgressMessage() {
        return ctx.getResources().getString(
                R.string.salvandoEndereco);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();

        // The sent address is captured before objeto is replaced by the parsed reply; an address
        // with an empty id counts as new.
        TratarEnderecoObj.MeuEnderecoObj endereco = objeto.getEndereco();
        boolean novoEndereco = Util.ehVazio(endereco.getId());

        objeto = gson.fromJson(serverResponse,
                TratarEnderecoObj.class);

        if (objeto.isSuccess()) {
            // Suppose a new address is sent with no id and the reply id is 42: the address gets id
            // 42 and is passed with novoEndereco true. An unsuccessful reply leaves the local list
            // untouched.
            endereco.setId(objeto.getResponse().getId());
            EnderecoUtil.atualizarListaEnderecos(ctx,endereco,novoEndereco);
        }

        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, ENDERECO, gson.toJson(objeto.getEndereco()));
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (TratarEnderecoObj) objeto;
        return super.enviar();
    }
}
