package br.com.torbevan.passenger.taximachine.servico.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreCommRestTest {

    /** Guarda o que o CoreCommRest entrega ao seu ICallback3. */
    static class Retorno implements ICallback3 {
        boolean terminou;
        int status;
        String resposta;
        String falha;

        public void httpStart() { }
        public void httpFinish() { terminou = true; }
        public void httpSuccess(int status, String resposta) { this.status = status; this.resposta = resposta; }
        public void httpFailure(int i, String string, String mensagemErro) { falha = String.valueOf(mensagemErro); }

        void esperar() throws InterruptedException {
            for (int i = 0; i < 500 && !terminou; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("sem resposta do CoreCommRest", terminou);
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void enviaJsonEDevolveAResposta() throws Exception {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] recebido = new String[2];
        servidor.createContext("/sms/verification/send", troca -> {
            recebido[0] = troca.getRequestHeaders().getFirst("Content-Type");
            recebido[1] = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] corpo = ("{\"eco\":" + recebido[1] + "}").getBytes(StandardCharsets.UTF_8);
            troca.sendResponseHeaders(200, corpo.length);
            try (OutputStream os = troca.getResponseBody()) { os.write(corpo); }
        });
        servidor.start();
        try {
            Retorno retorno = new Retorno();
            CoreCommRest rest = new CoreCommRest(ctx, null, retorno, 5);
            rest.doPost("http://127.0.0.1:" + servidor.getAddress().getPort() + "/sms/verification/send",
                    "{\"phone\":\"5531999990000\"}", Collections.singletonMap("App-Key", "k"), 5);
            retorno.esperar();

            assertEquals(200, retorno.status);
            assertEquals("{\"eco\":{\"phone\":\"5531999990000\"}}", retorno.resposta);
            assertTrue(recebido[0].startsWith("application/json"));
        } finally {
            servidor.stop(0);
        }
    }

    @Test
    public void falhaQuandoNinguemEscuta() throws Exception {
        int porta;
        try (ServerSocket livre = new ServerSocket(0)) { porta = livre.getLocalPort(); }
        Retorno retorno = new Retorno();
        new CoreCommRest(ctx, null, retorno, 2).doPost("http://127.0.0.1:" + porta + "/x", "{}", null, 2);
        retorno.esperar();

        assertNotNull(retorno.falha);
        assertEquals(null, retorno.resposta);
    }
}
