package br.com.torbevan.passenger.taximachine.servico.core;

/**
 * Tipo comum dos callbacks entregues aos serviços (ICallback e ICallback2)
 */
public interface BaseCallback {
}
