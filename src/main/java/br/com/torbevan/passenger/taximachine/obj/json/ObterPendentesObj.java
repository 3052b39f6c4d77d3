package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Avaliações pendentes do passageiro: convite de avaliação do app na loja e pesquisa NPS
 */
public class ObterPendentesObj extends DefaultObj {

    private static final long serialVersionUID = -5128764012893374165L;
    private transient String cliente_id;
    private PendentesJson response;

    public ObterPendentesObj() {
        super();
    }

    public String getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(String cliente_id) {
        this.cliente_id = cliente_id;
    }

    public PendentesJson getResponse() {
        return response;
    }

    /**
     * This is an inner class, so creating one needs an enclosing ObterPendentesObj.
     */
    public class PendentesJson {

        private AppReviewJson app_review;
        /**
         * nps_mostrar is a primitive and reads false unless set. app_review is a reference and
         * stays null unless set.
         */
        private boolean nps_mostrar;

        public AppReviewJson getAppReview() {
            return app_review;
        }

        public boolean isNps_mostrar() {
            return nps_mostrar;
        }
    }

    public class AppReviewJson {

        private boolean mostrar;
        // CONVIDADO: o passageiro já gostou do app e falta avaliar na loja
        private String etapa;

        public boolean isMostrar() {
            return mostrar;
        }

        public String getEtapa() {
            return etapa;
        }
    }
}
