/*
 * Posts passenger data to "passageiro/cadastro": the op code, the user id, the client data as
 * JSON, an SMS code, the fb_access_token and txm_sms_token values, and the app version. enviar
 * stamps the running app's version onto the request before sending, and prepareToReceive parses
 * the reply into a new TratarPassageiroObj. As in the coupon and UF services, it passes false to
 * setShowError.
 */
package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.TratarPassageiroObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.ManagerUtil;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TratarPassageiroService extends CoreCommJ {
    private static final String URL_TRATAR_PASSAGEIRO = "passageiro/cadastro";
    private static final String USER_ID = "user_id";
    private static final String OP = "op";
    private static final String VERSAO = "versao";
    private static final String CLIENTE = "cliente";
    private static final String SMSCODE = "sms_code";

    private static final String FBACCESSTOKEN = "fb_access_token";
    private static final String TXMSMSTOKEN = "txm_sms_token";

    private TratarPassageiroObj objeto;
    public TratarPassageiroService(Context ctx,ICallback callback) {
        super(ctx, callback, URL_TRATAR_PASSAGEIRO, false);
        setShowProgress(true);
        setShowError(false);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();
        objeto = gson.fromJson(serverResponse,
                TratarPassageiroObj.class);
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Gson gson = new Gson();
        Map<String, Object> params = new HashMap<>();
        addParam(params, OP, objeto.getOp());
        addParam(params, USER_ID, objeto.getUser_id());
        // The client object is turned into one JSON string parameter with Gson rather than sent as
        // separate fields.
        addParam(params, CLIENTE, gson.toJson(objeto.getCliente()));
        addParam(params, SMSCODE, objeto.getSmsCode());
        addParam(params, FBACCESSTOKEN, objeto.getFb_access_token());
        addParam(params, TXMSMSTOKEN, objeto.getTxm_sms_token());
        addParam(params, VERSAO, objeto.getVersao());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        this.objeto = (TratarPassageiroObj) objeto;
        // This overwrites any version the caller set with ManagerUtil.getAppVersion, so the VERSAO
        // parameter always carries the running app's version.
        this.objeto.setVersao(ManagerUtil.getAppVersion(ctx));
        return super.enviar();
    }
}
