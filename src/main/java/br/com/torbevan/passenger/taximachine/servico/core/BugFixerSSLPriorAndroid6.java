package br.com.torbevan.passenger.taximachine.servico.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import br.com.torbevan.passenger.taximachine.util.CrashUtil;

import com.google.android.gms.security.ProviderInstaller;

/**
 * Antes do Android 6 o provedor de segurança do sistema não tem os protocolos TLS atuais:
 * instala o provedor atualizado do Google Play services. Na primeira instalação no aparelho
 * o app precisa reiniciar para que as conexões passem a usá-lo.
 */
public class BugFixerSSLPriorAndroid6 {

    private static final String PREF_PROVIDER_INSTALADO = "BugFixerSSL_provider_instalado";

    /**
     * Static: set once per process and lost when the app restarts.
     */
    private static boolean needRestart = false;

    // false: não foi possível instalar o provedor
    public static boolean doFix(Context context) {
        // Android 6 and later need nothing and always report success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }

        try {
            // Throws when Google Play services is missing or needs repair; any exception means the
            // provider was not installed.
            ProviderInstaller.installIfNeeded(context);
        } catch (Exception e) {
            CrashUtil.logException(e);
            return false;
        }

        SharedPreferences sp = context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        // The flag persists across restarts, so only the first successful install on this device
        // asks for a restart.
        if (!sp.getBoolean(PREF_PROVIDER_INSTALADO, false)) {
            // commit() writes synchronously, so the flag is on disk before the app is restarted.
            sp.edit().putBoolean(PREF_PROVIDER_INSTALADO, true).commit();
            needRestart = true;
        }
        return true;
    }

    public static boolean getNeedRestart() {
        return needRestart;
    }
}
