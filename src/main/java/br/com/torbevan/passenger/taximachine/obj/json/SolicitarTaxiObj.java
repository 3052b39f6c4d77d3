/*
 * Adds to the shared ride request the server's reply to a taxi call: the created request's id and
 * a status object. StatusSolicitacaoObj keeps the client message in three languages.
 * getMensagem_clienteCorreta picks one of them from the default locale and falls back to the
 * Portuguese text.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.util.Util;

import java.util.Locale;

/**
 * Chamada de táxi: envia a solicitação e recebe a solicitação criada com o seu status
 */
public class SolicitarTaxiObj extends SolicitacaoBaseObj {

    private static final long serialVersionUID = -6520471873362290614L;
    private SolicitarTaxiJson response;

    public SolicitarTaxiObj() {
        super();
    }

    public SolicitarTaxiJson getResponse() {
        return response;
    }

    /**
     * Solicitação criada pelo servidor
     */
    public static class SolicitarTaxiJson {

        private String id;
        /**
         * Status object. status is its only field with a getter; the messages are read through
         * getMensagem_clienteCorreta.
         */
        private StatusSolicitacaoObj statusSolicitacao;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public StatusSolicitacaoObj getStatusSolicitacao() {
            return statusSolicitacao;
        }

        public void setStatusSolicitacao(StatusSolicitacaoObj statusSolicitacao) {
            this.statusSolicitacao = statusSolicitacao;
        }
    }

    /**
     * Status da solicitação e a mensagem a mostrar ao passageiro (português, espanhol e inglês)
     */
    public static class StatusSolicitacaoObj {

        private String status;
        private String mensagem_cliente;
        private String mensagem_cliente_es;
        private String mensagem_cliente_en;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setMensagem_cliente(String mensagem_cliente) {
            this.mensagem_cliente = mensagem_cliente;
        }

        public void setMensagem_cliente_es(String mensagem_cliente_es) {
            this.mensagem_cliente_es = mensagem_cliente_es;
        }

        public void setMensagem_cliente_en(String mensagem_cliente_en) {
            this.mensagem_cliente_en = mensagem_cliente_en;
        }

        // Mensagem no idioma do aparelho; em português quando não houver tradução
        public String getMensagem_clienteCorreta() {
            // Reads the default locale on every call and compares only its language code, so es-AR
            // and es-ES both select the Spanish text.
            String idioma = Locale.getDefault().getLanguage();
            // A translation is used only when Util.ehVazio rejects it. For example, language en
            // with an empty mensagem_cliente_en skips both branches and returns mensagem_cliente,
            // and any other language, such as fr, does the same.
            if ("es".equals(idioma) && !Util.ehVazio(mensagem_cliente_es)) {
                return mensagem_cliente_es;
            }
            if ("en".equals(idioma) && !Util.ehVazio(mensagem_cliente_en)) {
                return mensagem_cliente_en;
            }
            // Null when mensagem_cliente was never set.
            return mensagem_cliente;
        }
    }
}
