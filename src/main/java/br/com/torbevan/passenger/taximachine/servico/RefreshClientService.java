/*
 * Fetches the logged-in passenger's data from the server with no progress dialog or error popup.
 * enviar stores the LoginObj whose id, credentials and version prepareToSend sends.
 * prepareToReceive then replaces that field with the parsed reply and copies the sent login,
 * password and Facebook token onto it, so enviar must run first.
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

/**
 * Atualiza os dados do passageiro logado, com as credenciais guardadas
 */
public class RefreshClientService extends CoreCommJ {
    private static final String URL = "passageiro/dados";
    private static final String USER_ID = "user_id";
    private static final String LOGIN = "login";
    private static final String SENHA = "senha";
    private static final String FBACCESSTOKEN = "fb_access_token";
    private static final String VERSAO = "versao";

    private LoginObj objeto;
    public RefreshClientService(Context ctx, ICallback callback) {
        super(ctx, callback, URL, false);
        // With showError off, a connection failure reaches the callback as the message text
        // instead of a popup.
        setShowProgress(false);
        setShowError(false);
    }

    @Override
    protected Serializable prepareToReceive(String serverResponse) {
        Gson gson = new Gson();

        // Conserva as credenciais, que são guardadas de novo com os dados da resposta
        LoginObj enviado = objeto;

        // If parsing throws, or yields null so that the setters below throw,
        // CoreCommJ.tratarResposta catches it and reports the server as unavailable.
        objeto = gson.fromJson(serverResponse,
                LoginObj.class);

        objeto.setLogin(enviado.getLogin());
        objeto.setSenha(enviado.getSenha());
        objeto.setFb_access_token(enviado.getFbAccessToken());
        return objeto;
    }

    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> params = new HashMap<>();
        // addParam leaves out null values, so an absent password or token is omitted rather than
        // sent as the text null.
        addParam(params, USER_ID, objeto.getUser_id());
        addParam(params, LOGIN, objeto.getLogin());
        addParam(params, SENHA, objeto.getSenha());
        addParam(params, FBACCESSTOKEN, objeto.getFbAccessToken());
        addParam(params, VERSAO, objeto.getVersao());
        return params;
    }

    @Override
    public boolean enviar(DefaultObj objeto) {
        // Any object other than a LoginObj throws ClassCastException here.
        this.objeto = (LoginObj) objeto;
        return super.enviar();
    }
}
