package br.com.torbevan.passenger.taximachine.util;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Registro de erros do app: grava no log e guarda os valores informados (usuário, chaves)
 * para acompanhar o próximo erro. O serviço de relatório de falhas não faz parte deste projeto.
 */
public class CrashUtil {
    private static final String TAG = "CrashUtil";

    // Chaves e valores informados até agora
    private static final Map<String, Object> valores = new HashMap<>();

    public static void initCrashlytics(Context context) {
        // The context is unused; this only forgets the values set earlier.
        valores.clear();
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable t) {
        // The current values are the log message, so every logged exception shows them.
        Log.e(TAG, String.valueOf(valores), t);
    }

    public static void setUserId(String userId) {
        setValor("userId", userId);
    }

    public static void setString(String key, String value) {
        setValor(key, value);
    }

    public static void setDouble(String key, Double value) {
        setValor(key, value);
    }

    public static void setBool(String key, Boolean value) {
        setValor(key, value);
    }

    private static void setValor(String key, Object value) {
        // The same key overwrites its value; null is stored as is.
        valores.put(key, value);
    }
}
