/*
 * Holds the two inputs for recording an app-review action: the client id and the action code. The
 * caller sets both, and both are transient, so neither survives Java serialization of the object.
 * The class declares no response field of its own.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

public class RegistrarAcaoAppReviewObj extends DefaultObj {

    private static final long serialVersionUID = 7420639158342261980L;
    private transient String cliente_id;
    // RegistrarAcaoAppReviewService.ACOES
    private transient String acao;

    public RegistrarAcaoAppReviewObj() {
        super();
    }

    public String getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(String cliente_id) {
        this.cliente_id = cliente_id;
    }

    public String getAcao() {
        return acao;
    }

    public void setAcao(String acao) {
        this.acao = acao;
    }
}
