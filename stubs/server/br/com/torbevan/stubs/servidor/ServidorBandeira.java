/*
 * REPLICA do servidor da bandeira (a empresa de táxi) que o app chama: o servidor real não está ao alcance, e
 * nenhum teste ou início do app pode chegar a ele. Escrita a partir das chamadas do app (servico/*.java e
 * servico/mensageria/*.java), para os testes e o início do app; só no loopback (127.0.0.1).
 * Java puro (com.sun.net.httpserver + gson), estado em memória a partir de dados.json (ao lado deste arquivo).
 *  - API em /api/<caminho> (settings.xml: url_servidor): GET com os parâmetros na consulta, POST com os campos
 *    do formulário; exige o cabeçalho App-Key; responde {success, errors, validationErrors, response}.
 *  - Servidor de SMS em /sms/verification/send e /verify (url_servidor_sms): corpo e resposta JSON {success, msg, data}.
 *  - Páginas: /api/termos (TermosActivity) e /sobre (url_sobre da configuração, SobrePassageiroActivity), com App-Key.
 * Uso: new ServidorBandeira().start(porta) ... stop(); getEstado() dá o estado e os ganchos dos testes; reter()
 * segura um pedido até o teste soltá-lo (uma rede lenta).
 * main() inicia em 127.0.0.1:18089 (ou na porta do primeiro argumento) até o processo terminar.
 */
package br.com.torbevan.stubs.servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class ServidorBandeira {

    public static final int PORTA_PADRAO = 18089;

    static final String APP_KEY = "App-Key";
    static final String JSON = "application/json; charset=UTF-8";
    static final String HTML = "text/html; charset=UTF-8";

    /** Serviço da API: devolve o conteúdo de "response" (null: só o sucesso) ou lança Recusa. */
    interface Servico {
        JsonElement atender(Requisicao req);
    }

    /** Resposta HTTP pronta. */
    static class Resultado {
        final int codigo;
        final String tipo;
        final String corpo;

        Resultado(int codigo, String tipo, String corpo) {
            this.codigo = codigo;
            this.tipo = tipo;
            this.corpo = corpo;
        }
    }

    private static class Rota {
        final boolean exigeAppKey;
        final Function<Requisicao, Resultado> atendimento;

        Rota(boolean exigeAppKey, Function<Requisicao, Resultado> atendimento) {
            this.exigeAppKey = exigeAppKey;
            this.atendimento = atendimento;
        }
    }

    private final Estado estado;
    // "GET /api/uf" -> rota
    private final Map<String, Rota> rotas = new HashMap<>();
    private final List<String> pedidos = new ArrayList<>();
    // "POST /api/passageiro/login" -> trava que o teste abre para o pedido ser atendido
    private final Map<String, CountDownLatch> retidos = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public ServidorBandeira() throws IOException {
        estado = new Estado();
        new ServicosPassageiro(estado).registrar(this);
        new ServicosCorrida(estado).registrar(this);
        new ServicosAvaliacao(estado).registrar(this);
        new Paginas(estado).registrar(this);
    }

    /** Estado do servidor, com os ganchos dos testes. */
    public Estado getEstado() {
        return estado;
    }

    /** Pedidos recebidos, na ordem: "POST /api/passageiro/login". */
    public List<String> getPedidos() {
        synchronized (pedidos) {
            return new ArrayList<>(pedidos);
        }
    }

    /** Teste: o pedido ("POST /api/passageiro/login") só é atendido depois que a trava abrir. */
    public void reter(String pedido, CountDownLatch trava) {
        retidos.put(pedido, trava);
    }

    /** Começa a atender em 127.0.0.1:porta. */
    public synchronized void start(int porta) throws IOException {
        estado.setPorta(porta);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::atender);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : PORTA_PADRAO;
        new ServidorBandeira().start(porta);
        System.out.println("Réplica do servidor da bandeira em http://127.0.0.1:" + porta + "/api/");
    }

    // ---------------------------------------------------------------- registro das rotas

    /** Serviço da API em /api/caminho, com App-Key e a resposta {success, errors, validationErrors, response}. */
    void api(String metodo, String caminho, Servico servico) {
        apiCompleta(metodo, caminho, req -> Json.objeto("response", servico.atender(req)));
    }

    /** Serviço da API que responde campos no topo além de "response" (o serviço devolve o objeto sem success e erros). */
    void apiCompleta(String metodo, String caminho, Function<Requisicao, JsonObject> servico) {
        rotas.put(metodo + " /api/" + caminho, new Rota(true, req -> {
            JsonObject resposta;
            try {
                JsonObject campos = servico.apply(req);
                resposta = Json.objeto("success", true, "errors", new JsonArray(), "validationErrors", new JsonArray());
                for (Map.Entry<String, JsonElement> campo : campos.entrySet()) resposta.add(campo.getKey(), campo.getValue());
            } catch (Recusa r) {
                resposta = recusa(r);
            }
            return new Resultado(200, JSON, resposta.toString());
        }));
    }

    /** Serviço do servidor de SMS: corpo JSON; responde {success, msg, data} (data: o que o serviço devolve). */
    void sms(String caminho, Function<Requisicao, String> servico) {
        rotas.put("POST " + caminho, new Rota(false, req -> {
            JsonObject resposta = new JsonObject();
            try {
                String data = servico.apply(req);
                resposta.addProperty("success", true);
                resposta.addProperty("msg", "");
                if (data != null) resposta.addProperty("data", data);
            } catch (Recusa r) {
                resposta.addProperty("success", false);
                resposta.addProperty("msg", r.getMessage());
            }
            return new Resultado(200, JSON, resposta.toString());
        }));
    }

    /** Página HTML (GET, com o cabeçalho App-Key). */
    void pagina(String caminho, Function<Requisicao, String> pagina) {
        rotas.put("GET " + caminho, new Rota(true, req -> new Resultado(200, HTML, pagina.apply(req))));
    }

    /** Resposta de recusa: errors, ou o erro de validação do campo. */
    static JsonObject recusa(Recusa r) {
        JsonArray errors = new JsonArray();
        JsonArray validationErrors = new JsonArray();
        if (r.campo == null) {
            errors.add(r.getMessage());
        } else {
            validationErrors.add(Json.objeto("field", r.campo, "message", r.getMessage()));
        }
        return Json.objeto("success", false, "errors", errors, "validationErrors", validationErrors);
    }

    // ---------------------------------------------------------------- HTTP

    private void atender(HttpExchange exchange) throws IOException {
        try {
            String metodo = exchange.getRequestMethod().toUpperCase();
            String caminho = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String corpo = lerCorpo(exchange.getRequestBody());

            Map<String, String> cabecalhos = new HashMap<>();
            for (Map.Entry<String, List<String>> c : exchange.getRequestHeaders().entrySet()) {
                cabecalhos.put(c.getKey().toLowerCase(), c.getValue().get(0));
            }
            Map<String, String> params = Requisicao.lerParametros(exchange.getRequestURI().getRawQuery(), new HashMap<>());
            String tipo = cabecalhos.get("content-type");
            if (tipo != null && tipo.startsWith("application/x-www-form-urlencoded")) Requisicao.lerParametros(corpo, params);
            Requisicao req = new Requisicao(metodo, caminho, params, corpo, cabecalhos);

            synchronized (pedidos) {
                pedidos.add(metodo + " " + caminho);
            }
            CountDownLatch trava = retidos.get(metodo + " " + caminho);
            if (trava != null) trava.await();

            Rota rota = rotas.get(metodo + " " + caminho);
            Resultado resultado;
            if (rota == null) {
                boolean outroMetodo = rotas.containsKey("GET " + caminho) || rotas.containsKey("POST " + caminho);
                resultado = outroMetodo ? new Resultado(405, "text/plain; charset=UTF-8", "Method Not Allowed")
                        : new Resultado(404, "text/plain; charset=UTF-8", "Not Found: " + caminho);
            } else if (rota.exigeAppKey && !estado.dados.app_key.equals(req.cabecalho(APP_KEY))) {
                resultado = new Resultado(401, JSON, recusa(new Recusa("Chave do app inválida.")).toString());
            } else {
                synchronized (estado) {
                    resultado = rota.atendimento.apply(req);
                }
            }
            responder(exchange, resultado);
        } catch (RuntimeException | InterruptedException e) {
            e.printStackTrace();
            responder(exchange, new Resultado(500, "text/plain; charset=UTF-8", e.toString()));
        }
    }

    private static String lerCorpo(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void responder(HttpExchange exchange, Resultado resultado) throws IOException {
        byte[] bytes = resultado.corpo.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", resultado.tipo);
        exchange.sendResponseHeaders(resultado.codigo, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
