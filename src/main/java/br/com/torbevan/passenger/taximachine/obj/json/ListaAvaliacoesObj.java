/*
 * Holds the request and response for the ratings a passenger has given. User and client ids are
 * transient request values. Each AvaliacaoJson in response names the rated ride, when it was
 * rated, the score and the driver.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

import java.io.Serializable;

/**
 * Avaliações feitas pelo passageiro (mais recentes primeiro)
 */
public class ListaAvaliacoesObj extends DefaultObj {

    private static final long serialVersionUID = -6204918721430391852L;
    private transient String user_id;
    private transient String cliente_id;
    /**
     * Null until assigned from a response; getResponse returns this array itself.
     */
    private AvaliacaoJson[] response;

    public ListaAvaliacoesObj() {
        super();
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(String cliente_id) {
        this.cliente_id = cliente_id;
    }

    public AvaliacaoJson[] getResponse() {
        return response;
    }

    public static class AvaliacaoJson implements Serializable {

        private static final long serialVersionUID = 2291034719824610553L;
        // id da corrida avaliada
        private String id;
        // yyyy-MM-dd HH:mm:ss
        private String data_hora_avaliacao;
        // nota de 0 a 5
        private String avaliacao;
        /**
         * Carries only the driver's name; may be null.
         */
        private TaxistaJson taxista;

        public String getId() {
            return id;
        }

        public String getData_hora_avaliacao() {
            return data_hora_avaliacao;
        }

        /**
         * The score is a String, so callers parse it before using it as a number, and a
         * non-numeric value fails there.
         */
        public String getAvaliacao() {
            return avaliacao;
        }

        public TaxistaJson getTaxista() {
            return taxista;
        }
    }

    /**
     * Separate from ListaTaxistasFavoritosObj.TaxistaJson, which also carries the driver status.
     */
    public static class TaxistaJson implements Serializable {

        private static final long serialVersionUID = -1869420387125930477L;
        private String nome;

        public String getNome() {
            return nome;
        }
    }
}
