package br.com.torbevan.passenger.taximachine.util;

/**
 * Indica se alguma tela do app está em primeiro plano (marcado no onResume, desmarcado no onPause)
 */
public class CheckApp {

    /**
     * Process-wide, false until the first setRunning(true).
     */
    private static boolean running = false;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean running) {
        CheckApp.running = running;
    }
}
