/*
 * Serves two calls that share the same shape. The caller sets client and conversation ids plus
 * either the text to send or the last shown message id, all transient. The server's messages come
 * back in response as MensagemJson entries. ListaAnterioresObj reuses MensagemJson for older
 * messages, so both directions yield one message type.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

import java.io.Serializable;

/**
 * Mensagens de uma conversa: as posteriores à última já exibida (ListaMensagensService)
 * ou a mensagem enviada (EnviaMensagemService)
 */
public class ListaMensagensObj extends DefaultObj {

    private static final long serialVersionUID = -8265310947713584421L;
    private transient String cliente_id;
    private transient String conversa_id;
    // Texto a enviar
    private transient String texto;
    // id da última mensagem já exibida (vazio: as mais recentes)
    private transient String ultima;
    /**
     * Both calls read their result from this one field.
     */
    private MensagemJson[] response;

    public ListaMensagensObj() {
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

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public String getUltima() {
        return ultima;
    }

    public void setUltima(String ultima) {
        this.ultima = ultima;
    }

    public MensagemJson[] getResponse() {
        return response;
    }

    public static class MensagemJson implements Serializable {

        private static final long serialVersionUID = 4703958216620317854L;
        /**
         * The value callers pass back in ultima or primeira to page forward or back.
         */
        private String id;
        private String texto;
        // yyyy-MM-dd HH:mm:ss
        private String data_hora;
        // true: enviada pelo passageiro; false: pelo taxista
        private boolean enviada_cliente;

        public String getId() {
            return id;
        }

        public String getTexto() {
            return texto;
        }

        public String getData_hora() {
            return data_hora;
        }

        /**
         * Primitive boolean, so a message where it was never set reads as false and counts as the
         * driver's.
         */
        public boolean isEnviada_cliente() {
            return enviada_cliente;
        }
    }
}
