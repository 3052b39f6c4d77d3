/*
 * Pairs the inputs for fetching ride cancellation reasons, a client id and a request id, with the
 * reply, which is an array of reasons that each hold an id and a text. The caller sets both ids
 * and later reads getResponse().getMotivos(). response and the nested classes have getters but no
 * setters, so their values are filled by field access rather than through setters.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Motivos que o passageiro pode escolher para cancelar a corrida
 */
public class MotivoCancelamentoObj extends DefaultObj {

    private static final long serialVersionUID = 4402916638105782290L;
    /**
     * Transient, like solicitacao_id, so both ids are left out of this object's Java serialized
     * form while response is kept.
     */
    private transient String cliente_id;
    private transient String solicitacao_id;
    private MotivoCancelamentoJson response;

    public MotivoCancelamentoObj() {
        super();
    }

    public String getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(String cliente_id) {
        this.cliente_id = cliente_id;
    }

    public String getSolicitacao_id() {
        return solicitacao_id;
    }

    public void setSolicitacao_id(String solicitacao_id) {
        this.solicitacao_id = solicitacao_id;
    }

    public MotivoCancelamentoJson getResponse() {
        return response;
    }

    public static class MotivoCancelamentoJson {

        private MotivoCancelamento[] motivos;

        public MotivoCancelamento[] getMotivos() {
            return motivos;
        }
    }

    public static class MotivoCancelamento {

        private String id;
        private String motivo;

        public String getId() {
            return id;
        }

        public String getMotivo() {
            return motivo;
        }
    }
}
