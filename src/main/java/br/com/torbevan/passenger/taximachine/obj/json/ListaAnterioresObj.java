/*
 * Holds the request and response for loading older messages of a conversation. The caller sets the
 * client, the conversation and the id in primeira, all transient. The older messages come back
 * typed as ListaMensagensObj.MensagemJson.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Mensagens de uma conversa anteriores à primeira já exibida
 */
public class ListaAnterioresObj extends DefaultObj {

    private static final long serialVersionUID = 5906127743185029462L;
    private transient String cliente_id;
    private transient String conversa_id;
    // id da primeira mensagem já exibida
    private transient String primeira;
    /**
     * Reuses the message type of ListaMensagensObj, so older and newer messages share one type.
     */
    private ListaMensagensObj.MensagemJson[] response;

    public ListaAnterioresObj() {
        super();
    }

    public String getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(String cliente_id) {
        this.cliente_id = cliente_id;
    }

    public String getConversa_id() {
        return conversa_id;
    }

    public void setConversa_id(String conversa_id) {
        this.conversa_id = conversa_id;
    }

    public String getPrimeira() {
        return primeira;
    }

    public void setPrimeira(String primeira) {
        this.primeira = primeira;
    }

    public ListaMensagensObj.MensagemJson[] getResponse() {
        return response;
    }
}
