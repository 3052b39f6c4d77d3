package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Registra um evento da corrida informado pelo passageiro
 */
public class RegistrarEventoCorridaPassageiroService extends CoreCommJ {
    // URL da requisição
    private static final String URL = "solicitacao/registrarEventoPassageiro";

    // Construtor
    public RegistrarEventoCorridaPassageiroService(Context context, ICallback mCallback) {
        // No enviar override: enviar(DefaultObj) ignores its argument, so the request carries only
        // the App-Key header.
        super(context, mCallback, URL, false);
    }

    // Preparar os dados recebidos do webservice para a execução da classe pai
    @Override
    protected Serializable prepareToReceive(String originalResponse) {
        // Only the base fields are read; CoreCommJ turns success false into the error text.
        return (new Gson()).fromJson(originalResponse, DefaultObj.class);
    }

    // Preparar os dados a serem enviado ao webservice
    @Override
    protected Map<String, Object> prepareToSend() {
        // Empty map: no form parameters are sent.
        return new HashMap<>();
    }
}
