/*
 * Builds the ride request shared by immediate calls and scheduled bookings. The caller sets a user
 * id, a version string and a SolicitacaoObj, all transient, then fills that object's fields for
 * passenger, pickup, destination, stops, payment, estimate and discount. SolicitacaoObj and
 * EnderecoParada have setters only, so their values are read by field access, such as when the
 * request is turned into JSON. setParadas is the one setter that transforms its input: it turns
 * EnderecoObj items into EnderecoParada stops.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.telas.EnderecoObj;

import java.util.HashMap;
import java.util.List;

/**
 * Dados de envio comuns à chamada e ao agendamento de táxi
 */
public class SolicitacaoBaseObj extends DefaultObj {

    private static final long serialVersionUID = 2381716459026734873L;
    private transient String user_id;
    private transient String versao;
    /**
     * Transient, so it is not in this object's Java serialized form; after Java deserialization it
     * comes back null, like user_id and versao.
     */
    private transient SolicitacaoObj solicitacao;

    public SolicitacaoBaseObj() {
        super();
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public SolicitacaoObj getSolicitacao() {
        return solicitacao;
    }

    /**
     * Stores the reference itself, so fields set on the SolicitacaoObj afterwards still show up in
     * this request.
     */
    public void setSolicitacao(SolicitacaoObj solicitacao) {
        this.solicitacao = solicitacao;
    }

    /**
     * Solicitação enviada ao servidor (em json)
     */
    public class SolicitacaoObj {

        /**
         * SolicitacaoObj is an inner (non-static) class, so it must be created from an enclosing
         * instance, as base.new SolicitacaoObj(). data and hora are stored as given, with no
         * format check.
         */
        private String data;
        private String hora;
        private String cliente_id;
        private String nome_passageiro;
        private String telefone_passageiro;
        /**
         * Boxed Integer, so it is null when never set, while the primitive booleans below default
         * to false.
         */
        private Integer passageiros;
        private String observacao;
        /**
         * Primitive flag: an unset value is false and cannot be told apart from an explicit false.
         */
        private boolean motorista_mulher;
        private boolean aceita_animais;
        private boolean aceita_encomendas;
        /**
         * The setter stores the caller's map itself, so later changes to that map also change this
         * request; it stays null when never set.
         */
        private HashMap<String, Boolean> filtros_solicitacao;
        private boolean veiculo_a_disposicao;
        private boolean aceita_cartao_credito;
        private boolean aceita_cartao_debito;
        private boolean adaptado_cadeirante;
        private String idioma_id;
        private String taxista_id;

        // partida
        private String endereco_partida;
        private String apelido_endereco_partida;
        private String complemento_partida;
        private String bairro_partida;
        /**
         * Boxed Integer city id. The destination side has no matching id field, only city and UF
         * names.
         */
        private Integer cidade_partida_id;
        private String nome_cidade_partida;
        private String nome_uf_partida;
        /**
         * Boxed Doubles, so a missing coordinate is null rather than 0.0, which is a real point.
         * The same holds for the destination and stop coordinates.
         */
        private Double lat_partida;
        private Double lng_partida;
        private String cep_partida;
        private String endereco_partida_provider;

        // destino
        private String endereco_desejado;
        private String apelido_endereco_desejado;
        private String bairro_desejado;
        private String nome_cidade_desejado;
        private String nome_uf_desejado;
        private Double lat_desejado;
        private Double lng_desejado;
        private String endereco_desejado_provider;
        /**
         * Set only through setParadas, so it is null until that method is called and an empty
         * array after an empty list.
         */
        private EnderecoParada[] paradas;

        // pagamento
        private String tipo_pagamento;
        /**
         * Independent of tipo_pagamento in this class: setting one flag changes nothing else, so
         * callers keep the flags and the payment type consistent.
         */
        private boolean pedido_via_ticket;
        private boolean pedido_via_voucher;
        /**
         * The three voucher fields are plain strings with no validation in this class.
         */
        private String bandeira_voucher_pedido_id;
        private String serie_voucher_pedido;
        private String numero_voucher_pedido;
        private String cc_id;

        // estimativa
        private String estimativa_valor;
        /**
         * Estimate values are strings stored without parsing, so their number format is whatever
         * the caller passes in.
         */
        private String estimativa_valor_integral;
        private String diferenca_desconto;
        private String diferenca_cupom;
        private String estimativa_minutos;
        private String estimativa_km;
        /**
         * The array reference is stored as given, not copied.
         */
        private String[] solicitacao_pendencias_ids;
        /**
         * Boxed Integers, null when not set.
         */
        private Integer categoria_id;
        private Integer tarifa_categoria_id;

        // desconto e cupom
        private Float perc_desconto;
        /**
         * The discount percentage above is a boxed Float. codigo_cupom uses the usual setter named
         * after the field.
         */
        private String codigo_cupom;

        public void setData(String data) {
            this.data = data;
        }

        public void setHora(String hora) {
            this.hora = hora;
        }

        public void setCliente_id(String cliente_id) {
            this.cliente_id = cliente_id;
        }

        public void setNome_passageiro(String nome_passageiro) {
            this.nome_passageiro = nome_passageiro;
        }

        public void setTelefone_passageiro(String telefone_passageiro) {
            this.telefone_passageiro = telefone_passageiro;
        }

        public void setPassageiros(Integer passageiros) {
            this.passageiros = passageiros;
        }

        public void setObservacao(String observacao) {
            this.observacao = observacao;
        }

        public void setMotorista_mulher(boolean motorista_mulher) {
            this.motorista_mulher = motorista_mulher;
        }

        public void setAceita_animais(boolean aceita_animais) {
            this.aceita_animais = aceita_animais;
        }

        public void setAceita_encomendas(boolean aceita_encomendas) {
            this.aceita_encomendas = aceita_encomendas;
        }

        public void setFiltros_solicitacao(HashMap<String, Boolean> filtros_solicitacao) {
            this.filtros_solicitacao = filtros_solicitacao;
        }

        public void setVeiculo_a_disposicao(boolean veiculo_a_disposicao) {
            this.veiculo_a_disposicao = veiculo_a_disposicao;
        }

        public void setAceita_cartao_credito(boolean aceita_cartao_credito) {
            this.aceita_cartao_credito = aceita_cartao_credito;
        }

        public void setAceita_cartao_debito(boolean aceita_cartao_debito) {
            this.aceita_cartao_debito = aceita_cartao_debito;
        }

        public void setAdaptado_cadeirante(boolean adaptado_cadeirante) {
            this.adaptado_cadeirante = adaptado_cadeirante;
        }

        public void setIdioma_id(String idioma_id) {
            this.idioma_id = idioma_id;
        }

        public void setTaxista_id(String taxista_id) {
            this.taxista_id = taxista_id;
        }

        public void setEndereco_partida(String endereco_partida) {
            this.endereco_partida = endereco_partida;
        }

        public void setApelido_endereco_partida(String apelido_endereco_partida) {
            this.apelido_endereco_partida = apelido_endereco_partida;
        }

        public void setComplemento_partida(String complemento_partida) {
            this.complemento_partida = complemento_partida;
        }

        public void setBairro_partida(String bairro_partida) {
            this.bairro_partida = bairro_partida;
        }

        public void setCidade_partida_id(Integer cidade_partida_id) {
            this.cidade_partida_id = cidade_partida_id;
        }

        public void setNome_cidade_partida(String nome_cidade_partida) {
            this.nome_cidade_partida = nome_cidade_partida;
        }

        public void setNome_uf_partida(String nome_uf_partida) {
            this.nome_uf_partida = nome_uf_partida;
        }

        public void setLat_partida(Double lat_partida) {
            this.lat_partida = lat_partida;
        }

        public void setLng_partida(Double lng_partida) {
            this.lng_partida = lng_partida;
        }

        public void setCep_partida(String cep_partida) {
            this.cep_partida = cep_partida;
        }

        public void setEndereco_partida_provider(String endereco_partida_provider) {
            this.endereco_partida_provider = endereco_partida_provider;
        }

        public void setEndereco_desejado(String endereco_desejado) {
            this.endereco_desejado = endereco_desejado;
        }

        public void setApelido_endereco_desejado(String apelido_endereco_desejado) {
            this.apelido_endereco_desejado = apelido_endereco_desejado;
        }

        public void setBairro_desejado(String bairro_desejado) {
            this.bairro_desejado = bairro_desejado;
        }

        public void setNome_cidade_desejado(String nome_cidade_desejado) {
            this.nome_cidade_desejado = nome_cidade_desejado;
        }

        public void setNome_uf_desejado(String nome_uf_desejado) {
            this.nome_uf_desejado = nome_uf_desejado;
        }

        public void setLat_desejado(Double lat_desejado) {
            this.lat_desejado = lat_desejado;
        }

        public void setLng_desejado(Double lng_desejado) {
            this.lng_desejado = lng_desejado;
        }

        public void setEndereco_desejado_provider(String endereco_desejado_provider) {
            this.endereco_desejado_provider = endereco_desejado_provider;
        }

        // Paradas intermediárias, na ordem do trajeto
        public void setParadas(List<EnderecoObj> listaParadas) {
            // Allocates an array of exactly the list's size, then fills it in list order, so
            // paradas[i] is the i-th stop of the route. Each call replaces the previous array. A
            // null list throws NullPointerException, and an empty list gives an empty array.
            this.paradas = new EnderecoParada[listaParadas.size()];
            for (int i = 0; i < listaParadas.size(); i++) {
                // EnderecoObj.toEnderecoParada builds each stop; a null element in the list throws
                // NullPointerException here.
                this.paradas[i] = listaParadas.get(i).toEnderecoParada();
            }
        }

        public void setTipo_pagamento(String tipo_pagamento) {
            this.tipo_pagamento = tipo_pagamento;
        }

        public void setPedido_via_ticket(boolean pedido_via_ticket) {
            this.pedido_via_ticket = pedido_via_ticket;
        }

        public void setPedido_via_voucher(boolean pedido_via_voucher) {
            this.pedido_via_voucher = pedido_via_voucher;
        }

        public void setBandeira_voucher_pedido_id(String bandeira_voucher_pedido_id) {
            this.bandeira_voucher_pedido_id = bandeira_voucher_pedido_id;
        }

        public void setSerie_voucher_pedido(String serie_voucher_pedido) {
            this.serie_voucher_pedido = serie_voucher_pedido;
        }

        public void setNumero_voucher_pedido(String numero_voucher_pedido) {
            this.numero_voucher_pedido = numero_voucher_pedido;
        }

        public void setCc_id(String cc_id) {
            this.cc_id = cc_id;
        }

        public void setEstimativa_valor(String estimativa_valor) {
            this.estimativa_valor = estimativa_valor;
        }

        public void setEstimativa_valor_integral(String estimativa_valor_integral) {
            this.estimativa_valor_integral = estimativa_valor_integral;
        }

        public void setDiferenca_desconto(String diferenca_desconto) {
            this.diferenca_desconto = diferenca_desconto;
        }

        public void setDiferenca_cupom(String diferenca_cupom) {
            this.diferenca_cupom = diferenca_cupom;
        }

        public void setEstimativa_minutos(String estimativa_minutos) {
            this.estimativa_minutos = estimativa_minutos;
        }

        public void setEstimativa_km(String estimativa_km) {
            this.estimativa_km = estimativa_km;
        }

        public void setSolicitacao_pendencias_ids(String[] solicitacao_pendencias_ids) {
            this.solicitacao_pendencias_ids = solicitacao_pendencias_ids;
        }

        public void setCategoria_id(Integer categoria_id) {
            this.categoria_id = categoria_id;
        }

        public void setTarifa_categoria_id(Integer tarifa_categoria_id) {
            this.tarifa_categoria_id = tarifa_categoria_id;
        }

        /**
         * Named setPercDesconto rather than after the field's spelling, so callers must use this
         * name; passing null leaves the discount unset.
         */
        public void setPercDesconto(Float perc_desconto) {
            this.perc_desconto = perc_desconto;
        }

        public void setCodigo_cupom(String codigo_cupom) {
            this.codigo_cupom = codigo_cupom;
        }
    }

    /**
     * Parada intermediária da solicitação
     */
    public static class EnderecoParada {

        /**
         * EnderecoParada is a static nested class, so it can be created without any
         * SolicitacaoBaseObj, as new SolicitacaoBaseObj.EnderecoParada(). Like SolicitacaoObj it
         * has setters only, and its boxed coordinates stay null when unset.
         */
        private Double lat_parada;
        private Double lng_parada;
        private String endereco_parada;
        private String apelido_endereco_parada;
        private String bairro_parada;
        private String nome_cidade_parada;
        private String nome_uf_parada;
        private String endereco_parada_provider;

        public void setLat_parada(Double lat_parada) {
            this.lat_parada = lat_parada;
        }

        public void setLng_parada(Double lng_parada) {
            this.lng_parada = lng_parada;
        }

        public void setEndereco_parada(String endereco_parada) {
            this.endereco_parada = endereco_parada;
        }

        public void setApelido_endereco_parada(String apelido_endereco_parada) {
            this.apelido_endereco_parada = apelido_endereco_parada;
        }

        public void setBairro_parada(String bairro_parada) {
            this.bairro_parada = bairro_parada;
        }

        public void setNome_cidade_parada(String nome_cidade_parada) {
            this.nome_cidade_parada = nome_cidade_parada;
        }

        public void setNome_uf_parada(String nome_uf_parada) {
            this.nome_uf_parada = nome_uf_parada;
        }

        public void setEndereco_parada_provider(String endereco_parada_provider) {
            this.endereco_parada_provider = endereco_parada_provider;
        }
    }
}
