/*
 * Holds the request and response for a passenger's favorite drivers. Transient user and client ids
 * go out. Each TaxistaFavoritoJson in response pairs the last ride id and a score with a
 * TaxistaJson holding the driver's name and status.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

import java.io.Serializable;

/**
 * Taxistas favoritos do passageiro, com a situação atual de cada um
 */
public class ListaTaxistasFavoritosObj extends DefaultObj {

    private static final long serialVersionUID = 8815207734105563297L;
    private transient String user_id;
    private transient String cliente_id;
    private TaxistaFavoritoJson[] response;

    public ListaTaxistasFavoritosObj() {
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

    public TaxistaFavoritoJson[] getResponse() {
        return response;
    }

    public static class TaxistaFavoritoJson implements Serializable {

        private static final long serialVersionUID = -4312786215990417324L;
        // id da última corrida com o taxista (detalhes e "chamar novamente")
        private String id;
        // nota de 0 a 5
        private String avaliacao;
        /**
         * May be null, so check it before reading the name or status.
         */
        private TaxistaJson taxista;

        public String getId() {
            return id;
        }

        /**
         * Like the ratings list, the score is a String that callers parse.
         */
        public String getAvaliacao() {
            return avaliacao;
        }

        public TaxistaJson getTaxista() {
            return taxista;
        }
    }

    /**
     * Shares its simple name with ListaAvaliacoesObj.TaxistaJson, which lacks the status, so refer
     * to each through its outer class.
     */
    public static class TaxistaJson implements Serializable {

        private static final long serialVersionUID = 5520781149328606718L;
        private String nome;
        // StatusTaxiEnum
        private String status_taxi;

        public String getNome() {
            return nome;
        }

        public String getStatus_taxi() {
            return status_taxi;
        }
    }
}
