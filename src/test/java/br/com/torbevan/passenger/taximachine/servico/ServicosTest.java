package br.com.torbevan.passenger.taximachine.servico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import br.com.torbevan.passenger.taximachine.AppRobolectric;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.enumerator.ErrConnStatusEnum;
import br.com.torbevan.passenger.taximachine.obj.json.*;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteCartoesObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.obj.sms.SmsResponseObj;
import br.com.torbevan.passenger.taximachine.obj.telas.EnderecoObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback3;
import br.com.torbevan.passenger.taximachine.util.EnderecoUtil;
import br.com.torbevan.passenger.taximachine.util.ManagerUtil;
import br.com.torbevan.passenger.taximachine.util.RefreshDataUtil;
import br.com.torbevan.passenger.taximachine.util.Util;
import br.com.torbevan.stubs.servidor.Modelo;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.function.BiFunction;

/**
 * Os serviços do app contra a réplica do servidor da bandeira, chamados como as telas os chamam (mesmos objetos e
 * campos): uma ida e volta por grupo de serviços, e os caminhos de erro.
 */
public class ServicosTest extends AppRobolectric {

    private static final String MARIA = "maria@exemplo.com.br";

    private Activity tela;
    private String token;
    private String erro;

    @Before
    public void abrirTela() {
        tela = Robolectric.buildActivity(Activity.class).setup().get();
        token = FcmConfigObj.carregar(tela).getToken();
    }

    /** Envia os dados pelo serviço e espera o callback; devolve o objeto (a mensagem de erro fica em "erro"). */
    @SuppressWarnings("unchecked")
    private <T extends Serializable> T chamar(BiFunction<Context, ICallback, CoreCommJ> servico, DefaultObj dados) {
        Object[] retorno = new Object[3];
        servico.apply(tela, (e, obj) -> {
            retorno[0] = e;
            retorno[1] = obj;
            retorno[2] = true;
        }).enviar(dados);
        esperar("a resposta do serviço", () -> retorno[2] != null);
        erro = (String) retorno[0];
        return (T) retorno[1];
    }

    /** Login como o LoginActivity: no sucesso, o aparelho guarda o passageiro (carregarFromLoginObj). */
    private LoginObj entrar(String email, String senha) {
        LoginObj login = new LoginObj();
        login.setLogin(email);
        login.setSenha(senha);
        login.setUser_id(token);
        login.setVersao(ManagerUtil.getAppVersion(tela));
        LoginObj r = chamar((ctx, cb) -> new LoginPassageiroService(ctx, (e, obj, disponivel) -> cb.callback(e, obj)), login);
        if (r != null && r.isSuccess()) ClienteSetupObj.carregar(tela).carregarFromLoginObj(tela, r, email, senha, null);
        return r;
    }

    /** Configuração da bandeira, como no início do app (RefreshDataUtil); devolve o sucesso. */
    private Boolean configurar() {
        Boolean[] ok = new Boolean[1];
        RefreshDataUtil.refreshConfigData(tela, false, (e, sucesso) -> ok[0] = (Boolean) sucesso);
        esperar("a configuração", () -> ok[0] != null);
        return ok[0];
    }

    private String clienteId() {
        return ClienteSetupObj.carregar(tela).getClienteID();
    }

    /** A solicitação como o ChamarTaxiActivity a monta: da Rua XV de Novembro, 700 ao Shopping Pátio Batel, em dinheiro. */
    private SolicitacaoBaseObj.SolicitacaoObj solicitacao() {
        ClienteSetupObj cliente = ClienteSetupObj.carregar(tela);
        SolicitacaoBaseObj.SolicitacaoObj s = new SolicitacaoBaseObj().new SolicitacaoObj();
        s.setCliente_id(cliente.getClienteID());
        s.setNome_passageiro(cliente.getNome());
        s.setTelefone_passageiro(cliente.getTelefone());
        s.setPassageiros(1);
        s.setObservacao("");
        s.setFiltros_solicitacao(new HashMap<>());
        s.setEndereco_partida("Rua XV de Novembro, 700");
        s.setBairro_partida("Centro");
        s.setNome_cidade_partida("Curitiba");
        s.setNome_uf_partida("PR");
        s.setLat_partida(-25.4313);
        s.setLng_partida(-49.2696);
        s.setEndereco_desejado("Avenida do Batel, 1868");
        s.setLat_desejado(-25.4428);
        s.setLng_desejado(-49.2906);
        s.setTipo_pagamento("D");
        s.setPercDesconto(0f);
        return s;
    }

    private String chamarTaxi() {
        SolicitarTaxiObj chamada = new SolicitarTaxiObj();
        chamada.setUser_id(token);
        chamada.setVersao(ManagerUtil.getAppVersion(tela));
        chamada.setSolicitacao(solicitacao());
        SolicitarTaxiObj r = chamar(SolicitarTaxiService::new, chamada);
        assertTrue(erro, r.isSuccess());
        return r.getResponse().getId();
    }

    @Test
    public void configuracaoUfsECidades() {
        assertTrue(configurar());
        assertEquals("R$", ClienteSetupObj.carregar(tela).getSiglaMoeda());

        // UFs: a lista vem do servidor uma vez e fica guardada no aparelho
        EnderecoUtil.setListaUFs(tela);
        esperar("as UFs", () -> EnderecoUtil.getIdFromUF("PR") != null);
        assertEquals("41", EnderecoUtil.getIdFromUF("PR"));
        UFObj ufs = chamar(UFService::new, new UFObj());
        assertEquals(27, ufs.getResponse().length);
        assertEquals(1, servidor.getPedidos().stream().filter("GET /api/uf"::equals).count());

        // Cidades da UF, pelo nome
        Object[] cidades = new Object[1];
        EnderecoUtil.setCidadesFromUF(tela, "PR", (e, obj) -> cidades[0] = obj);
        esperar("as cidades", () -> cidades[0] != null);
        assertEquals("4106902", EnderecoUtil.getCidadeIDFromTextos(tela, "Curitiba", "PR"));
        assertEquals("4125506", EnderecoUtil.getCidadeIDFromTextos(tela, "Sao Jose dos Pinhais", "Paraná"));
    }

    @Test
    public void contaDoPassageiro() {
        // Cadastro, como o DadosPessoaisActivity
        TratarPassageiroObj cadastro = new TratarPassageiroObj();
        cadastro.setUser_id(token);
        cadastro.setOp("insert");
        cadastro.setNome_razao("João Pedro Lima");
        cadastro.setEmail("joao@exemplo.com.br");
        cadastro.setTelefone("41988887777");
        cadastro.setSenha("segredo1");
        TratarPassageiroObj cadastrado = chamar(TratarPassageiroService::new, cadastro);
        assertTrue(erro, cadastrado.isSuccess());
        Modelo.Passageiro joao = estado().getPassageiroPorEmail("joao@exemplo.com.br");
        assertEquals("João Pedro Lima", joao.nome_razao);

        // Login: o aparelho fica com o passageiro e os cartões
        assertTrue(entrar("joao@exemplo.com.br", "segredo1").isSuccess());
        assertEquals(joao.id, clienteId());
        assertEquals("1111", ClienteCartoesObj.getInstance(tela).getCartaoPrincipal().getUltimos_digitos());

        // Senha errada: a recusa do servidor
        assertFalse(entrar("joao@exemplo.com.br", "errada").isSuccess());
        assertEquals("E-mail ou senha incorretos.", erro);

        // Esqueci a senha: o e-mail com o link
        EsqueciSenhaObj esqueci = new EsqueciSenhaObj();
        esqueci.setUser_id(token);
        esqueci.setLogin("joao@exemplo.com.br");
        assertTrue(((EsqueciSenhaObj) chamar(EsqueciSenhaService::new, esqueci)).isSuccess());
        assertTrue(estado().getUltimoEmail("joao@exemplo.com.br").link.contains("/conta/senha?token="));

        // Conta aguardando ativação: o erro que o LoginActivity reconhece, e o reenvio do e-mail de ativação
        estado().marcarAguardandoAtivacao("joao@exemplo.com.br");
        entrar("joao@exemplo.com.br", "segredo1");
        assertEquals("email - CLIENTE_AGUARDANDO_ATIVACAO", erro);
        LoginObj ativacao = new LoginObj();
        ativacao.setUser_id(token);
        ativacao.setLogin("joao@exemplo.com.br");
        ativacao.setSenha("segredo1");
        ativacao.setVersao(ManagerUtil.getAppVersion(tela));
        LoginObj reenvio = chamar(TokenAtivacaoService::new, ativacao);
        assertEquals("Enviamos um novo e-mail de ativação para joao@exemplo.com.br.", reenvio.getResponse().getMensagem());
    }

    @Test
    public void enderecosGravadosPorPassageiro() {
        entrar(MARIA, "123456");
        String maria = clienteId();
        TratarEnderecoObj gravar = new TratarEnderecoObj();
        TratarEnderecoObj.MeuEnderecoObj endereco = gravar.new MeuEnderecoObj();
        endereco.setCliente_id(maria);
        endereco.setLat(-25.4313);
        endereco.setLng(-49.2696);
        endereco.setApelido("Trabalho");
        endereco.setEndereco("Rua XV de Novembro, 700");
        endereco.setBairro("Centro");
        endereco.setCep("80020-310");
        endereco.setNome_cidade("Curitiba");
        endereco.setNome_uf("PR");
        gravar.setUser_id(token);
        gravar.setEndereco(endereco);
        String id = ((TratarEnderecoObj) chamar(TratarEnderecoService::new, gravar)).getResponse().getId();
        assertEquals("Trabalho", estado().getPassageiro(maria).enderecos.get(0).apelido);
        assertEquals(id, ListaEnderecosObj.getStaticResponse(tela)[0].getId());

        // Outro passageiro não exclui o endereço da Maria
        estado().cadastrarPassageiro("João Pedro Lima", "joao@exemplo.com.br", "segredo1", "41988887777", null);
        entrar("joao@exemplo.com.br", "segredo1");
        assertEquals(0, ListaEnderecosObj.getStaticResponse(tela).length);
        assertFalse(((ExcluirEnderecoObj) chamar(ExcluirEnderecoService::new, new ExcluirEnderecoObj(token, clienteId(), id))).isSuccess());
        assertEquals("Endereço não encontrado.", erro);

        // A Maria exclui: some do servidor e do aparelho
        entrar(MARIA, "123456");
        assertTrue(((ExcluirEnderecoObj) chamar(ExcluirEnderecoService::new, new ExcluirEnderecoObj(token, maria, id))).isSuccess());
        assertTrue(estado().getPassageiro(maria).enderecos.isEmpty());
        assertEquals(0, ListaEnderecosObj.getStaticResponse(tela).length);
    }

    @Test
    public void corridaEstimadaChamadaAcompanhadaECancelada() {
        entrar(MARIA, "123456");

        // Estimativa (ConfirmarCorridaActivity) em dinheiro com 10% de desconto e o cupom BEMVINDO10
        EstimativaCorridaObj estimativa = new EstimativaCorridaObj();
        estimativa.setLat_partida("-25.4313");
        estimativa.setLng_partida("-49.2696");
        EnderecoObj destino = new EnderecoObj();
        destino.setLat(-25.4428);
        destino.setLng(-49.2906);
        estimativa.setLatlng_destinos(new LinkedList<>(Collections.singletonList(destino)));
        estimativa.setTipoPagamento("D");
        estimativa.setPercDesconto(10f);
        estimativa.setCliente_id(clienteId());
        estimativa.setCodigo_cupom("BEMVINDO10");
        EstimativaCorridaObj.EstimativaCorridaJson valores = ((EstimativaCorridaObj) chamar(EstimativaCorridaService::new, estimativa)).getResponse();
        double km = Double.parseDouble(valores.getEstimativa_km());
        assertEquals(Util.calcularDistanciaMetrosByLongLat(-49.2696, -49.2906, -25.4313, -25.4428) / 1000, km, 0.03);
        // Tarifa comum: 5,50 + 2,80 por km + 0,40 por minuto (30 km/h: 2 min por km)
        double trajeto = 5.50 + 2.80 * km + 0.40 * 2 * km;
        assertEquals(trajeto, valores.getEstimativa_valor_trajeto(), 0.02);
        assertEquals(trajeto * 0.9 * 0.9, valores.getEstimativa_valor(), 0.03);

        // Cupom (ChamarTaxiActivity): válido, com as formas de pagamento; desconhecido, recusado
        ResgatarCupomObj cupom = new ResgatarCupomObj();
        cupom.setUser_id(token);
        cupom.setCodigoCupom("BEMVINDO10");
        assertEquals(4, ((ResgatarCupomObj) chamar(ResgatarCupomService::new, cupom)).getResponse().getTipos_pagamento().length);
        cupom.setCodigoCupom("NAOEXISTE");
        assertFalse(((ResgatarCupomObj) chamar(ResgatarCupomService::new, cupom)).isSuccess());
        assertEquals("Cupom inválido.", erro);

        // Chamada: aceita pelo taxista livre mais próximo (101), vista como a tela principal e a dos detalhes a veem
        String id = chamarTaxi();
        DetalhesCorridaClienteObj ativa = new DetalhesCorridaClienteObj();
        ativa.setUser_id(token);
        ativa.setCliente_id(clienteId());
        DetalhesCorridaClienteObj.DetalhesCorridaJson atual = ((DetalhesCorridaClienteObj) chamar(ObterCorridaAtivaClienteService::new, ativa)).getResponse();
        assertEquals(id, atual.getId());
        assertEquals("A", atual.getStatusSolicitacao().getStatus());
        assertEquals("101", atual.getTaxista().getId());
        ativa.setId(id);
        atual = ((DetalhesCorridaClienteObj) chamar(DetalhesCorridaClienteService::new, ativa)).getResponse();
        assertEquals("João Silva", atual.getTaxista().getNomeReduzido());
        DetalhesTaxistaObj taxista = new DetalhesTaxistaObj();
        taxista.setCliente_id(clienteId());
        taxista.setId(id);
        taxista.setUser_id(token);
        assertEquals("ABC1D23", ((DetalhesTaxistaObj) chamar(DetalhesTaxistaService::new, taxista)).getResponse().getTaxista().getVeiculo().getPlaca());
        DadosVeiculoObj veiculo = new DadosVeiculoObj();
        veiculo.setUser_id(token);
        veiculo.setTaxista_id("101");
        assertEquals("Chevrolet Onix", ((DadosVeiculoObj) chamar(DadosVeiculoService::new, veiculo)).getResponse().getModelo());
        estado().iniciarCorrida(id);
        estado().finalizarCorrida(id);

        // Sem aceite automático, a nova corrida aguarda o aceite: o passageiro a cancela com um motivo (MainPassageiroActivity)
        estado().setAceiteAutomatico(false);
        String segunda = chamarTaxi();
        MotivoCancelamentoObj motivos = new MotivoCancelamentoObj();
        motivos.setCliente_id(clienteId());
        motivos.setSolicitacao_id(segunda);
        MotivoCancelamentoObj.MotivoCancelamento motivo = ((MotivoCancelamentoObj) chamar(MotivoCancelamentoClienteService::new, motivos)).getResponse().getMotivos()[0];
        CancelarCorridaPassageiroObj cancelar = new CancelarCorridaPassageiroObj();
        cancelar.setId(segunda);
        cancelar.setUser_id(token);
        cancelar.setCliente_id(clienteId());
        cancelar.setMotivo_cancelamento_id(motivo.getId());
        assertTrue(((DefaultObj) chamar(CancelarCorridaPassageiroService::new, cancelar)).isSuccess());
        assertEquals("C", estado().getCorrida(segunda).status);
        assertEquals(motivo.getMotivo(), estado().getCorrida(segunda).motivoCancelamento);
    }

    @Test
    public void corridaAgendadaListadaEExcluida() {
        entrar(MARIA, "123456");
        Date amanha = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
        SolicitacaoBaseObj.SolicitacaoObj s = solicitacao();
        s.setData(Util.getSQLDate(amanha));
        s.setHora(Util.getStrTime(amanha));
        AgendarTaxiObj agendar = new AgendarTaxiObj();
        agendar.setUser_id(token);
        agendar.setVersao(ManagerUtil.getAppVersion(tela));
        agendar.setSolicitacao(s);
        assertTrue(erro, ((AgendarTaxiObj) chamar(AgendarTaxiService::new, agendar)).isSuccess());

        ListaCorridasAgendadasObj lista = new ListaCorridasAgendadasObj();
        lista.setCliente_id(clienteId());
        lista.setUser_id(token);
        ListaCorridasAgendadasObj.CorridaAgendadaJson agendada = ((ListaCorridasAgendadasObj) chamar(CorridasAgendadasService::new, lista)).getResponse()[0];
        assertEquals(Util.getSQLDate(amanha), agendada.getData());

        chamar(ExcluirAgendamentoService::new, new ExcluirAgendamentoObj(token, clienteId(), agendada.getId()));
        assertEquals(0, ((ListaCorridasAgendadasObj) chamar(CorridasAgendadasService::new, lista)).getResponse().length);
    }

    @Test
    public void avaliacoesDepoisDaCorrida() {
        entrar(MARIA, "123456");
        String id = chamarTaxi();
        estado().iniciarCorrida(id);
        estado().finalizarCorrida(id);
        ObterPendentesObj pendentes = new ObterPendentesObj();
        pendentes.setCliente_id(clienteId());
        assertTrue(((ObterPendentesObj) chamar(ObterAvaliacoesPendentesService::new, pendentes)).getResponse().isNps_mostrar());

        // Avaliação do taxista, que vai para os favoritos (AvaliarTaxistaActivity)
        AvaliarTaxistaObj avaliar = new AvaliarTaxistaObj();
        avaliar.setUser_id(token);
        avaliar.setCliente_id(clienteId());
        avaliar.setSolicitacao_id(id);
        avaliar.setTaxista_id("101");
        avaliar.setNota(5);
        avaliar.setComentario("Muito educado");
        avaliar.setFavorito(true);
        assertTrue(erro, ((AvaliarTaxistaObj) chamar(AvaliarTaxistaService::new, avaliar)).isSuccess());
        ListaAvaliacoesObj avaliacoes = new ListaAvaliacoesObj();
        avaliacoes.setCliente_id(clienteId());
        avaliacoes.setUser_id(token);
        ListaAvaliacoesObj.AvaliacaoJson avaliacao = ((ListaAvaliacoesObj) chamar(ListarAvaliacoesService::new, avaliacoes)).getResponse()[0];
        assertEquals("5", avaliacao.getAvaliacao());
        assertEquals("João Carlos da Silva", avaliacao.getTaxista().getNome());
        ListaTaxistasFavoritosObj favoritos = new ListaTaxistasFavoritosObj();
        favoritos.setCliente_id(clienteId());
        favoritos.setUser_id(token);
        ListaTaxistasFavoritosObj.TaxistaFavoritoJson favorito = ((ListaTaxistasFavoritosObj) chamar(ListarTaxistasFavoritosService::new, favoritos)).getResponse()[0];
        assertEquals(id, favorito.getId());

        // NPS (NPSReviewModalActivity): respondido, deixa de estar pendente
        EnviarAvaliacaoNPSObj nps = new EnviarAvaliacaoNPSObj();
        nps.setCliente_id(clienteId());
        nps.setNota(9);
        nps.setJustificativa("Rápido");
        chamar(EnviarAvaliacaoNPSService::new, nps);
        assertEquals(9, estado().getPassageiro(clienteId()).respostasNps.get(0).nota);
        assertFalse(((ObterPendentesObj) chamar(ObterAvaliacoesPendentesService::new, pendentes)).getResponse().isNps_mostrar());

        // Convite de avaliação do app fechado (MainPassageiroActivity.registrarAcao)
        RegistrarAcaoAppReviewObj acao = new RegistrarAcaoAppReviewObj();
        acao.setCliente_id(clienteId());
        acao.setAcao(RegistrarAcaoAppReviewService.ACOES.FECHAR.name());
        chamar(RegistrarAcaoAppReviewService::new, acao);
        assertEquals("[FECHAR]", estado().getPassageiro(clienteId()).acoesAppReview.toString());

        // Histórico (MinhasCorridasActivity): a corrida com o valor cobrado
        HistoricoCorridasFinalizadasObj historico = new HistoricoCorridasFinalizadasObj();
        historico.setCliente_id(clienteId());
        historico.setUser_id(token);
        HistoricoCorridasFinalizadasObj.CorridaFinalizadaJson corrida = ((HistoricoCorridasFinalizadasObj) chamar(ListarCorridasFinalizadasService::new, historico)).getResponse()[0];
        assertEquals(id, corrida.getId());
        assertEquals(estado().getCorrida(id).valorCorrida, corrida.getValor_corrida(), 0.001);
    }

    @Test
    public void cartaoPrincipalEDesativado() {
        entrar(MARIA, "123456");
        String mastercard = ClienteCartoesObj.getInstance(tela).getCartoes()[1].getId();

        // MeusCartoesActivity: o Mastercard (4444) passa a principal; o próximo login o traz assim
        DefinirCartaoPrincipalObj principal = new DefinirCartaoPrincipalObj();
        principal.setUser_id(token);
        principal.setCartao_cliente_id(mastercard);
        assertEquals(mastercard, ((DefinirCartaoPrincipalObj) chamar(DefinirCartaoPrincipalService::new, principal)).getCartao_cliente_id());
        entrar(MARIA, "123456");
        assertEquals("4444", ClienteCartoesObj.getInstance(tela).getCartaoPrincipal().getUltimos_digitos());

        // Desativado, some; o Visa volta a ser o principal
        DesativarCartaoObj desativar = new DesativarCartaoObj();
        desativar.setUser_id(token);
        desativar.setCartao_cliente_id(mastercard);
        assertTrue(((DesativarCartaoObj) chamar(DesativarCartaoService::new, desativar)).isSuccess());
        entrar(MARIA, "123456");
        assertEquals(1, ClienteCartoesObj.getInstance(tela).getCartoes().length);
        assertEquals("1111", ClienteCartoesObj.getInstance(tela).getCartaoPrincipal().getUltimos_digitos());
    }

    @Test
    public void telefoneValidadoPorSms() {
        configurar();
        // Como o ValidacaoTelefoneActivity: o número com o DDI, o pedido do código e a verificação
        String telefone = Util.formataNumeroTelefoneInternacionalSemZeros(tela, Util.sanitizaNumeroTelefone("41988887777"));
        SolicitacaoValidacaoTelefoneService sms = new SolicitacaoValidacaoTelefoneService(tela, telefone);
        SmsResponseObj[] resposta = new SmsResponseObj[1];
        sms.setCallback3(new ICallback3() {
            public void httpStart() { }
            public void httpFinish() { }
            public void httpSuccess(int status, String corpo) { resposta[0] = new Gson().fromJson(corpo, SmsResponseObj.class); }
            public void httpFailure(int status, String corpo, String mensagem) { throw new AssertionError(mensagem); }
        });
        sms.requestVerification(30);
        esperar("o pedido do código", () -> resposta[0] != null);
        assertTrue(resposta[0].isSuccess());
        String codigo = estado().getUltimoCodigoSms(telefone);

        resposta[0] = null;
        sms.verify(codigo.equals("0000") ? "1111" : "0000", 15);
        esperar("a verificação do código errado", () -> resposta[0] != null);
        assertEquals("Código inválido.", resposta[0].getMsg());

        resposta[0] = null;
        sms.verify(codigo, 15);
        esperar("a verificação do código", () -> resposta[0] != null);
        assertTrue(resposta[0].isSuccess());
        assertFalse(Util.ehVazio(resposta[0].getData()));
    }

    @Test
    public void taxisProximosELogoutForcado() {
        entrar(MARIA, "123456");
        TaxiProximoObj proximos = new TaxiProximoObj();
        proximos.setUser_id(ManagerUtil.getDeviceId(tela));
        proximos.setLatitude(-25.4313);
        proximos.setLongitude(-49.2696);
        TaxiProximoObj.TaxisProximosJson[] taxis = ((TaxiProximoObj) chamar(TaxiProximoService::new, proximos)).getResponse();
        assertEquals(Integer.valueOf(101), taxis[0].getId());
        assertEquals(5, taxis.length);
        assertFalse(ClienteSetupObj.carregar(tela).isForceLogout());

        // O servidor pede o logout: fica marcado para a próxima tela (BaseFragmentActivity.onResume)
        estado().forcarLogout("Sua conta foi acessada em outro aparelho.");
        chamar(TaxiProximoService::new, proximos);
        assertTrue(ClienteSetupObj.carregar(tela).isForceLogout());
        assertEquals("Sua conta foi acessada em outro aparelho.", ClienteSetupObj.carregar(tela).getMessageLogout());
    }

    @Test
    public void chamadaSemRespostaErroDoServidorESemServidor() throws Exception {
        entrar(MARIA, "123456");
        // Chamada recebida pelo servidor e resposta perdida: a corrida lá tem outro status, o app vai à tela principal
        String id = chamarTaxi();
        Object[] status = new Object[1];
        ObterCorridaAtivaClienteService.checkStatusSolicitacao(tela, (e, obj) -> status[0] = obj);
        esperar("a verificação da corrida", () -> status[0] != null);
        assertEquals(ErrConnStatusEnum.DIFF_STATUS, status[0]);
        // Corrida já encerrada no servidor: a mesma situação do aparelho, o app chama de novo
        estado().cancelarPeloTaxista(id, "Pneu furado");
        status[0] = null;
        ObterCorridaAtivaClienteService.checkStatusSolicitacao(tela, (e, obj) -> status[0] = obj);
        esperar("a verificação da corrida", () -> status[0] != null);
        assertEquals(ErrConnStatusEnum.SAME_STATUS, status[0]);

        // Erro 500 do servidor: a configuração é consultada de novo e, sem sucesso, quem pediu sabe
        servidor.stop();
        int[] pedidos = new int[1];
        HttpServer comErro = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        comErro.createContext("/", ex -> {
            pedidos[0]++;
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        comErro.start();
        try {
            assertFalse(configurar());
        } finally {
            comErro.stop(0);
        }
        assertEquals(3, pedidos[0]);

        // Ninguém escutando: a verificação da corrida mostra a falta de internet e não responde
        status[0] = null;
        ObterCorridaAtivaClienteService.checkStatusSolicitacao(tela, (e, obj) -> status[0] = obj);
        esperarMensagem(app.getString(R.string.internetNOK));
        assertNull(status[0]);
    }
}
