/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Estado em memória do servidor, carregado de dados.json, e as regras do negócio: contas de passageiros
 * (cadastro, ativação, senha, cartões, endereços), estimativas pela distância e pela tarifa, corridas
 * (distribuição ao taxista livre mais próximo, cancelamento, finalização), agendamentos, avaliações, favoritos,
 * NPS, convite de avaliação do app, conversas com o taxista, cobranças pendentes e validação do telefone por SMS.
 * Os métodos públicos servem também aos testes: consultam o estado e fazem o que, no sistema real, vem de fora
 * do app do passageiro (o app do taxista move a corrida, o passageiro clica no link do e-mail, lê o SMS...).
 * Tudo é synchronized no próprio Estado (os pedidos HTTP também são atendidos com esse bloqueio).
 */
package br.com.torbevan.stubs.servidor;

import br.com.torbevan.stubs.servidor.Modelo.Agendamento;
import br.com.torbevan.stubs.servidor.Modelo.Avaliacao;
import br.com.torbevan.stubs.servidor.Modelo.Cartao;
import br.com.torbevan.stubs.servidor.Modelo.Cidade;
import br.com.torbevan.stubs.servidor.Modelo.CidadeEndereco;
import br.com.torbevan.stubs.servidor.Modelo.Cobranca;
import br.com.torbevan.stubs.servidor.Modelo.Conversa;
import br.com.torbevan.stubs.servidor.Modelo.Corrida;
import br.com.torbevan.stubs.servidor.Modelo.Cupom;
import br.com.torbevan.stubs.servidor.Modelo.DadosIniciais;
import br.com.torbevan.stubs.servidor.Modelo.Email;
import br.com.torbevan.stubs.servidor.Modelo.Endereco;
import br.com.torbevan.stubs.servidor.Modelo.Estimativa;
import br.com.torbevan.stubs.servidor.Modelo.EventoDistribuicao;
import br.com.torbevan.stubs.servidor.Modelo.Mensagem;
import br.com.torbevan.stubs.servidor.Modelo.MotivoCancelamento;
import br.com.torbevan.stubs.servidor.Modelo.Parada;
import br.com.torbevan.stubs.servidor.Modelo.Passageiro;
import br.com.torbevan.stubs.servidor.Modelo.RespostaNps;
import br.com.torbevan.stubs.servidor.Modelo.Sms;
import br.com.torbevan.stubs.servidor.Modelo.Solicitacao;
import br.com.torbevan.stubs.servidor.Modelo.Tarifa;
import br.com.torbevan.stubs.servidor.Modelo.Taxista;
import br.com.torbevan.stubs.servidor.Modelo.Uf;
import br.com.torbevan.stubs.servidor.Modelo.Veiculo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class Estado {

    static final String ARQUIVO_DADOS = "dados.json";
    // Onde fica o arquivo de dados, a partir da raiz do projeto, quando não está no classpath
    static final String PASTA_DADOS = "stubs/server/br/com/torbevan/stubs/servidor";

    // Status da solicitação (StatusSolicitacaoEnum do app)
    public static final String AGUARDANDO_ACEITE = "G";
    public static final String ACEITO = "A";
    public static final String EM_ANDAMENTO = "E";
    public static final String FINALIZADO = "F";
    public static final String CANCELADO = "C";

    // Registro da corrida (RegistroCorridaEnum do app)
    public static final String CHEGADA_AO_LOCAL = "C";
    public static final String ARREDORES_DO_LOCAL = "A";
    public static final String TAXI_MARCA_PASSAGEIRO_ENTROU = "T";

    // Situação do taxista (StatusTaxiEnum do app)
    public static final String LIVRE = "L";
    public static final String OCUPADO = "O";

    // Etapas do convite de avaliação do app (ObterPendentesObj.AppReviewJson.etapa)
    public static final String ETAPA_PERGUNTAR = "PERGUNTAR";
    public static final String ETAPA_CONVIDADO = "CONVIDADO";

    // Ações do convite de avaliação do app (RegistrarAcaoAppReviewService.ACOES)
    static final List<String> ACOES_APP_REVIEW = Arrays.asList(
            "PERGUNTAR", "GOSTEI", "NAO_GOSTEI", "AVALIAR", "PERGUNTAR_DEPOIS", "NAO_OBRIGADO", "FECHAR");

    // Táxis chamados de uma vez quando o aceite não é automático
    static final int TAXIS_CHAMADOS = 3;
    // Distância do local de partida quando o taxista está nos arredores
    static final double ARREDORES_KM = 0.3;
    // Mensagens entregues de cada vez numa conversa
    static final int MENSAGENS_POR_PAGINA = 20;
    // Corridas finalizadas no histórico do login
    static final int HISTORICO_LOGIN = 10;

    private static final Gson GSON = new Gson();
    private static final String FORMATO_DATA_HORA = "yyyy-MM-dd HH:mm:ss";

    final DadosIniciais dados;
    final JsonObject configuracao;
    final Map<String, Passageiro> passageiros = new LinkedHashMap<>();
    final Map<String, Taxista> taxistas = new LinkedHashMap<>();
    final Map<String, Veiculo> veiculos = new LinkedHashMap<>();
    final Map<String, Corrida> corridas = new LinkedHashMap<>();
    final Map<String, Agendamento> agendamentos = new LinkedHashMap<>();
    final Map<String, Conversa> conversas = new LinkedHashMap<>();
    final List<Avaliacao> avaliacoes = new ArrayList<>();
    final List<Cobranca> cobrancas = new ArrayList<>();
    final List<Email> emails = new ArrayList<>();
    final List<Sms> smsEnviados = new ArrayList<>();
    // Token da validação por SMS -> telefone validado (só dígitos)
    final Map<String, String> tokensTelefone = new LinkedHashMap<>();

    private final Random aleatorio = new Random();
    private int proximoPassageiro;
    private int proximoCartao = 1;
    private int proximoEndereco = 1;
    private int proximaCorrida = 1001;
    private int proximoAgendamento = 5001;
    private int proximaConversa = 1;
    private int proximaMensagem = 1;
    private int proximaCobranca = 1;

    private boolean exigirAtivacao;
    private boolean aceiteAutomatico;
    // Mensagem do logout forçado pelo servidor (taxi/proximos); null: não força
    private String mensagemLogout;
    private int porta = ServidorBandeira.PORTA_PADRAO;

    public Estado() throws IOException {
        try (Reader reader = abrirDados()) {
            dados = GSON.fromJson(reader, DadosIniciais.class);
        }
        configuracao = dados.configuracao.deepCopy();
        exigirAtivacao = dados.exigir_ativacao_cliente;
        aceiteAutomatico = dados.aceite_automatico;

        for (Veiculo v : dados.veiculos) veiculos.put(v.id, v);
        for (Taxista t : dados.taxistas) taxistas.put(t.id, t);
        int maior = 0;
        for (Passageiro p : dados.passageiros) {
            darCartoesIniciais(p);
            passageiros.put(p.id, p);
            maior = Math.max(maior, Integer.parseInt(p.id));
        }
        proximoPassageiro = maior + 1;
    }

    private static Reader abrirDados() throws IOException {
        InputStream in = Estado.class.getResourceAsStream(ARQUIVO_DADOS);
        if (in == null) {
            in = new FileInputStream(new File(new File(System.getProperty("user.dir"), PASTA_DADOS), ARQUIVO_DADOS));
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    synchronized void setPorta(int porta) {
        this.porta = porta;
    }

    /** Endereço deste servidor (para os links dos e-mails e a url_sobre da configuração). */
    synchronized String enderecoServidor() {
        return "http://127.0.0.1:" + porta;
    }

    // ================================================================ configuração

    /** Configuração da bandeira como o app a lê (bandeira/configuracao). */
    synchronized JsonObject configuracaoBandeira() {
        JsonObject c = configuracao.deepCopy();
        c.addProperty("url_sobre", enderecoServidor() + dados.caminho_sobre);
        return c;
    }

    /** Teste: muda um campo da configuração da bandeira (ex.: "exigir_confirmacao_telefone", true). */
    public synchronized void configurar(String campo, Object valor) {
        configuracao.add(campo, GSON.toJsonTree(valor));
    }

    boolean configuracaoLigada(String campo) {
        JsonElement e = configuracao.get(campo);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** Nome da forma de pagamento da configuração, ou null se a bandeira não a aceita. */
    String nomeTipoPagamento(String tipo) {
        for (JsonElement e : configuracao.getAsJsonArray("tipo_pagamento")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("tipo").getAsString().equals(tipo)) return t.get("nome").getAsString();
        }
        return null;
    }

    private boolean descontoOferecido(String tipo, double perc) {
        for (JsonElement e : configuracao.getAsJsonArray("tipo_pagamento")) {
            JsonObject t = e.getAsJsonObject();
            if (!t.get("tipo").getAsString().equals(tipo) || !t.has("desconto_app")) continue;
            for (JsonElement d : t.getAsJsonArray("desconto_app")) {
                if (Math.abs(d.getAsJsonObject().get("perc_desconto").getAsDouble() - perc) < 0.001) return true;
            }
        }
        return false;
    }

    /** Categoria pelo id (null ou negativo: a padrão), como {id, nome, padrao}. */
    JsonObject categoria(Integer id) {
        JsonArray categorias = configuracao.getAsJsonArray("categorias");
        for (JsonElement e : categorias) {
            JsonObject c = e.getAsJsonObject();
            if (id == null || id < 0 ? c.get("padrao").getAsBoolean() : c.get("id").getAsString().equals(String.valueOf(id))) {
                return c;
            }
        }
        if (id == null || id < 0) return categorias.get(0).getAsJsonObject();
        throw new Recusa("Categoria não encontrada.");
    }

    Tarifa tarifa(String categoriaId) {
        for (Tarifa t : dados.tarifas) {
            if (t.categoria_id.equals(categoriaId)) return t;
        }
        throw new Recusa("A categoria escolhida não tem tarifa.");
    }

    Uf uf(String siglaOuId) {
        for (Uf uf : dados.ufs) {
            if (uf.sigla.equalsIgnoreCase(siglaOuId) || uf.id.equals(siglaOuId)) return uf;
        }
        return null;
    }

    /** Cidade pelo nome e pela UF (sigla ou nome), ou null. */
    Cidade cidade(String nome, String uf) {
        if (vazio(nome)) return null;
        for (Uf u : dados.ufs) {
            if (!vazio(uf) && !u.sigla.equalsIgnoreCase(uf) && !u.nome.equalsIgnoreCase(uf)) continue;
            for (Cidade c : u.cidades) {
                if (c.nome.equalsIgnoreCase(nome.trim())) return c;
            }
        }
        return null;
    }

    Uf ufDaCidade(Cidade cidade) {
        for (Uf u : dados.ufs) {
            if (Arrays.asList(u.cidades).contains(cidade)) return u;
        }
        return null;
    }

    // ================================================================ contas de passageiros

    /** Dados do passageiro enviados como JSON no parâmetro "cliente" de passageiro/cadastro. */
    static class DadosCliente {
        String nome_razao;
        String email;
        String telefone;
        String cpf;
        String senha;
    }

    Passageiro passageiro(String clienteId) {
        Passageiro p = vazio(clienteId) ? null : passageiros.get(clienteId);
        if (p == null) throw new Recusa("Passageiro não encontrado.");
        return p;
    }

    /** Passageiro pelo e-mail ou, se o login tiver só os 11 dígitos de um CPF, pelo CPF; null se não houver. */
    private Passageiro porLogin(String login) {
        if (vazio(login)) return null;
        String digitos = soDigitos(login);
        for (Passageiro p : passageiros.values()) {
            if (login.trim().equalsIgnoreCase(p.email)) return p;
            if (digitos.length() == 11 && digitos.equals(login.replaceAll("[.\\-\\s]", "")) && digitos.equals(p.cpf)) return p;
        }
        return null;
    }

    /** Login por login e senha ou pelo token do Facebook (passageiro/login e passageiro/dados). */
    synchronized Passageiro entrar(String login, String senha, String fbAccessToken, String userId) {
        Passageiro p;
        if (!vazio(fbAccessToken)) {
            p = null;
            for (Passageiro q : passageiros.values()) {
                if (fbAccessToken.equals(q.fb_access_token)) p = q;
            }
            if (p == null) throw Recusa.validacao("fb_email", "Nenhum passageiro cadastrado com este Facebook.");
        } else {
            p = porLogin(login);
            if (p == null || p.senha == null || !p.senha.equals(senha)) throw new Recusa("E-mail ou senha incorretos.");
        }
        if (p.aguardandoAtivacao) throw Recusa.validacao("email", "CLIENTE_AGUARDANDO_ATIVACAO");
        if (!vazio(userId)) p.user_id = userId;
        return p;
    }

    /** Cadastro (passageiro/cadastro, op insert). */
    synchronized Passageiro cadastrar(DadosCliente cliente, String fbAccessToken, String txmSmsToken, String userId) {
        validarDadosCliente(cliente, null, txmSmsToken);
        if (vazio(fbAccessToken) && vazio(cliente.senha)) throw new Recusa("Informe a senha.");

        Passageiro p = new Passageiro();
        p.id = String.valueOf(proximoPassageiro++);
        p.nome_razao = cliente.nome_razao.trim();
        p.email = cliente.email.trim();
        p.telefone = soDigitos(cliente.telefone);
        p.cpf = vazio(cliente.cpf) ? null : soDigitos(cliente.cpf);
        p.senha = vazio(cliente.senha) ? null : cliente.senha;
        p.fb_access_token = vazio(fbAccessToken) ? null : fbAccessToken;
        p.user_id = userId;
        darCartoesIniciais(p);
        passageiros.put(p.id, p);
        usarTokenTelefone(txmSmsToken);

        if (exigirAtivacao) {
            p.aguardandoAtivacao = true;
            enviarEmailAtivacao(p);
        }
        return p;
    }

    /** Alteração dos dados (passageiro/cadastro, op update): o passageiro do aparelho (user_id) ou o do e-mail. */
    synchronized Passageiro atualizar(DadosCliente cliente, String fbAccessToken, String txmSmsToken, String userId) {
        Passageiro p = null;
        if (!vazio(userId)) {
            for (Passageiro q : passageiros.values()) {
                if (userId.equals(q.user_id)) p = q;
            }
        }
        if (p == null) p = porLogin(cliente.email);
        if (p == null) throw new Recusa("Passageiro não encontrado.");

        validarDadosCliente(cliente, p, txmSmsToken);
        p.nome_razao = cliente.nome_razao.trim();
        p.email = cliente.email.trim();
        p.telefone = soDigitos(cliente.telefone);
        if (!vazio(cliente.cpf)) p.cpf = soDigitos(cliente.cpf);
        if (!vazio(cliente.senha)) p.senha = cliente.senha;
        if (!vazio(fbAccessToken)) p.fb_access_token = fbAccessToken;
        usarTokenTelefone(txmSmsToken);
        return p;
    }

    private void validarDadosCliente(DadosCliente c, Passageiro atual, String txmSmsToken) {
        if (c == null || vazio(c.nome_razao)) throw new Recusa("Informe o nome.");
        if (vazio(c.email) || !c.email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Recusa("E-mail inválido.");
        Passageiro mesmoEmail = porLogin(c.email);
        if (mesmoEmail != null && mesmoEmail != atual) throw new Recusa("Este e-mail já está cadastrado.");

        String telefone = soDigitos(c.telefone);
        if (telefone.length() < 10 || telefone.length() > 13) throw new Recusa("Telefone inválido.");

        if (vazio(c.cpf)) {
            if (configuracaoLigada("exigir_cpf_passageiro") && (atual == null || vazio(atual.cpf))) throw new Recusa("Informe o CPF.");
        } else {
            String cpf = soDigitos(c.cpf);
            if (!cpfValido(cpf)) throw new Recusa("CPF inválido.");
            for (Passageiro p : passageiros.values()) {
                if (p != atual && cpf.equals(p.cpf)) throw new Recusa("Este CPF já está cadastrado.");
            }
        }

        // Telefone novo ou alterado: confirmado pelo token da validação por SMS, quando a bandeira exige
        boolean telefoneNovo = atual == null || !telefone.equals(atual.telefone);
        boolean exigir = configuracaoLigada("exigir_confirmacao_telefone") && telefoneNovo;
        if ((exigir || !vazio(txmSmsToken)) && !tokenConfirmaTelefone(txmSmsToken, telefone)) {
            throw new Recusa("Confirme o telefone com o código enviado por SMS.");
        }
    }

    private void darCartoesIniciais(Passageiro p) {
        for (Cartao modelo : dados.cartoes_novo_passageiro) {
            Cartao c = new Cartao();
            c.id = String.valueOf(proximoCartao++);
            c.operadora = modelo.operadora;
            c.ultimos_digitos = modelo.ultimos_digitos;
            c.principal = modelo.principal;
            p.cartoes.add(c);
        }
    }

    /** Reenvio do e-mail de ativação (passageiro/tokenAtivacao). */
    synchronized String reenviarAtivacao(String login) {
        Passageiro p = porLogin(login);
        if (p == null) throw new Recusa("E-mail não cadastrado.");
        if (!p.aguardandoAtivacao) throw new Recusa("Esta conta já está ativada.");
        enviarEmailAtivacao(p);
        return "Enviamos um novo e-mail de ativação para " + p.email + ".";
    }

    private void enviarEmailAtivacao(Passageiro p) {
        enviarEmail(p.email, "Ative a sua conta", "Olá, " + p.nome_razao + "! Siga o link deste e-mail para ativar a sua conta.");
    }

    /** Recuperação de senha (passageiro/esqueci): e-mail para criar uma nova senha. */
    synchronized void esqueciSenha(String login) {
        Passageiro p = porLogin(login);
        if (p == null) throw new Recusa("E-mail não cadastrado.");
        enviarEmail(p.email, "Nova senha", "Olá, " + p.nome_razao + "! Siga o link deste e-mail para criar uma nova senha.");
    }

    private void enviarEmail(String para, String assunto, String texto) {
        Email e = new Email();
        e.para = para;
        e.assunto = assunto;
        e.texto = texto;
        e.dataHora = System.currentTimeMillis();
        emails.add(e);
    }

    // ---------------------------------------------------------------- cartões e endereços

    private Cartao cartao(String id) {
        for (Passageiro p : passageiros.values()) {
            for (Cartao c : p.cartoes) {
                if (c.id.equals(id) && !c.desativado) return c;
            }
        }
        throw new Recusa("Cartão não encontrado.");
    }

    private Passageiro donoDoCartao(Cartao cartao) {
        for (Passageiro p : passageiros.values()) {
            if (p.cartoes.contains(cartao)) return p;
        }
        return null;
    }

    List<Cartao> cartoesAtivos(Passageiro p) {
        List<Cartao> ativos = new ArrayList<>();
        for (Cartao c : p.cartoes) {
            if (!c.desativado) ativos.add(c);
        }
        return ativos;
    }

    synchronized void definirCartaoPrincipal(String cartaoId) {
        Cartao principal = cartao(cartaoId);
        for (Cartao c : donoDoCartao(principal).cartoes) c.principal = c == principal;
    }

    /** Desativa o cartão; se era o principal, o primeiro dos que restam passa a ser. */
    synchronized void desativarCartao(String cartaoId) {
        Cartao cartao = cartao(cartaoId);
        cartao.desativado = true;
        if (cartao.principal) {
            cartao.principal = false;
            List<Cartao> restantes = cartoesAtivos(donoDoCartao(cartao));
            if (!restantes.isEmpty()) restantes.get(0).principal = true;
        }
    }

    /** Grava o endereço (novo, ou o do mesmo id do passageiro) e o devolve com o id e a cidade do servidor. */
    synchronized Endereco salvarEndereco(Endereco e) {
        if (e == null) throw new Recusa("Endereço inválido.");
        Passageiro p = passageiro(e.cliente_id);
        if (vazio(e.endereco) || e.lat == null || e.lng == null) throw new Recusa("Endereço inválido.");

        Cidade cidade = cidade(e.nome_cidade, e.nome_uf);
        if (cidade != null) {
            e.cidade = new CidadeEndereco();
            e.cidade.id = cidade.id;
            e.cidade.nome_cidade = cidade.nome;
            e.cidade.uf_id = Integer.valueOf(ufDaCidade(cidade).id);
        }

        if (!vazio(e.id)) {
            for (int i = 0; i < p.enderecos.size(); i++) {
                if (p.enderecos.get(i).id.equals(e.id)) {
                    p.enderecos.set(i, e);
                    return e;
                }
            }
            throw new Recusa("Endereço não encontrado.");
        }
        e.id = String.valueOf(proximoEndereco++);
        p.enderecos.add(e);
        return e;
    }

    synchronized void excluirEndereco(String clienteId, String id) {
        Passageiro p = passageiro(clienteId);
        for (Endereco e : p.enderecos) {
            if (e.id.equals(id)) {
                p.enderecos.remove(e);
                return;
            }
        }
        throw new Recusa("Endereço não encontrado.");
    }

    // ---------------------------------------------------------------- validação do telefone por SMS

    /** Gera e "envia" o código de 4 dígitos para o telefone (sms/verification/send), com a assinatura do app (SmsRetriever). */
    synchronized void enviarCodigoSms(String telefone, String bandeira, String assinaturaApp) {
        String digitos = soDigitos(telefone);
        if (digitos.length() < 10) throw new Recusa("Telefone inválido.");
        if (!vazio(bandeira) && !bandeira.equals(configuracao.get("bandeira_configuracao_id").getAsString())) {
            throw new Recusa("Bandeira não encontrada.");
        }
        Sms sms = new Sms();
        sms.telefone = digitos;
        sms.codigo = String.format(Locale.US, "%04d", aleatorio.nextInt(10000));
        sms.texto = "<#> Seu código de verificação: " + sms.codigo + (vazio(assinaturaApp) ? "" : "\n" + assinaturaApp.trim());
        sms.enviado = System.currentTimeMillis();
        smsEnviados.add(sms);
    }

    /** Confere o código do último SMS do telefone (sms/verification/verify) e devolve o token que o cadastro aceita. */
    synchronized String verificarCodigoSms(String telefone, String codigo) {
        String digitos = soDigitos(telefone);
        Sms ultimo = ultimoSms(digitos);
        long validade = dados.minutos_validade_codigo_sms * 60000L;
        if (ultimo == null || ultimo.usado || vazio(codigo) || !ultimo.codigo.equals(codigo.trim())) throw new Recusa("Código inválido.");
        if (System.currentTimeMillis() - ultimo.enviado > validade) throw new Recusa("Código expirado. Peça um novo código.");
        ultimo.usado = true;
        String token = UUID.randomUUID().toString();
        tokensTelefone.put(token, digitos);
        return token;
    }

    private Sms ultimoSms(String digitos) {
        for (int i = smsEnviados.size() - 1; i >= 0; i--) {
            if (smsEnviados.get(i).telefone.equals(digitos)) return smsEnviados.get(i);
        }
        return null;
    }

    /** O token foi dado pela validação deste telefone (o validado vem com o DDI: "5541..." confere com "41..."). */
    private boolean tokenConfirmaTelefone(String token, String telefone) {
        String validado = vazio(token) ? null : tokensTelefone.get(token);
        return validado != null && (validado.equals(telefone) || validado.endsWith(telefone));
    }

    private void usarTokenTelefone(String token) {
        if (!vazio(token)) tokensTelefone.remove(token);
    }

    // ================================================================ estimativas

    /** Pontos do trajeto: partida, paradas e destino (o que houver). */
    static List<double[]> pontos(Solicitacao s) {
        List<double[]> pontos = new ArrayList<>();
        pontos.add(new double[]{s.lat_partida, s.lng_partida});
        if (s.paradas != null) {
            for (Parada p : s.paradas) {
                if (p.lat_parada != null && p.lng_parada != null) pontos.add(new double[]{p.lat_parada, p.lng_parada});
            }
        }
        if (s.lat_desejado != null && s.lng_desejado != null) pontos.add(new double[]{s.lat_desejado, s.lng_desejado});
        return pontos;
    }

    /**
     * Estimativa pela distância (haversine pelo trajeto), pelos minutos (velocidade média) e pela tarifa da categoria:
     * trajeto = max(mínimo, bandeirada + km + minutos); desconto da forma de pagamento (sem baixar do mínimo);
     * cupom; cobranças pendentes do passageiro (idsPendencias: só essas; null: todas).
     */
    synchronized Estimativa estimar(String clienteId, List<double[]> pontos, Integer categoriaId, String tipoPagamento,
                                    Float percDesconto, String codigoCupom, Collection<String> idsPendencias) {
        Passageiro p = vazio(clienteId) ? null : passageiro(clienteId);
        JsonObject categoria = categoria(categoriaId);

        Estimativa e = new Estimativa();
        e.categoriaNome = categoria.get("nome").getAsString();
        e.tarifa = tarifa(categoria.get("id").getAsString());
        for (int i = 1; i < pontos.size(); i++) {
            e.km += distanciaKm(pontos.get(i - 1)[0], pontos.get(i - 1)[1], pontos.get(i)[0], pontos.get(i)[1]);
        }
        e.minutos = e.km / dados.velocidade_media_kmh * 60;
        e.valorTrajeto = arredondar(Math.max(e.tarifa.valor_minimo,
                e.tarifa.bandeirada + e.km * e.tarifa.valor_km + e.minutos * e.tarifa.valor_minuto));

        if (!vazio(tipoPagamento) && nomeTipoPagamento(tipoPagamento) == null) throw new Recusa("Forma de pagamento não aceita.");
        if (percDesconto != null && percDesconto > 0) {
            if (!descontoOferecido(tipoPagamento, percDesconto)) {
                throw new Recusa("Desconto não disponível para a forma de pagamento escolhida.");
            }
            e.percDesconto = percDesconto;
            e.diferencaDesconto = arredondar(e.valorTrajeto * percDesconto / 100);
            if (e.valorTrajeto - e.diferencaDesconto < e.tarifa.valor_minimo) {
                e.diferencaDesconto = arredondar(Math.max(0, e.valorTrajeto - e.tarifa.valor_minimo));
                e.descontoReajustado = true;
            }
        }

        if (!vazio(codigoCupom)) {
            Cupom cupom = cupom(codigoCupom, tipoPagamento, p);
            double restante = e.valorTrajeto - e.diferencaDesconto;
            double desconto = cupom.perc_desconto != null ? restante * cupom.perc_desconto / 100 : cupom.valor_desconto;
            e.diferencaCupom = arredondar(Math.min(desconto, restante));
        }

        double pendente = 0;
        if (p != null) {
            for (Cobranca c : cobrancas) {
                if (c.cliente_id.equals(p.id) && "P".equals(c.situacao) && (idsPendencias == null || idsPendencias.contains(c.id))) {
                    e.pendencias.add(c);
                    pendente += c.valor;
                }
            }
        }
        e.valorSemDesconto = arredondar(e.valorTrajeto + pendente);
        e.valor = arredondar(e.valorSemDesconto - e.diferencaDesconto - e.diferencaCupom);
        return e;
    }

    private Cupom cupomPorCodigo(String codigo) {
        for (Cupom c : dados.cupons) {
            if (c.codigo.equalsIgnoreCase(codigo.trim())) return c;
        }
        return null;
    }

    /** Cupom válido pelo código: existe, não venceu, não foi usado pelo passageiro e vale na forma de pagamento. */
    synchronized Cupom cupom(String codigo, String tipoPagamento, Passageiro p) {
        Cupom cupom = cupomPorCodigo(codigo);
        if (cupom == null) throw new Recusa("Cupom inválido.");
        if (cupom.validade.compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())) < 0) {
            throw new Recusa("Cupom expirado.");
        }
        if (p != null && p.cuponsUsados.contains(cupom.codigo)) throw new Recusa("Você já usou este cupom.");
        if (!vazio(tipoPagamento) && !Arrays.asList(cupom.tipos_pagamento).contains(tipoPagamento)) {
            throw new Recusa("Este cupom não vale para a forma de pagamento escolhida.");
        }
        return cupom;
    }

    // ================================================================ corridas

    /** Validações comuns à chamada e ao agendamento. */
    private Passageiro validarSolicitacao(Solicitacao s) {
        if (s == null) throw new Recusa("Solicitação inválida.");
        Passageiro p = passageiro(s.cliente_id);
        if (s.lat_partida == null || s.lng_partida == null) throw new Recusa("Informe o endereço de partida.");
        boolean temDestino = s.lat_desejado != null && s.lng_desejado != null;
        if (configuracaoLigada("exigir_endereco_desejado") && !temDestino) throw new Recusa("Informe o endereço de destino.");
        if (configuracaoLigada("observacao_obrigatoria_app") && vazio(s.observacao)) throw new Recusa("Informe a observação para o taxista.");
        if (configuracaoLigada("exigir_cpf_passageiro") && vazio(p.cpf)) throw new Recusa("Informe o seu CPF para solicitar uma corrida.");
        if (s.paradas != null && s.paradas.length > 0 && !configuracaoLigada("permitir_multidestinos")) {
            throw new Recusa("A bandeira não aceita paradas no trajeto.");
        }
        if (vazio(s.tipo_pagamento) || nomeTipoPagamento(s.tipo_pagamento) == null) throw new Recusa("Forma de pagamento não aceita.");
        if ("A".equals(s.tipo_pagamento)) {
            boolean temCartao = false;
            for (Cartao c : cartoesAtivos(p)) temCartao |= c.id.equals(s.cc_id);
            if (!temCartao) throw new Recusa("Cartão não encontrado.");
        }
        return p;
    }

    /**
     * Chamada de táxi (solicitacao20/nova): cria a corrida, chama o taxista livre mais próximo da categoria
     * (com os filtros pedidos, dentro do raio de busca) ou o taxista escolhido; com o aceite automático ele aceita já.
     */
    synchronized Corrida solicitar(Solicitacao s) {
        Passageiro p = validarSolicitacao(s);
        if (corridaEmCurso(p.id) != null) throw new Recusa("Você já tem uma corrida em andamento.");

        List<String> pendencias = s.solicitacao_pendencias_ids == null ? Collections.<String>emptyList() : Arrays.asList(s.solicitacao_pendencias_ids);
        Estimativa estimativa = estimar(p.id, pontos(s), s.categoria_id, s.tipo_pagamento, s.perc_desconto, s.codigo_cupom, pendencias);
        String categoriaId = categoria(s.categoria_id).get("id").getAsString();

        List<Taxista> chamados = new ArrayList<>();
        if (!vazio(s.taxista_id)) {
            Taxista t = taxistas.get(s.taxista_id);
            if (t == null || !LIVRE.equals(t.status)) throw new Recusa("O taxista escolhido não está disponível no momento.");
            chamados.add(t);
        } else {
            chamados.addAll(taxistasLivres(s.lat_partida, s.lng_partida, categoriaId, s.filtros_solicitacao));
            if (chamados.isEmpty()) throw new Recusa("Nenhum táxi disponível perto do endereço de partida. Tente novamente em instantes.");
            chamados = chamados.subList(0, Math.min(aceiteAutomatico ? 1 : TAXIS_CHAMADOS, chamados.size()));
        }

        Corrida c = new Corrida();
        c.id = String.valueOf(proximaCorrida++);
        c.cliente_id = p.id;
        c.solicitacao = s;
        c.estimativa = estimativa;
        c.criada = System.currentTimeMillis();
        c.status = AGUARDANDO_ACEITE;
        EventoDistribuicao evento = new EventoDistribuicao();
        evento.dataHora = c.criada;
        for (Taxista t : chamados) {
            evento.taxistas.add(t.id);
            evento.posicoes.add(new double[]{t.lat, t.lng});
        }
        c.eventos.add(evento);
        corridas.put(c.id, c);

        if (aceiteAutomatico) aceitar(c, chamados.get(0));
        return c;
    }

    /** Taxistas livres da categoria que atendem os filtros, dentro do raio de busca, do mais próximo ao mais longe. */
    List<Taxista> taxistasLivres(final double lat, final double lng, String categoriaId, Map<String, Boolean> filtros) {
        List<Taxista> livres = new ArrayList<>();
        for (Taxista t : taxistas.values()) {
            if (!LIVRE.equals(t.status) || distanciaKm(lat, lng, t.lat, t.lng) > dados.raio_busca_km) continue;
            if (categoriaId != null && !Arrays.asList(t.categorias).contains(categoriaId)) continue;
            if (!atendeFiltros(t, filtros)) continue;
            livres.add(t);
        }
        livres.sort(Comparator.comparingDouble(t -> distanciaKm(lat, lng, t.lat, t.lng)));
        return livres;
    }

    private static boolean atendeFiltros(Taxista t, Map<String, Boolean> filtros) {
        if (filtros == null) return true;
        for (Map.Entry<String, Boolean> f : filtros.entrySet()) {
            if (!Boolean.TRUE.equals(f.getValue())) continue;
            boolean atende = false;
            for (int id : t.filtros) atende |= String.valueOf(id).equals(f.getKey());
            if (!atende) return false;
        }
        return true;
    }

    private void aceitar(Corrida c, Taxista t) {
        c.status = ACEITO;
        c.taxista_id = t.id;
        t.status = OCUPADO;
    }

    /** Corrida nova com os dados de uma anterior (solicitacao/novaBaseadaExistente), com o mesmo taxista se estiver livre. */
    synchronized Corrida solicitarNovamente(String clienteId, String id) {
        Corrida anterior = corridaDoPassageiro(clienteId, id);
        Solicitacao s = GSON.fromJson(GSON.toJson(anterior.solicitacao), Solicitacao.class);
        Taxista t = anterior.taxista_id == null ? null : taxistas.get(anterior.taxista_id);
        s.taxista_id = t != null && LIVRE.equals(t.status) ? t.id : null;
        s.solicitacao_pendencias_ids = null;
        if (!vazio(s.codigo_cupom) && passageiro(clienteId).cuponsUsados.contains(s.codigo_cupom.toUpperCase(Locale.ROOT))) {
            s.codigo_cupom = null;
        }
        return solicitar(s);
    }

    /** Corrida do passageiro pelo id. */
    synchronized Corrida corridaDoPassageiro(String clienteId, String id) {
        Passageiro p = passageiro(clienteId);
        Corrida c = vazio(id) ? null : corridas.get(id);
        if (c == null || !c.cliente_id.equals(p.id)) throw new Recusa("Corrida não encontrada.");
        return c;
    }

    private Corrida corridaEmCurso(String clienteId) {
        for (Corrida c : corridas.values()) {
            if (c.cliente_id.equals(clienteId) && c.encerrada == 0) return c;
        }
        return null;
    }

    /**
     * Corrida atual do passageiro (solicitacao20/corridaAtivaCliente): a que está em curso; senão a última encerrada
     * há menos de minutos_corrida_encerrada, enquanto não avaliada; senão null.
     */
    public synchronized Corrida getCorridaAtual(String clienteId) {
        Corrida emCurso = corridaEmCurso(clienteId);
        if (emCurso != null) return emCurso;
        Corrida ultima = null;
        for (Corrida c : corridas.values()) {
            if (c.cliente_id.equals(clienteId) && (ultima == null || c.encerrada >= ultima.encerrada)) ultima = c;
        }
        boolean recente = ultima != null && System.currentTimeMillis() - ultima.encerrada < dados.minutos_corrida_encerrada * 60000L;
        return recente && !ultima.avaliada ? ultima : null;
    }

    /** Cancelamento pelo passageiro (solicitacao/cancelarPassageiro), antes do embarque; libera o taxista. */
    synchronized void cancelarPeloPassageiro(String clienteId, String id, String motivoId) {
        Corrida c = corridaDoPassageiro(clienteId, id);
        if (!AGUARDANDO_ACEITE.equals(c.status) && !ACEITO.equals(c.status)) throw new Recusa("Esta corrida não pode mais ser cancelada.");
        MotivoCancelamento motivo = null;
        for (MotivoCancelamento m : dados.motivos_cancelamento) {
            if (m.id.equals(motivoId)) motivo = m;
        }
        if (motivo == null) throw new Recusa("Escolha o motivo do cancelamento.");
        cancelar(c, motivo.motivo, true);
    }

    /** Cancela a corrida; depois que o taxista chegou ao local de partida, cobra a taxa de cancelamento. */
    private void cancelar(Corrida c, String motivo, boolean peloCliente) {
        if (CHEGADA_AO_LOCAL.equals(c.registro)) {
            Cobranca cobranca = new Cobranca();
            cobranca.id = String.valueOf(proximaCobranca++);
            cobranca.cliente_id = c.cliente_id;
            cobranca.solicitacao_id = c.id;
            cobranca.nome = "Taxa de cancelamento da corrida " + c.id;
            cobranca.valor = dados.taxa_cancelamento;
            cobranca.situacao = "P";
            cobrancas.add(cobranca);
            c.valorCancelamento = cobranca.valor;
        }
        c.motivoCancelamento = motivo;
        c.canceladaPeloCliente = peloCliente;
        encerrar(c, CANCELADO);
    }

    private void encerrar(Corrida c, String status) {
        c.status = status;
        c.encerrada = System.currentTimeMillis();
        Taxista t = c.taxista_id == null ? null : taxistas.get(c.taxista_id);
        if (t != null) t.status = LIVRE;
    }

    /** Motivos que o passageiro pode escolher para cancelar a corrida. */
    synchronized List<MotivoCancelamento> motivosCancelamento(String clienteId, String id) {
        if (!vazio(id)) corridaDoPassageiro(clienteId, id);
        return Arrays.asList(dados.motivos_cancelamento);
    }

    /** Distância em km do taxista da corrida ao local de partida. */
    double kmAtePartida(Corrida c) {
        Taxista t = taxistas.get(c.taxista_id);
        return distanciaKm(t.lat, t.lng, c.solicitacao.lat_partida, c.solicitacao.lng_partida);
    }

    int segundosAtePartida(Corrida c) {
        return (int) Math.round(kmAtePartida(c) / dados.velocidade_media_kmh * 3600);
    }

    // ---------------------------------------------------------------- testes: o que vem do app do taxista

    /** Teste: liga ou desliga o aceite automático (desligado, a corrida fica aguardando aceite dos táxis chamados). */
    public synchronized void setAceiteAutomatico(boolean aceiteAutomatico) {
        this.aceiteAutomatico = aceiteAutomatico;
    }

    /** Teste: o taxista chega aos arredores do local de partida (a 300 m), registro A. */
    public synchronized void taxistaChegando(String id) {
        Corrida c = corrida(id, ACEITO);
        Taxista t = taxistas.get(c.taxista_id);
        double km = kmAtePartida(c);
        if (km > ARREDORES_KM) {
            double f = ARREDORES_KM / km;
            t.lat = c.solicitacao.lat_partida + (t.lat - c.solicitacao.lat_partida) * f;
            t.lng = c.solicitacao.lng_partida + (t.lng - c.solicitacao.lng_partida) * f;
        }
        c.registro = ARREDORES_DO_LOCAL;
    }

    /** Teste: o taxista chega ao local de partida, registro C. */
    public synchronized void taxistaChegou(String id) {
        Corrida c = corrida(id, ACEITO);
        moverTaxista(c.taxista_id, c.solicitacao.lat_partida, c.solicitacao.lng_partida);
        c.registro = CHEGADA_AO_LOCAL;
    }

    /** Teste: o passageiro embarcou (o taxista marca), status E. */
    public synchronized void iniciarCorrida(String id) {
        Corrida c = corrida(id, ACEITO);
        moverTaxista(c.taxista_id, c.solicitacao.lat_partida, c.solicitacao.lng_partida);
        c.status = EM_ANDAMENTO;
        c.registro = TAXI_MARCA_PASSAGEIRO_ENTROU;
    }

    /**
     * Teste: o taxista finaliza a corrida no destino (status F, taxista livre). Valores da estimativa da chamada;
     * o cupom fica usado, as cobranças pendentes incluídas ficam pagas; o passageiro passa a ter a pesquisa NPS
     * e, a partir de corridas_para_convite_app_review corridas, o convite de avaliação do app.
     */
    public synchronized void finalizarCorrida(String id) {
        Corrida c = corrida(id, EM_ANDAMENTO);
        List<double[]> pontos = pontos(c.solicitacao);
        double[] fim = pontos.get(pontos.size() - 1);
        moverTaxista(c.taxista_id, fim[0], fim[1]);

        Estimativa e = c.estimativa;
        c.valorCorrida = e.valor;
        c.valorDesconto = e.diferencaDesconto;
        c.valorCupom = e.diferencaCupom;
        for (Cobranca cobranca : e.pendencias) {
            if ("P".equals(cobranca.situacao)) cobranca.situacao = "G";
        }
        encerrar(c, FINALIZADO);

        Passageiro p = passageiros.get(c.cliente_id);
        if (!vazio(c.solicitacao.codigo_cupom)) p.cuponsUsados.add(cupomPorCodigo(c.solicitacao.codigo_cupom).codigo);
        p.npsPendente = true;
        p.corridasFinalizadas++;
        p.appReviewAdiado = false;
        if (p.etapaAppReview == null && p.corridasFinalizadas >= dados.corridas_para_convite_app_review) {
            p.etapaAppReview = ETAPA_PERGUNTAR;
        }
    }

    /** Teste: o taxista cancela a corrida (ex.: passageiro não apareceu); com o taxista no local, cobra a taxa. */
    public synchronized void cancelarPeloTaxista(String id, String motivo) {
        Corrida c = corrida(id, ACEITO);
        cancelar(c, motivo, false);
    }

    private Corrida corrida(String id, String statusEsperado) {
        Corrida c = corridas.get(id);
        if (c == null) throw new Recusa("Corrida não encontrada.");
        if (!statusEsperado.equals(c.status)) throw new Recusa("A corrida " + id + " está com status " + c.status + ", não " + statusEsperado + ".");
        return c;
    }

    /** Teste: muda a posição do taxista. */
    public synchronized void moverTaxista(String id, double lat, double lng) {
        Taxista t = getTaxista(id);
        t.lat = lat;
        t.lng = lng;
    }

    public synchronized Taxista getTaxista(String id) {
        Taxista t = taxistas.get(id);
        if (t == null) throw new Recusa("Taxista não encontrado.");
        return t;
    }

    public synchronized Corrida getCorrida(String id) {
        return corridas.get(id);
    }

    // ---------------------------------------------------------------- agendamentos

    /** Agendamento (solicitacao20/agendar): data e hora futuras, na bandeira que permite agendar. */
    synchronized Agendamento agendar(Solicitacao s) {
        if (!configuracaoLigada("permite_agendamento_app")) throw new Recusa("A bandeira não aceita agendamentos.");
        Passageiro p = validarSolicitacao(s);
        if (s.paradas != null && s.paradas.length > 0 && !configuracaoLigada("permitir_agendamento_multidestinos")) {
            throw new Recusa("Corridas com paradas não podem ser agendadas.");
        }
        Date quando;
        try {
            SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            formato.setLenient(false);
            quando = formato.parse(s.data + " " + s.hora);
        } catch (Exception e) {
            throw new Recusa("Data ou hora do agendamento inválida.");
        }
        if (quando.getTime() <= System.currentTimeMillis()) throw new Recusa("A data do agendamento já passou.");
        if (!vazio(s.codigo_cupom)) cupom(s.codigo_cupom, s.tipo_pagamento, p);

        Agendamento a = new Agendamento();
        a.id = String.valueOf(proximoAgendamento++);
        a.cliente_id = p.id;
        a.solicitacao = s;
        agendamentos.put(a.id, a);
        return a;
    }

    /** Agendamentos do passageiro, do mais próximo ao mais distante. */
    public synchronized List<Agendamento> getAgendamentos(String clienteId) {
        Passageiro p = passageiro(clienteId);
        List<Agendamento> lista = new ArrayList<>();
        for (Agendamento a : agendamentos.values()) {
            if (a.cliente_id.equals(p.id)) lista.add(a);
        }
        lista.sort(Comparator.comparing(a -> a.solicitacao.data + " " + a.solicitacao.hora));
        return lista;
    }

    synchronized void excluirAgendamento(String clienteId, String id) {
        Passageiro p = passageiro(clienteId);
        Agendamento a = vazio(id) ? null : agendamentos.get(id);
        if (a == null || !a.cliente_id.equals(p.id)) throw new Recusa("Agendamento não encontrado.");
        agendamentos.remove(id);
    }

    /** Corridas encerradas do passageiro (só as finalizadas, ou também as canceladas e as não atendidas), da mais recente à mais antiga. */
    synchronized List<Corrida> historico(String clienteId, boolean soFinalizadas) {
        Passageiro p = passageiro(clienteId);
        List<Corrida> lista = new ArrayList<>();
        for (Corrida c : corridas.values()) {
            if (!c.cliente_id.equals(p.id) || c.encerrada == 0) continue;
            if (!soFinalizadas || FINALIZADO.equals(c.status)) lista.add(c);
        }
        lista.sort(Comparator.comparingLong((Corrida c) -> c.encerrada).reversed());
        return lista;
    }

    // ---------------------------------------------------------------- cobranças

    synchronized boolean temCobrancaPendente(String clienteId) {
        for (Cobranca c : cobrancas) {
            if (c.cliente_id.equals(clienteId) && "P".equals(c.situacao)) return true;
        }
        return false;
    }

    /** Cobranças feitas na corrida: as pendências pagas nela (finalizada) ou a taxa do seu cancelamento. */
    synchronized List<Cobranca> cobrancasDaCorrida(Corrida corrida) {
        if (FINALIZADO.equals(corrida.status)) return corrida.estimativa.pendencias;
        List<Cobranca> lista = new ArrayList<>();
        for (Cobranca c : cobrancas) {
            if (c.solicitacao_id.equals(corrida.id)) lista.add(c);
        }
        return lista;
    }

    // ================================================================ avaliações

    /** Avaliação do taxista de uma corrida finalizada (avaliacao/avaliarTaxista); favorito: o taxista vai para os favoritos. */
    synchronized void avaliarTaxista(String clienteId, String solicitacaoId, String taxistaId, int nota, String comentario, boolean favorito) {
        Corrida c = corridaDoPassageiro(clienteId, solicitacaoId);
        if (!FINALIZADO.equals(c.status)) throw new Recusa("Só uma corrida finalizada pode ser avaliada.");
        if (c.avaliada) throw new Recusa("Esta corrida já foi avaliada.");
        if (!vazio(taxistaId) && !taxistaId.equals(c.taxista_id)) throw new Recusa("O taxista não é o desta corrida.");
        if (nota < 1 || nota > 5) throw Recusa.validacao("nota", "Dê uma nota de 1 a 5.");

        Avaliacao a = new Avaliacao();
        a.cliente_id = c.cliente_id;
        a.solicitacao_id = c.id;
        a.taxista_id = c.taxista_id;
        a.nota = nota;
        a.comentario = comentario;
        a.favorito = favorito;
        a.dataHora = System.currentTimeMillis();
        avaliacoes.add(a);
        c.avaliada = true;
        if (favorito) passageiros.get(c.cliente_id).favoritos.add(c.taxista_id);
    }

    /** Avaliações feitas pelo passageiro, da mais recente à mais antiga. */
    synchronized List<Avaliacao> avaliacoesDoPassageiro(String clienteId) {
        Passageiro p = passageiro(clienteId);
        List<Avaliacao> lista = new ArrayList<>();
        for (Avaliacao a : avaliacoes) {
            if (a.cliente_id.equals(p.id)) lista.add(0, a);
        }
        return lista;
    }

    /** Última corrida finalizada do passageiro com o taxista, ou null. */
    synchronized Corrida ultimaCorridaCom(String clienteId, String taxistaId) {
        Corrida ultima = null;
        for (Corrida c : corridas.values()) {
            if (c.cliente_id.equals(clienteId) && taxistaId.equals(c.taxista_id) && FINALIZADO.equals(c.status)) ultima = c;
        }
        return ultima;
    }

    /** Última nota dada pelo passageiro ao taxista (0 se nunca avaliou). */
    synchronized int ultimaNota(String clienteId, String taxistaId) {
        int nota = 0;
        for (Avaliacao a : avaliacoes) {
            if (a.cliente_id.equals(clienteId) && a.taxista_id.equals(taxistaId)) nota = a.nota;
        }
        return nota;
    }

    /** Resposta da pesquisa NPS (nps/salvarResposta): nota de 0 a 10, ou a recusa. */
    synchronized void responderNps(String clienteId, int nota, boolean negado, String justificativa) {
        Passageiro p = passageiro(clienteId);
        if (!negado && (nota < 0 || nota > 10)) throw Recusa.validacao("nota", "Dê uma nota de 0 a 10.");
        RespostaNps r = new RespostaNps();
        r.nota = negado ? -1 : nota;
        r.negado = negado;
        r.justificativa = justificativa;
        r.dataHora = System.currentTimeMillis();
        p.respostasNps.add(r);
        p.npsPendente = false;
    }

    /** O convite de avaliação do app aparece: convidado, não encerrado e não adiado. */
    synchronized boolean mostrarAppReview(Passageiro p) {
        return p.etapaAppReview != null && !p.appReviewEncerrado && !p.appReviewAdiado;
    }

    /**
     * Ação no convite de avaliação do app (avaliacao/registrarAcaoAppReview): GOSTEI passa à etapa CONVIDADO;
     * NAO_GOSTEI, AVALIAR e NAO_OBRIGADO encerram o convite; PERGUNTAR_DEPOIS e FECHAR o adiam até a próxima corrida.
     */
    synchronized void registrarAcaoAppReview(String clienteId, String acao) {
        Passageiro p = passageiro(clienteId);
        if (!ACOES_APP_REVIEW.contains(acao)) throw Recusa.validacao("acao", "Ação inválida.");
        p.acoesAppReview.add(acao);
        if (p.etapaAppReview == null) return;
        switch (acao) {
            case "GOSTEI":
                p.etapaAppReview = ETAPA_CONVIDADO;
                break;
            case "NAO_GOSTEI":
            case "AVALIAR":
            case "NAO_OBRIGADO":
                p.appReviewEncerrado = true;
                break;
            case "PERGUNTAR_DEPOIS":
            case "FECHAR":
                p.appReviewAdiado = true;
                break;
            default:
                break;
        }
    }

    // ================================================================ conversas

    /** Conversa da corrida com o taxista (criada se ainda não existir). */
    synchronized Conversa conversaDaCorrida(String clienteId, String solicitacaoId) {
        Corrida c = corridaDoPassageiro(clienteId, solicitacaoId);
        if (c.taxista_id == null) throw new Recusa("A corrida ainda não tem taxista.");
        return conversaDaCorrida(c);
    }

    private Conversa conversaDaCorrida(Corrida c) {
        for (Conversa conversa : conversas.values()) {
            if (conversa.solicitacao_id.equals(c.id)) return conversa;
        }
        Conversa conversa = new Conversa();
        conversa.id = String.valueOf(proximaConversa++);
        conversa.solicitacao_id = c.id;
        conversa.cliente_id = c.cliente_id;
        conversa.taxista_id = c.taxista_id;
        conversa.criada = c.criada;
        conversas.put(conversa.id, conversa);
        return conversa;
    }

    /** Conversas do passageiro, da mais recente à mais antiga. */
    synchronized List<Conversa> conversasDoPassageiro(String clienteId) {
        Passageiro p = passageiro(clienteId);
        List<Conversa> lista = new ArrayList<>();
        for (Conversa c : conversas.values()) {
            if (c.cliente_id.equals(p.id)) lista.add(0, c);
        }
        return lista;
    }

    Conversa conversaDoPassageiro(String clienteId, String conversaId) {
        Passageiro p = passageiro(clienteId);
        Conversa c = vazio(conversaId) ? null : conversas.get(conversaId);
        if (c == null || !c.cliente_id.equals(p.id)) throw new Recusa("Conversa não encontrada.");
        return c;
    }

    /** Mensagens do taxista ainda não entregues ao passageiro. */
    synchronized int naoLidas(Conversa c) {
        int n = 0;
        for (Mensagem m : c.mensagens) {
            if (!m.enviadaCliente && !m.lida) n++;
        }
        return n;
    }

    synchronized int naoLidasDaCorrida(Corrida corrida) {
        for (Conversa c : conversas.values()) {
            if (c.solicitacao_id.equals(corrida.id)) return naoLidas(c);
        }
        return 0;
    }

    /** Mensagens posteriores à "ultima" (vazia: as últimas), da mais antiga à mais recente; as do taxista ficam lidas. */
    synchronized List<Mensagem> mensagensNovas(String clienteId, String conversaId, String ultima) {
        Conversa c = conversaDoPassageiro(clienteId, conversaId);
        List<Mensagem> lista = new ArrayList<>();
        for (Mensagem m : c.mensagens) {
            if (vazio(ultima) || m.id > numero("ultima", ultima)) lista.add(m);
        }
        if (vazio(ultima)) lista = lista.subList(Math.max(0, lista.size() - MENSAGENS_POR_PAGINA), lista.size());
        return entregues(lista);
    }

    /** Mensagens anteriores à "primeira", as mais recentes delas, da mais antiga à mais recente. */
    synchronized List<Mensagem> mensagensAnteriores(String clienteId, String conversaId, String primeira) {
        Conversa c = conversaDoPassageiro(clienteId, conversaId);
        if (vazio(primeira)) throw Recusa.validacao("primeira", "Campo obrigatório.");
        List<Mensagem> lista = new ArrayList<>();
        for (Mensagem m : c.mensagens) {
            if (m.id < numero("primeira", primeira)) lista.add(m);
        }
        return entregues(lista.subList(Math.max(0, lista.size() - MENSAGENS_POR_PAGINA), lista.size()));
    }

    private List<Mensagem> entregues(List<Mensagem> lista) {
        for (Mensagem m : lista) {
            if (!m.enviadaCliente) m.lida = true;
        }
        return new ArrayList<>(lista);
    }

    synchronized Mensagem enviarMensagemPassageiro(String clienteId, String conversaId, String texto) {
        Conversa c = conversaDoPassageiro(clienteId, conversaId);
        if (vazio(texto)) throw new Recusa("Escreva a mensagem.");
        return novaMensagem(c, texto.trim(), true);
    }

    /** Teste: o taxista da corrida manda uma mensagem ao passageiro (a conversa é criada se preciso). */
    public synchronized Mensagem enviarMensagemTaxista(String solicitacaoId, String texto) {
        Corrida c = corridas.get(solicitacaoId);
        if (c == null || c.taxista_id == null) throw new Recusa("Corrida sem taxista.");
        return novaMensagem(conversaDaCorrida(c), texto, false);
    }

    private Mensagem novaMensagem(Conversa c, String texto, boolean doCliente) {
        Mensagem m = new Mensagem();
        m.id = proximaMensagem++;
        m.texto = texto;
        m.dataHora = System.currentTimeMillis();
        m.enviadaCliente = doCliente;
        c.mensagens.add(m);
        return m;
    }

    // ================================================================ táxis próximos e logout forçado

    /** Táxis livres perto da posição (taxi/proximos), do mais próximo ao mais longe. */
    synchronized List<Taxista> taxisProximos(double lat, double lng) {
        return taxistasLivres(lat, lng, null, null);
    }

    /** Teste: o servidor passa a pedir o logout do passageiro em taxi/proximos, com a mensagem; null: deixa de pedir. */
    public synchronized void forcarLogout(String mensagem) {
        this.mensagemLogout = mensagem;
    }

    synchronized String getMensagemLogout() {
        return mensagemLogout;
    }

    // ================================================================ testes: contas, e-mails e SMS

    /** Teste: cadastra um passageiro ativo (com os cartões iniciais), como pelo app sem exigências. */
    public synchronized Passageiro cadastrarPassageiro(String nome, String email, String senha, String telefone, String cpf) {
        DadosCliente c = new DadosCliente();
        c.nome_razao = nome;
        c.email = email;
        c.senha = senha;
        c.telefone = telefone;
        c.cpf = cpf;
        boolean exigir = exigirAtivacao;
        boolean confirmarTelefone = configuracaoLigada("exigir_confirmacao_telefone");
        exigirAtivacao = false;
        configurar("exigir_confirmacao_telefone", false);
        try {
            return cadastrar(c, null, null, null);
        } finally {
            exigirAtivacao = exigir;
            configurar("exigir_confirmacao_telefone", confirmarTelefone);
        }
    }

    public synchronized Passageiro getPassageiro(String id) {
        return passageiros.get(id);
    }

    public synchronized Passageiro getPassageiroPorEmail(String email) {
        return porLogin(email);
    }

    /** Teste: a conta do e-mail passa a aguardar ativação (com o e-mail de ativação enviado). */
    public synchronized void marcarAguardandoAtivacao(String email) {
        Passageiro p = porLogin(email);
        if (p == null) throw new Recusa("E-mail não cadastrado.");
        p.aguardandoAtivacao = true;
        enviarEmailAtivacao(p);
    }

    public synchronized List<Email> getEmails() {
        return new ArrayList<>(emails);
    }

    /** Último e-mail enviado ao endereço, ou null. */
    public synchronized Email getUltimoEmail(String para) {
        for (int i = emails.size() - 1; i >= 0; i--) {
            if (emails.get(i).para.equalsIgnoreCase(para)) return emails.get(i);
        }
        return null;
    }

    /** Teste: código do último SMS enviado ao telefone (qualquer formato; com ou sem DDI), ou null. */
    public synchronized String getUltimoCodigoSms(String telefone) {
        String digitos = soDigitos(telefone);
        for (int i = smsEnviados.size() - 1; i >= 0; i--) {
            Sms sms = smsEnviados.get(i);
            if (sms.telefone.equals(digitos) || sms.telefone.endsWith(digitos)) return sms.codigo;
        }
        return null;
    }

    // ================================================================ utilitários

    static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String soDigitos(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static int numero(String campo, String valor) {
        try {
            return Integer.parseInt(valor.trim());
        } catch (NumberFormatException e) {
            throw Recusa.validacao(campo, "Valor inválido.");
        }
    }

    static double arredondar(double valor) {
        return Math.round(valor * 100) / 100.0;
    }

    static String dataHora(long millis) {
        return new SimpleDateFormat(FORMATO_DATA_HORA, Locale.US).format(new Date(millis));
    }

    static double distanciaKm(double lat1, double lng1, double lat2, double lng2) {
        double raioTerra = 6371.0088;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * raioTerra * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** CPF com os dois dígitos verificadores corretos. */
    static boolean cpfValido(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.chars().distinct().count() == 1) return false;
        for (int d = 9; d <= 10; d++) {
            int soma = 0;
            for (int i = 0; i < d; i++) soma += (cpf.charAt(i) - '0') * (d + 1 - i);
            int digito = (soma * 10) % 11 % 10;
            if (digito != cpf.charAt(d) - '0') return false;
        }
        return true;
    }
}
