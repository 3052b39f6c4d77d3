/*
 * Keeps one random UUID for each installation. The first id call creates the INSTALLATION file
 * under the app's files directory if it is absent, reads it back, and caches the text in a static
 * field for the rest of the process. The method is synchronized, so concurrent first calls cannot
 * both generate and write a value.
 */
package br.com.torbevan.passenger.taximachine.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Identificador do aparelho: gerado na primeira execução e guardado num arquivo do app
 * (muda só se o app for reinstalado ou os dados apagados)
 */
public class InstallationUUID {

    private static final String ARQUIVO = "INSTALLATION";
    /**
     * Cached value. It stays null until an id call succeeds, so a failed call is retried on the
     * next call.
     */
    private static String id = null;

    public static synchronized String id(Context context) {
        if (id == null) {
            File arquivo = new File(context.getFilesDir(), ARQUIVO);
            try {
                if (!arquivo.exists()) {
                    gravar(arquivo);
                }
                // The value is always read from the file, even right after writing, so the result
                // is whatever the file holds.
                id = ler(arquivo);
            } catch (IOException e) {
                // I/O failures surface as unchecked exceptions, and id stays null.
                throw new RuntimeException(e);
            }
        }
        return id;
    }

    private static String ler(File arquivo) throws IOException {
        byte[] bytes = new byte[(int) arquivo.length()];
        try (FileInputStream in = new FileInputStream(arquivo)) {
            int lidos = 0;
            // A single read may return fewer bytes than asked, so the loop continues until the
            // buffer is full or read returns -1 at end of stream.
            while (lidos < bytes.length) {
                int n = in.read(bytes, lidos, bytes.length - lidos);
                if (n < 0) {
                    break;
                }
                lidos += n;
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void gravar(File arquivo) throws IOException {
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
