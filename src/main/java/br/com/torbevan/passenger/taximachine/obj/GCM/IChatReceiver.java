package br.com.torbevan.passenger.taximachine.obj.GCM;

/**
 * Tela que trata as mensagens novas do chat: o MessageController entrega o PushPayloadObj
 * da mensagem em notificationCallback. Sem nenhuma delas aberta, a mensagem vira uma notificação
 */
public interface IChatReceiver extends IMessageReceiver {
}
