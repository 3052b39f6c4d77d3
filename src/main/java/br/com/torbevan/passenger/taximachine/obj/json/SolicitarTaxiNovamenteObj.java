/*
 * Requests a repeat ride. The caller sets a user id, an id and a client id, all transient, and
 * reads back the same reply type as a fresh taxi call, so both flows handle the created request
 * and its status alike.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Nova solicitação com os mesmos dados de uma corrida anterior
 */
public class SolicitarTaxiNovamenteObj extends DefaultObj {

    private static final long serialVersionUID = 3318620474951093268L;
    private transient String user_id;
    private transient String id;
    private transient String cliente_id;
    /**
     * Refers to SolicitarTaxiObj's nested reply class, which is static and so needs no
     * SolicitarTaxiObj instance.
     */
    private SolicitarTaxiObj.SolicitarTaxiJson response;

    public SolicitarTaxiNovamenteObj() {
        super();
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(String cliente_id) {
        this.cliente_id = cliente_id;
    }

    public SolicitarTaxiObj.SolicitarTaxiJson getResponse() {
        return response;
    }
}
