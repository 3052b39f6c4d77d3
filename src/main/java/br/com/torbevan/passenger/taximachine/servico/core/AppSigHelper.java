/*
 * Computes the 11-character app hash used by the SMS Retriever API, one for each signing
 * certificate of this package. getAppSignatures reads the package name from the context.
 * getSignatures picks the package-manager call that matches the Android version. hash then digests
 * the name plus each signature, and a certificate whose hash fails is skipped.
 */
package br.com.torbevan.passenger.taximachine.servico.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import br.com.torbevan.passenger.taximachine.util.CrashUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hash do app para a SMS Retriever API: o servidor o coloca no fim do SMS para que o
 * Google Play services entregue a mensagem a este app.
 * Hash = SHA-256 de "<pacote> <assinatura>", 9 primeiros bytes em Base64, 11 caracteres.
 */
public class AppSigHelper {

    private static final String HASH_TYPE = "SHA-256";
    /**
     * Nine bytes of the 32-byte SHA-256 digest encode to exactly 12 Base64 characters with no
     * padding, of which NUM_BASE64_CHAR keeps 11.
     */
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    private final Context ctx;

    public AppSigHelper(Context ctx) {
        this.ctx = ctx;
    }

    // Um hash por certificado de assinatura do app (lista vazia se não houver)
    public ArrayList<String> getAppSignatures() {
        ArrayList<String> appCodes = new ArrayList<>();
        String packageName = ctx.getPackageName();
        // getSignatures never returns null, so a package that cannot be found simply yields an
        // empty list.
        for (Signature signature : getSignatures(packageName)) {
            String hash = hash(packageName, signature.toCharsString());
            if (hash != null) {
                appCodes.add(hash);
            }
        }
        return appCodes;
    }

    @SuppressWarnings("deprecation")
    private Signature[] getSignatures(String packageName) {
        Signature[] signatures = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            // From Android 9 on, signingInfo replaces the deprecated signatures field. signingInfo
            // may be null, which leaves the empty array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo != null) {
                    signatures = info.signingInfo.getApkContentsSigners();
                }
            } else {
                signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            CrashUtil.logException(e);
        }
        return signatures == null ? new Signature[0] : signatures;
    }

    private static String hash(String packageName, String signature) {
        String appInfo = packageName + " " + signature;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));
            byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0, NUM_HASHED_BYTES);

            // NO_WRAP keeps a line break out of the text. For example, the 9 bytes give 12
            // characters, and substring(0, 11) drops the last one, keeping 66 of the 72 bits.
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING | Base64.NO_WRAP);
            return base64Hash.substring(0, NUM_BASE64_CHAR);
        } catch (NoSuchAlgorithmException e) {
            CrashUtil.logException(e);
            return null;
        }
    }
}
