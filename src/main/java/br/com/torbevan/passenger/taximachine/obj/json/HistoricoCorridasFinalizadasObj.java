/*
 * Holds the request and response for a passenger's finished rides. The caller sets user and client
 * ids, which are transient, so Java serialization and Gson's default settings leave them out. The
 * rides arrive in response. Each CorridaFinalizadaJson carries the fare, discount, coupon and
 * payment type, plus pickup and drop-off addresses with coordinates. It links a CidadeJson, with
 * its UfJson, for each end and has a fare breakdown as SolicitacaoValorDetalhe name and amount
 * pairs. Every nested type is Serializable, so a whole ride can be stored or passed as one object
 * graph.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

import java.io.Serializable;

/**
 * Histórico das corridas do passageiro
 */
public class HistoricoCorridasFinalizadasObj extends DefaultObj {

    private static final long serialVersionUID = 3374018842957716091L;
    private transient String user_id;
    private transient String cliente_id;
    /**
     * Null until filled from a response; the class has no setter for it, so only outside
     * reflection, as deserialization does, assigns it.
     */
    private CorridaFinalizadaJson[] response;

    public HistoricoCorridasFinalizadasObj() {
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

    /**
     * Returns the array itself, not a copy, so changes made through it alter this object; may be
     * null.
     */
    public CorridaFinalizadaJson[] getResponse() {
        return response;
    }

    /**
     * One finished ride; fields have getters only, so their values come from the deserialized
     * response.
     */
    public static class CorridaFinalizadaJson implements Serializable {

        private static final long serialVersionUID = -7351946020487123649L;
        private String id;
        // yyyy-MM-dd HH:mm:ss
        private String data_hora;
        // StatusSolicitacaoEnum
        private String status_solicitacao;
        /**
         * Boxed Float, so it is null when no value was given; unboxing it without a check throws
         * NullPointerException.
         */
        private Float valor_corrida;
        private String tipo_pagamento;
        /**
         * Also boxed, so a missing discount (null) stays distinct from a zero one.
         */
        private Float valor_desconto;
        private Float valor_cupom;
        private String codigo_cupom;

        // partida
        private String endereco_partida;
        private String complemento_partida;
        private String bairro_partida;
        private String cep_partida;
        private CidadeJson cidade_partida;
        /**
         * Boxed Double coordinates: either may be null, so check both before building a map
         * position.
         */
        private Double lat_partida;
        private Double lng_partida;

        // destino
        private String endereco_destino;
        /**
         * The drop-off side has no complement or CEP, unlike the pickup side.
         */
        private String bairro_destino;
        private CidadeJson cidade_destino;
        private Double lat_destino;
        private Double lng_destino;

        /**
         * May be null; each entry pairs a label with an amount.
         */
        private SolicitacaoValorDetalhe[] solicitacao_valor_detalhes;

        public String getId() {
            return id;
        }

        public String getData_hora() {
            return data_hora;
        }

        public String getStatus_solicitacao() {
            return status_solicitacao;
        }

        public Float getValor_corrida() {
            return valor_corrida;
        }

        public String getTipo_pagamento() {
            return tipo_pagamento;
        }

        public Float getValor_desconto() {
            return valor_desconto;
        }

        public Float getValor_cupom() {
            return valor_cupom;
        }

        public String getCodigo_cupom() {
            return codigo_cupom;
        }

        public String getEndereco_partida() {
            return endereco_partida;
        }

        public String getComplemento_partida() {
            return complemento_partida;
        }

        public String getBairro_partida() {
            return bairro_partida;
        }

        public String getCep_partida() {
            return cep_partida;
        }

        public CidadeJson getCidadePartida() {
            return cidade_partida;
        }

        public Double getLat_partida() {
            return lat_partida;
        }

        public Double getLng_partida() {
            return lng_partida;
        }

        public String getEndereco_destino() {
            return endereco_destino;
        }

        public String getBairro_destino() {
            return bairro_destino;
        }

        public CidadeJson getCidadeDestino() {
            return cidade_destino;
        }

        public Double getLat_destino() {
            return lat_destino;
        }

        public Double getLng_destino() {
            return lng_destino;
        }

        public SolicitacaoValorDetalhe[] getSolicitacaoValorDetalhes() {
            return solicitacao_valor_detalhes;
        }
    }

    /**
     * City of one ride end; setId is the only setter among the nested types, so the id can be
     * replaced after loading.
     */
    public static class CidadeJson implements Serializable {

        private static final long serialVersionUID = 6081552947306218845L;
        // null ou "0" quando o servidor não conhece a cidade
        private String id;
        private String nome_cidade;
        /**
         * May be null; check it before calling getSigla.
         */
        private UfJson uf;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNome_cidade() {
            return nome_cidade;
        }

        public UfJson getUf() {
            return uf;
        }
    }

    public static class UfJson implements Serializable {

        private static final long serialVersionUID = -2740395516823014672L;
        private String nome;
        private String sigla;

        public String getNome() {
            return nome;
        }

        public String getSigla() {
            return sigla;
        }
    }

    public static class SolicitacaoValorDetalhe implements Serializable {

        private static final long serialVersionUID = 1539270865142290083L;
        private String nome;
        /**
         * Boxed, so it may be null; the amount of this breakdown item.
         */
        private Float valor;

        public String getNome() {
            return nome;
        }

        public Float getValor() {
            return valor;
        }
    }
}
