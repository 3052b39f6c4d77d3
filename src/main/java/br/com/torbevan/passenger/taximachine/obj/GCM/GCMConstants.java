package br.com.torbevan.passenger.taximachine.obj.GCM;

/**
 * Tipos de push (chave "pid" dos dados do push)
 */
public class GCMConstants {

    // Cadastro do passageiro aguardando autorização: a notificação abre a AutorizacaoActivity
    public static final String PUSH_CLIENTE_AGUARDANDO_AUTORIZACAO = "29";

    // Mudança de status da corrida com aviso ao passageiro: a notificação abre a tela principal
    public static final String PUSH_STATUS_SOLICITACAO = "211";

    // Mensagem nova do taxista no chat da corrida (cid, sq e nl)
    public static final String PUSH_MENSAGEM_NOVA = "212";

    // Ping silencioso do servidor: a corrida ativa mudou e deve ser consultada agora
    public static final String PUSH_FCM_PING = "213";

    public static boolean isMensagemNova(PushPayloadObj push) {
        return PUSH_MENSAGEM_NOVA.equals(push.getPushType());
    }

    public static boolean isFcmPing(PushPayloadObj push) {
        return PUSH_FCM_PING.equals(push.getPushType());
    }
}
