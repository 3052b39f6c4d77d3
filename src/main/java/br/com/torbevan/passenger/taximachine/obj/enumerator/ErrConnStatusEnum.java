package br.com.torbevan.passenger.taximachine.obj.enumerator;

/**
 * Resultado da verificação feita quando a resposta de um pedido não chegou
 * (ObterCorridaAtivaClienteService.checkStatusSolicitacao)
 */
public enum ErrConnStatusEnum {
    // O status da corrida no servidor mudou: o pedido foi recebido
    DIFF_STATUS,
    // O status continua o mesmo: o pedido não chegou ao servidor
    SAME_STATUS
}
