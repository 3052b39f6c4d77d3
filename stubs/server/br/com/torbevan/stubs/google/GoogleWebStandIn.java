/*
 * STAND-IN for Google's web services that the app calls (Google itself cannot be reached here, and no run or test
 * may reach it): Geocoding (geocode/json by latlng= and by address=) and Places autocomplete
 * (place/autocomplete/json?input=&location=), answering in pt-BR as the app always asks (language=pt-BR).
 * Plain Java (com.sun.net.httpserver + gson), on the loopback interface only. It answers in Google's JSON shape from
 * a small address table of its own (enderecos-curitiba.json, next to this file): search by text, nearest by
 * coordinates. Paths are matched by their end, so any base address and doubled slashes work
 * (the app builds <base>/maps/api/...).
 * The app takes Google's base address from the company's configuration (ClienteSetupObj.getGeocodeApiUrl, and
 * getAutocompleteApiUrl for autocomplete when set): point it at http://127.0.0.1:18090/ .
 * Run: main() starts it on 127.0.0.1:18090 (or on the port given as the first argument) until the process ends.
 */
package br.com.torbevan.stubs.google;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleWebStandIn {

    public static final int PORTA_PADRAO = 18090;

    static final String ARQUIVO_DADOS = "enderecos-curitiba.json";
    // Where the data file is, from the project root, when it is not on the classpath
    static final String PASTA_DADOS = "stubs/server/br/com/torbevan/stubs/google";

    // Reverse geocoding: farther than this from every address of the table there is no result
    static final double DISTANCIA_MAXIMA_REVERSO_M = 3000;
    static final int MAXIMO_SUGESTOES = 5;

    private static final Set<String> PALAVRAS_VAZIAS = new HashSet<>(Arrays.asList("de", "da", "do", "das", "dos", "e"));
    private static final Set<String> TIPOS_LOGRADOURO = new HashSet<>(Arrays.asList(
            "rua", "avenida", "alameda", "travessa", "praca", "rodovia", "estrada", "largo"));
    private static final Map<String, String> ABREVIACOES = new HashMap<>();

    static {
        ABREVIACOES.put("r", "rua");
        ABREVIACOES.put("av", "avenida");
        ABREVIACOES.put("al", "alameda");
        ABREVIACOES.put("tv", "travessa");
        ABREVIACOES.put("pc", "praca");
        ABREVIACOES.put("pca", "praca");
        ABREVIACOES.put("rod", "rodovia");
        ABREVIACOES.put("est", "estrada");
        ABREVIACOES.put("eng", "engenheiro");
        ABREVIACOES.put("mal", "marechal");
        ABREVIACOES.put("pres", "presidente");
        ABREVIACOES.put("com", "comendador");
        ABREVIACOES.put("brig", "brigadeiro");
        ABREVIACOES.put("pe", "padre");
        ABREVIACOES.put("dr", "doutor");
    }

    /** One address of the table (fields of the data file). */
    static class Endereco {
        String place_id;
        String nome;
        String logradouro;
        String numero;
        String bairro;
        String cidade;
        String uf;
        String estado;
        String cep;
        double lat;
        double lng;

        boolean temNome() {
            return nome != null && !nome.isEmpty();
        }
    }

    private static class Dados {
        List<Endereco> enderecos;
    }

    private final List<Endereco> enderecos;
    private HttpServer server;
    private ExecutorService executor;

    public GoogleWebStandIn() throws IOException {
        try (Reader reader = abrirDados()) {
            this.enderecos = new Gson().fromJson(reader, Dados.class).enderecos;
        }
    }

    private static Reader abrirDados() throws IOException {
        InputStream in = GoogleWebStandIn.class.getResourceAsStream(ARQUIVO_DADOS);
        if (in == null) {
            in = new FileInputStream(new File(new File(System.getProperty("user.dir"), PASTA_DADOS), ARQUIVO_DADOS));
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** Starts answering on 127.0.0.1:port. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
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
        GoogleWebStandIn standIn = new GoogleWebStandIn();
        standIn.start(porta);
        System.out.println("Google web services stand-in on http://127.0.0.1:" + porta + "/");
    }

    // ---------------------------------------------------------------- HTTP

    private void atender(HttpExchange exchange) throws IOException {
        try {
            String caminho = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
            // Neither key= nor language= is ever read. A request without a key still gets answers
            // here, while Google refuses it with REQUEST_DENIED. Names always come in the table's
            // Portuguese, while Google localizes them by language=.
            Map<String, String> params = lerParametros(exchange.getRequestURI().getRawQuery());

            JsonObject resposta;
            if (caminho.endsWith("/geocode/json")) {
                resposta = geocode(params);
            } else if (caminho.endsWith("/place/autocomplete/json")) {
                resposta = autocomplete(params);
            } else {
                responder(exchange, 404, "text/plain; charset=UTF-8", "Not Found: " + caminho);
                return;
            }
            responder(exchange, 200, "application/json; charset=UTF-8", resposta.toString());
        } catch (RuntimeException e) {
            responder(exchange, 500, "text/plain; charset=UTF-8", e.toString());
        }
    }

    private static void responder(HttpExchange exchange, int codigo, String tipo, String corpo) throws IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", tipo);
        exchange.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> lerParametros(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String par : rawQuery.split("&")) {
            if (par.isEmpty()) continue;
            int igual = par.indexOf('=');
            String chave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            try {
                params.put(URLDecoder.decode(chave, "UTF-8"), URLDecoder.decode(valor, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                params.put(chave, valor);
            }
        }
        return params;
    }

    // ---------------------------------------------------------------- services

    /** geocode/json: by latlng= (nearest address) or by address= (best text match); one result. */
    JsonObject geocode(Map<String, String> params) {
        Endereco encontrado;

        if (params.containsKey("latlng")) {
            double[] ponto = lerPonto(params.get("latlng"));
            // Reverse geocoding yields only the single nearest table address, and nothing when
            // that address is more than 3000 m away. Google returns several results for a point,
            // ordered from most to least specific.
            encontrado = maisProximo(ponto[0], ponto[1], DISTANCIA_MAXIMA_REVERSO_M);
        } else if (!vazio(params.get("address"))) {
            // Only latlng= and address= are read. A request carrying just place_id= or components=
            // gets INVALID_REQUEST here, whereas Google geocodes those as well.
            encontrado = buscarPorTexto(params.get("address"));
        } else {
            return status("results", "INVALID_REQUEST", "Invalid request. Missing the 'address', 'components', 'latlng' or 'place_id' parameter.");
        }

        if (encontrado == null) return status("results", "ZERO_RESULTS", null);

        // Each result has only these four fields. Google's results also carry types, and Google's
        // geometry also has location_type and viewport.
        JsonObject resultado = new JsonObject();
        resultado.add("address_components", componentes(encontrado));
        resultado.addProperty("formatted_address", enderecoFormatado(encontrado));
        resultado.add("geometry", geometria(encontrado));
        resultado.addProperty("place_id", encontrado.place_id);

        JsonArray results = new JsonArray();
        results.add(resultado);
        JsonObject resposta = new JsonObject();
        resposta.add("results", results);
        resposta.addProperty("status", "OK");
        return resposta;
    }

    /** place/autocomplete/json: addresses whose words start with every word typed, nearest to location= first. */
    JsonObject autocomplete(Map<String, String> params) {
        String input = params.get("input");
        if (vazio(input)) return status("predictions", "INVALID_REQUEST", null);

        List<String> digitadas = palavras(input, false);
        List<Endereco> encontrados = new ArrayList<>();
        for (Endereco e : enderecos) {
            Set<String> doEndereco = new HashSet<>(palavras(textoCompleto(e), false));
            boolean todas = !digitadas.isEmpty();
            for (String d : digitadas) {
                boolean achou = false;
                for (String p : doEndereco) {
                    if (p.startsWith(d)) {
                        achou = true;
                        break;
                    }
                }
                todas &= achou;
            }
            if (todas) encontrados.add(e);
        }

        // Here location= is required: without it, lerPonto fails on the null text and atender
        // answers 500. In Google's autocomplete, location is optional and only affects which
        // predictions come first.
        double[] ponto = lerPonto(params.get("location"));
        ordenarPorDistancia(encontrados, ponto[0], ponto[1]);

        JsonArray predictions = new JsonArray();
        for (Endereco e : encontrados.subList(0, Math.min(MAXIMO_SUGESTOES, encontrados.size()))) {
            predictions.add(sugestao(e));
        }

        JsonObject resposta = new JsonObject();
        resposta.add("predictions", predictions);
        resposta.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return resposta;
    }

    // ---------------------------------------------------------------- search

    /** Nearest address within maxMetros, or null. */
    Endereco maisProximo(double lat, double lng, double maxMetros) {
        Endereco melhor = null;
        double menor = maxMetros;
        for (Endereco e : enderecos) {
            double d = distanciaMetros(lat, lng, e.lat, e.lng);
            if (d <= menor) {
                menor = d;
                melhor = e;
            }
        }
        return melhor;
    }

    /**
     * Best address for a free text ("Rua X, 123 - Bairro, Cidade - UF, CEP, País"): the one with most words in
     * common, provided a word of its street name, or of its place name (the whole name, or a word other than the
     * district, city, state or country), is among them. The house number and the whole place name count one more each.
     */
    Endereco buscarPorTexto(String texto) {
        Set<String> consulta = new HashSet<>(palavras(texto, true));
        Endereco melhor = null;
        int melhorPontos = 0;
        for (Endereco e : enderecos) {
            Set<String> doNome = new HashSet<>(palavras(e.logradouro, true));
            doNome.removeAll(TIPOS_LOGRADOURO);
            boolean nomeCompleto = false;
            if (e.temNome()) {
                List<String> nome = palavras(e.nome, true);
                nomeCompleto = consulta.containsAll(nome);
                Set<String> significativas = new HashSet<>(nome);
                if (!nomeCompleto) {
                    significativas.removeAll(palavras(e.bairro + " " + e.cidade + " " + e.uf + " " + e.estado + " Brasil", true));
                }
                doNome.addAll(significativas);
            }
            doNome.retainAll(consulta);
            if (doNome.isEmpty()) continue;

            Set<String> doEndereco = new HashSet<>(palavras(textoCompleto(e), true));
            doEndereco.retainAll(consulta);
            int pontos = doEndereco.size() + (consulta.contains(e.numero) ? 1 : 0) + (nomeCompleto ? 1 : 0);
            if (pontos > melhorPontos) {
                melhorPontos = pontos;
                melhor = e;
            }
        }
        return melhor;
    }

    private void ordenarPorDistancia(List<Endereco> lista, final double lat, final double lng) {
        lista.sort(Comparator.comparingDouble(e -> distanciaMetros(lat, lng, e.lat, e.lng)));
    }

    static double distanciaMetros(double lat1, double lng1, double lat2, double lng2) {
        double raioTerra = 6371008.8;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * raioTerra * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Lower case words without accents; with expandir, abbreviations become words and "de/da/do..." are dropped. */
    static List<String> palavras(String texto, boolean expandir) {
        List<String> lista = new ArrayList<>();
        for (String p : semAcento(texto).toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (p.isEmpty()) continue;
            if (expandir) {
                if (PALAVRAS_VAZIAS.contains(p)) continue;
                if (ABREVIACOES.containsKey(p)) p = ABREVIACOES.get(p);
            }
            lista.add(p);
        }
        return lista;
    }

    /** Removes accents. */
    static String semAcento(String texto) {
        StringBuilder sb = new StringBuilder(texto.length());
        for (char c : texto.toCharArray()) {
            String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            sb.append(base.charAt(0));
        }
        return sb.toString();
    }

    private static double[] lerPonto(String texto) {
        String[] partes = texto.split(",");
        return new double[]{Double.parseDouble(partes[0].trim()), Double.parseDouble(partes[1].trim())};
    }

    private static boolean vazio(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---------------------------------------------------------------- Google's JSON shape

    private static String textoCompleto(Endereco e) {
        return (e.temNome() ? e.nome + " " : "") + enderecoFormatado(e);
    }

    // "Rua X, 123 - Bairro, Cidade - UF, 80000-000, Brasil"
    static String enderecoFormatado(Endereco e) {
        return e.logradouro + ", " + e.numero + " - " + e.bairro + ", " + e.cidade + " - " + e.uf + ", " + e.cep + ", Brasil";
    }

    private static String logradouroAbreviado(String logradouro) {
        return logradouro.replaceFirst("^Rua ", "R. ").replaceFirst("^Avenida ", "Av. ")
                .replaceFirst("^Alameda ", "Al. ").replaceFirst("^Praça ", "Pç. ");
    }

    private static JsonArray componentes(Endereco e) {
        JsonArray lista = new JsonArray();
        if (e.temNome()) lista.add(componente(e.nome, e.nome, "establishment", "point_of_interest"));
        lista.add(componente(e.numero, e.numero, "street_number"));
        lista.add(componente(e.logradouro, logradouroAbreviado(e.logradouro), "route"));
        lista.add(componente(e.bairro, e.bairro, "political", "sublocality", "sublocality_level_1"));
        lista.add(componente(e.cidade, e.cidade, "administrative_area_level_2", "political"));
        lista.add(componente(e.estado, e.uf, "administrative_area_level_1", "political"));
        lista.add(componente("Brasil", "BR", "country", "political"));
        lista.add(componente(e.cep, e.cep, "postal_code"));
        return lista;
    }

    private static JsonObject componente(String longo, String curto, String... tipos) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longo);
        c.addProperty("short_name", curto);
        JsonArray types = new JsonArray();
        for (String t : tipos) types.add(t);
        c.add("types", types);
        return c;
    }

    private static JsonObject geometria(Endereco e) {
        JsonObject geometry = new JsonObject();
        geometry.add("location", ponto(e.lat, e.lng));
        return geometry;
    }

    private static JsonObject ponto(double lat, double lng) {
        JsonObject p = new JsonObject();
        p.addProperty("lat", Math.round(lat * 1e7) / 1e7);
        p.addProperty("lng", Math.round(lng * 1e7) / 1e7);
        return p;
    }

    private static JsonArray tipos(Endereco e) {
        JsonArray types = new JsonArray();
        if (e.temNome()) {
            types.add("establishment");
            types.add("point_of_interest");
        } else {
            types.add("street_address");
        }
        return types;
    }

    private static JsonObject sugestao(Endereco e) {
        String principal = e.temNome() ? e.nome : e.logradouro + ", " + e.numero;
        String secundario = e.temNome()
                ? e.logradouro + ", " + e.numero + " - " + e.bairro + ", " + e.cidade + " - " + e.uf + ", Brasil"
                : e.bairro + ", " + e.cidade + " - " + e.uf + ", Brasil";
        String descricao = principal + " - " + secundario;

        JsonObject formatacao = new JsonObject();
        // Predictions here have no place_id, terms or matched_substrings, and
        // structured_formatting holds main_text only. Google sends all of these, including
        // secondary_text inside structured_formatting.
        formatacao.addProperty("main_text", principal);

        JsonObject p = new JsonObject();
        p.addProperty("description", descricao);
        p.add("structured_formatting", formatacao);
        JsonArray types = tipos(e);
        if (!e.temNome()) types.add("geocode");
        p.add("types", types);
        return p;
    }

    // Answer without results; lista is the (empty) list the service answers with
    private static JsonObject status(String lista, String status, String mensagem) {
        JsonObject resposta = new JsonObject();
        if (mensagem != null) resposta.addProperty("error_message", mensagem);
        resposta.add(lista, new JsonArray());
        resposta.addProperty("status", status);
        return resposta;
    }
}
