package br.com.torbevan.passenger.taximachine.obj.enumerator;

/**
 * Aplicativo que recebe as mensagens push
 */
public enum AppTypeEnum {
    // App do passageiro
    APP_PASSAGEIRO
}
