package br.com.torbevan.passenger.taximachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.com.torbevan.passenger.taximachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.torbevan.passenger.taximachine.obj.json.LoginObj;
import br.com.torbevan.passenger.taximachine.obj.json.SolicitacaoBaseObj;
import br.com.torbevan.passenger.taximachine.obj.json.SolicitarTaxiObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.obj.shared.SolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.passageiro.AutorizacaoActivity;
import br.com.torbevan.passenger.taximachine.passageiro.MainPassageiroActivity;
import br.com.torbevan.passenger.taximachine.passageiro.MensagensActivity;
import br.com.torbevan.passenger.taximachine.servico.LoginPassageiroService;
import br.com.torbevan.passenger.taximachine.servico.SolicitarTaxiService;
import br.com.torbevan.passenger.taximachine.util.ManagerUtil;
import br.com.torbevan.passenger.taximachine.util.RefreshDataUtil;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Cada tipo de push (GCMConstants) entregue pelo Firebase ao TxmFirebaseMessagingService, com os dados da corrida
 * na réplica do servidor: notificações e o que chega às telas.
 */
public class TxmFirebaseMessagingServiceTest extends AppRobolectric {

    @Test
    public void notificacoesDoPush() throws Exception {
        String corrida = passageiraComCorrida(this);
        ShadowNotificationManager notificacoes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // Push vencido: descartado
        estado().taxistaChegou(corrida);
        receberPush("pid", "211", "sid", corrida, "st", estado().getCorrida(corrida).status,
                "message", "Seu táxi chegou", "expiration", "2020-01-01 10:00:00");
        assertEquals(0, notificacoes.size());

        // Mudança de status com aviso: a notificação abre a tela principal
        receberPush("pid", "211", "sid", corrida, "st", estado().getCorrida(corrida).status, "message", "Seu táxi chegou");
        assertEquals(MainPassageiroActivity.class.getName(), tocar(notificacoes.getAllNotifications().get(0), "Seu táxi chegou"));

        // Cadastro aguardando autorização: abre a AutorizacaoActivity
        receberPush("pid", "29", "message", "Seu cadastro aguarda a autorização da empresa");
        assertEquals(AutorizacaoActivity.class.getName(),
                tocar(notificacoes.getAllNotifications().get(0), "Seu cadastro aguarda a autorização da empresa"));

        // Mensagem do taxista sem tela de chat aberta: notificação que abre as conversas (a conversa da corrida é a
        // primeira da réplica)
        int sq = estado().enviarMensagemTaxista(corrida, "Estou em frente ao prédio").id;
        receberPush("pid", "212", "sid", corrida, "cid", "1", "sq", String.valueOf(sq), "nl", "1",
                "message", "Estou em frente ao prédio");
        esperar("a notificação da mensagem", () -> notificacoes.size() == 2);
        assertEquals(MensagensActivity.class.getName(), tocar(notificacoes.getNotification(2), "Estou em frente ao prédio"));
    }

    @Test
    public void pingDaCorridaAtualizaACorrida() {
        estado().setAceiteAutomatico(false);
        String corrida = passageiraComCorrida(this);
        assertTrue(StatusSolicitacaoEnum.isAguardandoAceite(SolicitacaoSetupObj.carregar(app)));

        // O taxista aceita; o servidor avisa por um push silencioso e o app consulta a corrida
        estado().aceitarCorrida(corrida);
        int pedidos = servidor.getPedidos().size();
        receberPush("pid", "213", "sid", corrida, "st", estado().getCorrida(corrida).status);
        esperar("a corrida aceita no aparelho", () -> StatusSolicitacaoEnum.isAceito(SolicitacaoSetupObj.carregar(app)));
        assertEquals("GET /api/solicitacao20", servidor.getPedidos().get(pedidos));
        assertEquals(estado().getCorrida(corrida).taxista_id, SolicitacaoSetupObj.carregar(app).getTaxistaID());
    }

    /** O Firebase entrega um push com estes dados (chave, valor, ...). */
    static void receberPush(String... dados) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < dados.length; i += 2) {
            data.put(dados[i], dados[i + 1]);
        }
        Robolectric.buildService(TxmFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("servidor@fcm.googleapis.com").setData(data).build());
    }

    /** Confere o texto da notificação, toca nela e devolve a tela aberta. */
    private String tocar(Notification notificacao, String texto) throws Exception {
        assertEquals(texto, notificacao.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notificacao.contentIntent.send();
        Intent aberta = proximaTela();
        return aberta.getComponent().getClassName();
    }

    /**
     * A passageira de demonstração entra (configuração e login, como a SplashActivity e a LoginActivity) e chama um
     * táxi na Rua XV de Novembro, 700, guardando a corrida como a ChamarTaxiActivity. Devolve o id da corrida.
     */
    static String passageiraComCorrida(AppRobolectric t) {
        Context ctx = t.app;
        Object[] resposta = new Object[1];
        RefreshDataUtil.refreshConfigData(ctx, false, (erro, ok) -> resposta[0] = ok);
        t.esperar("a configuração da bandeira", () -> Boolean.TRUE.equals(resposta[0]));

        LoginObj login = new LoginObj();
        login.setLogin("maria@exemplo.com.br");
        login.setSenha("123456");
        login.setUser_id(FcmConfigObj.carregar(ctx).getToken());
        login.setVersao(ManagerUtil.getAppVersion(ctx));
        resposta[0] = null;
        new LoginPassageiroService(ctx, (erro, obj, ok) -> resposta[0] = obj).enviar(login);
        t.esperar("o login", () -> resposta[0] != null);
        ClienteSetupObj cliente = ClienteSetupObj.carregar(ctx);
        cliente.carregarFromLoginObj(ctx, (LoginObj) resposta[0], login.getLogin(), login.getSenha(), null);

        SolicitacaoBaseObj.SolicitacaoObj sol = new SolicitacaoBaseObj().new SolicitacaoObj();
        sol.setCliente_id(cliente.getClienteID());
        sol.setNome_passageiro(cliente.getNome());
        sol.setPassageiros(1);
        sol.setEndereco_partida("Rua XV de Novembro, 700");
        sol.setBairro_partida("Centro");
        sol.setNome_cidade_partida("Curitiba");
        sol.setNome_uf_partida("PR");
        sol.setLat_partida(-25.43130);
        sol.setLng_partida(-49.26960);
        sol.setTipo_pagamento("D");
        sol.setPercDesconto(0f);
        SolicitarTaxiObj pedido = new SolicitarTaxiObj();
        pedido.setUser_id(FcmConfigObj.carregar(ctx).getToken());
        pedido.setVersao(ManagerUtil.getAppVersion(ctx));
        pedido.setSolicitacao(sol);
        resposta[0] = null;
        new SolicitarTaxiService(ctx, (erro, obj) -> resposta[0] = obj).enviar(pedido);
        t.esperar("a corrida", () -> resposta[0] != null);

        SolicitacaoSetupObj solObj = SolicitacaoSetupObj.carregar(ctx);
        solObj.setSolicitacao(((SolicitarTaxiObj) resposta[0]).getResponse());
        solObj.setClienteID(cliente.getClienteID());
        solObj.setTimestampSolicitacao(System.currentTimeMillis());
        solObj.salvar(ctx);
        return solObj.getSolicitacaoID();
    }
}
