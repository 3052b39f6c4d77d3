/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Modelo dos dados do servidor: os do arquivo dados.json (configuração, tarifas, cupons, taxistas...) e os que
 * nascem com o uso (passageiros, corridas, agendamentos, avaliações, conversas, cobranças, e-mails e SMS enviados).
 * Os campos com nome em snake_case são lidos do arquivo ou do JSON enviado pelo app com esse mesmo nome.
 */
package br.com.torbevan.stubs.servidor;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Modelo {

    private Modelo() {
    }

    // ---------------------------------------------------------------- arquivo dados.json

    /** Conteúdo do arquivo dados.json. */
    static class DadosIniciais {
        String app_key;
        JsonObject configuracao;
        String caminho_sobre;
        boolean exigir_ativacao_cliente;
        boolean aceite_automatico;
        double velocidade_media_kmh;
        double raio_busca_km;
        int tempo_atualizacao;
        int corridas_para_convite_app_review;
        int minutos_corrida_encerrada;
        int minutos_validade_codigo_sms;
        double taxa_cancelamento;
        String[] fcm_topics;
        Tarifa[] tarifas;
        MotivoCancelamento[] motivos_cancelamento;
        Cupom[] cupons;
        Cartao[] cartoes_novo_passageiro;
        Veiculo[] veiculos;
        Taxista[] taxistas;
        Passageiro[] passageiros;
        Uf[] ufs;
        Pagina termos;
        Pagina sobre;
    }

    /** Tarifa de uma categoria: bandeirada + km + minutos, com o valor mínimo da corrida. */
    public static class Tarifa {
        public int id;
        public String categoria_id;
        public String nome;
        public double bandeirada;
        public double valor_km;
        public double valor_minuto;
        public double valor_minimo;
    }

    public static class MotivoCancelamento {
        public String id;
        public String motivo;
    }

    /** Cupom: percentual ou valor fixo de desconto, válido até a data (yyyy-MM-dd) nas formas de pagamento listadas. */
    public static class Cupom {
        public String codigo;
        public Double perc_desconto;
        public Double valor_desconto;
        public String validade;
        public String[] tipos_pagamento;
    }

    public static class Uf {
        public String id;
        public String sigla;
        public String nome;
        public Cidade[] cidades;
    }

    public static class Cidade {
        public String id;
        public String nome;
    }

    /** Página HTML simples (termos de uso, fale conosco). */
    static class Pagina {
        String titulo;
        String[] paragrafos;
        String email;
        String telefone;
        String whatsapp;
    }

    public static class Veiculo {
        public String id;
        public String placa;
        public String modelo;
        public String nome_cor;
    }

    /** Taxista com a posição atual; status L livre, O ocupado. */
    public static class Taxista {
        public String id;
        public String nome;
        public String veiculo_id;
        public String[] categorias;
        public int[] filtros;
        public String status;
        public double lat;
        public double lng;
    }

    // ---------------------------------------------------------------- passageiro

    public static class Passageiro {
        public String id;
        public String nome_razao;
        public String email;
        public String senha;
        public String telefone;
        public String cpf;
        public String fb_access_token;
        // Token de push (user_id) do último aparelho em que entrou
        public String user_id;
        // Conta criada com a ativação exigida e ainda não ativada pelo link do e-mail
        public boolean aguardandoAtivacao;
        public List<Cartao> cartoes = new ArrayList<>();
        public List<Endereco> enderecos = new ArrayList<>();
        // ids dos taxistas favoritos
        public Set<String> favoritos = new LinkedHashSet<>();
        public Set<String> cuponsUsados = new LinkedHashSet<>();
        // Pesquisa NPS: pendente depois de uma corrida finalizada, até ser respondida ou recusada
        public boolean npsPendente;
        public List<RespostaNps> respostasNps = new ArrayList<>();
        // Convite de avaliação do app na loja: etapa (null: ainda não convidado; PERGUNTAR; CONVIDADO),
        // encerrado (avaliou, não gostou ou não quis) e adiado (até a próxima corrida finalizada)
        public String etapaAppReview;
        public boolean appReviewEncerrado;
        public boolean appReviewAdiado;
        public int corridasFinalizadas;
        public List<String> acoesAppReview = new ArrayList<>();
    }

    /** Cartão do passageiro (ClienteCartoesObj.CartaoObj); desativado: fora da lista. */
    public static class Cartao {
        public String id;
        public String operadora;
        public String ultimos_digitos;
        public boolean principal;
        public transient boolean desativado;
    }

    /** Endereço gravado (favorito) do passageiro, no formato de TratarEnderecoObj.MeuEnderecoObj. */
    public static class Endereco {
        public String id;
        public String cliente_id;
        public String apelido;
        public String endereco;
        public String bairro;
        public String cep;
        public String complemento;
        public Double lat;
        public Double lng;
        public String nome_cidade;
        public String nome_uf;
        public CidadeEndereco cidade;
    }

    public static class CidadeEndereco {
        public String id;
        public String nome_cidade;
        public Integer uf_id;
    }

    public static class RespostaNps {
        public int nota;
        public boolean negado;
        public String justificativa;
        public long dataHora;
    }

    /** E-mail que o servidor teria enviado (ativação da conta, nova senha). */
    public static class Email {
        public String para;
        public String assunto;
        public String texto;
        public long dataHora;
    }

    /** SMS com o código de validação do telefone (não é enviado de verdade). */
    public static class Sms {
        public String telefone;
        public String codigo;
        public String texto;
        public long enviado;
        public boolean usado;
    }

    // ---------------------------------------------------------------- corrida

    /** Solicitação enviada pelo app em JSON (SolicitacaoBaseObj.SolicitacaoObj), só os campos que o servidor usa. */
    public static class Solicitacao {
        public String data;
        public String hora;
        public String cliente_id;
        public String observacao;
        public Map<String, Boolean> filtros_solicitacao;
        public String taxista_id;
        public String endereco_partida;
        public String apelido_endereco_partida;
        public String complemento_partida;
        public String bairro_partida;
        public String nome_cidade_partida;
        public String nome_uf_partida;
        public Double lat_partida;
        public Double lng_partida;
        public String cep_partida;
        public String endereco_desejado;
        public String apelido_endereco_desejado;
        public String bairro_desejado;
        public String nome_cidade_desejado;
        public String nome_uf_desejado;
        public Double lat_desejado;
        public Double lng_desejado;
        public Parada[] paradas;
        public String tipo_pagamento;
        public String cc_id;
        public Integer categoria_id;
        public Float perc_desconto;
        public String codigo_cupom;
        public String[] solicitacao_pendencias_ids;
    }

    public static class Parada {
        public Double lat_parada;
        public Double lng_parada;
    }

    /** Estimativa de uma corrida: distância, tempo, valor pela tarifa, descontos e cobranças pendentes. */
    public static class Estimativa {
        public double km;
        public double minutos;
        public Tarifa tarifa;
        public String categoriaNome;
        public double valorTrajeto;
        public double percDesconto;
        public double diferencaDesconto;
        public boolean descontoReajustado;
        public double diferencaCupom;
        public List<Cobranca> pendencias = new ArrayList<>();
        // Trajeto + cobranças pendentes
        public double valorSemDesconto;
        // O que o passageiro paga
        public double valor;
    }

    public static class Corrida {
        public String id;
        public String cliente_id;
        public Solicitacao solicitacao;
        // StatusSolicitacaoEnum: G, A, E, F, C, N
        public String status;
        public String taxista_id;
        // RegistroCorridaEnum: C, A, P, T (null: nenhum)
        public String registro;
        public String motivoCancelamento;
        public Double valorCancelamento;
        public boolean canceladaPeloCliente;
        public long criada;
        // Quando terminou (finalizada, cancelada ou não atendida); 0: em curso
        public long encerrada;
        // Eventos de distribuição, do mais antigo ao mais recente
        public List<EventoDistribuicao> eventos = new ArrayList<>();
        public Estimativa estimativa;
        // Valores finais, na finalização
        public Double valorCorrida;
        public Double valorDesconto;
        public Double valorCupom;
        public boolean avaliada;
    }

    /** Evento de distribuição: os táxis chamados naquele momento, com a posição de cada um. */
    public static class EventoDistribuicao {
        public long dataHora;
        public List<String> taxistas = new ArrayList<>();
        public List<double[]> posicoes = new ArrayList<>();
    }

    /** Corrida agendada (AgendarTaxi): a solicitação com data (yyyy-MM-dd) e hora (HH:mm). */
    public static class Agendamento {
        public String id;
        public String cliente_id;
        public Solicitacao solicitacao;
    }

    /** Cobrança pendente do passageiro (taxa de cancelamento), paga na corrida seguinte. */
    public static class Cobranca {
        public String id;
        public String cliente_id;
        public String solicitacao_id;
        public String nome;
        public double valor;
        // P pendente, G paga
        public String situacao;
    }

    public static class Avaliacao {
        public String cliente_id;
        public String solicitacao_id;
        public String taxista_id;
        public int nota;
        public String comentario;
        public boolean favorito;
        public long dataHora;
    }

    /** Conversa do passageiro com o taxista de uma corrida. */
    public static class Conversa {
        public String id;
        public String solicitacao_id;
        public String cliente_id;
        public String taxista_id;
        public long criada;
        public List<Mensagem> mensagens = new ArrayList<>();
    }

    public static class Mensagem {
        public int id;
        public String texto;
        public long dataHora;
        public boolean enviadaCliente;
        // Mensagem do taxista já entregue ao passageiro
        public boolean lida;
    }
}
