/*
 * Holds the request and response for a passenger's scheduled rides. Transient user and client ids
 * go out. Each CorridaAgendadaJson in response gives the id, date, time, pickup address and wanted
 * address as plain text.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Corridas agendadas do passageiro
 */
public class ListaCorridasAgendadasObj extends DefaultObj {

    private static final long serialVersionUID = -5527301174388190452L;
    private transient String user_id;
    private transient String cliente_id;
    private CorridaAgendadaJson[] response;

    public ListaCorridasAgendadasObj() {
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

    public CorridaAgendadaJson[] getResponse() {
        return response;
    }

    /**
     * Does not implement Serializable, unlike the ride entries of HistoricoCorridasFinalizadasObj,
     * so it cannot be passed as a Serializable extra.
     */
    public static class CorridaAgendadaJson {

        private String id;
        /**
         * Date and time arrive as separate strings, and their format is not checked here.
         */
        private String data;
        private String hora;
        private String endereco_partida;
        private String endereco_desejado;

        public String getId() {
            return id;
        }

        public String getData() {
            return data;
        }

        public String getHora() {
            return hora;
        }

        public String getEndereco_partida() {
            return endereco_partida;
        }

        public String getEndereco_desejado() {
            return endereco_desejado;
        }
    }
}
