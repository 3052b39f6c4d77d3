package br.com.torbevan.passenger.taximachine.obj.json;

import java.io.Serializable;

/**
 * Conversa do passageiro com o taxista de uma corrida
 */
public class Conversa implements Serializable {

    private static final long serialVersionUID = -3381264587102946517L;
    private String id;
    // Ex.: "Corrida [2024-05-10 14:32:00]"
    private String assunto;
    // Mensagens do taxista ainda não lidas pelo passageiro
    private String nao_lidas;

    public String getId() {
        return id;
    }

    public String getAssunto() {
        return assunto;
    }

    public String getNao_lidas() {
        return nao_lidas;
    }
}
