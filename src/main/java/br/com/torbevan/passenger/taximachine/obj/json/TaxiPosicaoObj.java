/*
 * Requests the position of one taxi. The caller sets a user id, taxista_id, a latitude and a
 * longitude as transient inputs, and the reply carries a lat and lng pair.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Posição atual de um táxi
 */
public class TaxiPosicaoObj extends DefaultObj {

    private static final long serialVersionUID = -2075530966104852871L;
    private transient String user_id;
    private transient String taxista_id;
    /**
     * Boxed Doubles, so an unset coordinate is null rather than 0.0, which is itself a valid
     * position.
     */
    private transient Double latitude;
    private transient Double longitude;
    private TaxiPosicaoJson response;

    public TaxiPosicaoObj() {
        super();
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getTaxista_id() {
        return taxista_id;
    }

    public void setTaxista_id(String taxista_id) {
        this.taxista_id = taxista_id;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public TaxiPosicaoJson getResponse() {
        return response;
    }

    /**
     * Inner (non-static) class, so each instance is tied to an enclosing TaxiPosicaoObj; its boxed
     * lat and lng stay null when absent.
     */
    public class TaxiPosicaoJson {

        private Double lat;
        private Double lng;
    }
}
