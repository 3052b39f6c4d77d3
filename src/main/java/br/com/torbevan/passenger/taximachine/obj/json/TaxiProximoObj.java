/*
 * Queries the taxis near a point for a user, with the user id and coordinates as transient inputs.
 * The reply fields are force_logout, message and an array of nearby taxis. Each taxi entry has an
 * Integer id, a position and a status string, and force_logout lets the server end the passenger's
 * session.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Táxis próximos a uma posição; o servidor pode pedir o logout do passageiro
 */
public class TaxiProximoObj extends DefaultObj {

    private static final long serialVersionUID = 5147386018221730562L;
    private transient String user_id;
    private transient Double latitude;
    private transient Double longitude;
    /**
     * Primitive boolean with no setter: it is false unless the reply sets it, so only an explicit
     * true signals logout.
     */
    private boolean force_logout;
    private String message;
    /**
     * Null until filled by the reply, so check for null before iterating.
     */
    private TaxisProximosJson[] response;

    public TaxiProximoObj() {
        super();
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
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

    public boolean getForce_logout() {
        return force_logout;
    }

    public String getMessage() {
        return message;
    }

    public TaxisProximosJson[] getResponse() {
        return response;
    }

    public class TaxisProximosJson {

        private Integer id;
        private Double lat;
        private Double lng;
        private String status_taxi;

        public Integer getId() {
            return id;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }

        public String getStatus_taxi() {
            return status_taxi;
        }
    }
}
