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

    /** Records what CoreCommRest hands to its ICallback3. */
    static class Recorder implements ICallback3 {
        boolean finished;
        int status;
        String result;
        String failure;

        public void httpStart() { }
        public void httpFinish() { finished = true; }
        public void httpSuccess(int status, String result) { this.status = status; this.result = result; }
        public void httpFailure(int i, String string, String errorMessage) { failure = String.valueOf(errorMessage); }

        void await() throws InterruptedException {
            for (int i = 0; i < 500 && !finished; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer from CoreCommRest", finished);
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void postsJsonAndCallsBackWithTheAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] received = new String[2];
        server.createContext("/sms/verification/send", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = ("{\"echo\":" + received[1] + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
        });
        server.start();
        try {
            Recorder recorder = new Recorder();
            CoreCommRest rest = new CoreCommRest(ctx, null, recorder, 5);
            rest.doPost("http://127.0.0.1:" + server.getAddress().getPort() + "/sms/verification/send",
                    "{\"phone\":\"5531999990000\"}", Collections.singletonMap("App-Key", "k"), 5);
            recorder.await();

            assertEquals(200, recorder.status);
            assertEquals("{\"echo\":{\"phone\":\"5531999990000\"}}", recorder.result);
            assertTrue(received[0].startsWith("application/json"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void callsBackFailureWhenNothingListens() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Recorder recorder = new Recorder();
        new CoreCommRest(ctx, null, recorder, 2).doPost("http://127.0.0.1:" + port + "/x", "{}", null, 2);
        recorder.await();

        assertNotNull(recorder.failure);
        assertEquals(null, recorder.result);
    }
}
