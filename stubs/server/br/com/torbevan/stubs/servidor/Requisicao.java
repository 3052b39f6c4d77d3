/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Pedido HTTP recebido: parâmetros da consulta (GET) e do formulário (POST), corpo (JSON do servidor de SMS)
 * e cabeçalhos, com a leitura dos parâmetros como o app os envia (String.valueOf de cada valor).
 */
package br.com.torbevan.stubs.servidor;

import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

class Requisicao {

    final String metodo;
    final String caminho;
    final Map<String, String> parametros;
    final String corpo;
    private final Map<String, String> cabecalhos;

    Requisicao(String metodo, String caminho, Map<String, String> parametros, String corpo, Map<String, String> cabecalhos) {
        this.metodo = metodo;
        this.caminho = caminho;
        this.parametros = parametros;
        this.corpo = corpo;
        this.cabecalhos = cabecalhos;
    }

    /** Pares chave=valor de uma consulta ou de um formulário (application/x-www-form-urlencoded). */
    static Map<String, String> lerParametros(String texto, Map<String, String> params) {
        if (texto == null) return params;
        for (String par : texto.split("&")) {
            if (par.isEmpty()) continue;
            int igual = par.indexOf('=');
            String chave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            try {
                params.put(URLDecoder.decode(chave, "UTF-8"), URLDecoder.decode(valor, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                params.put(chave, valor);
            }
        }
        return params;
    }

    String cabecalho(String nome) {
        return cabecalhos.get(nome.toLowerCase());
    }

    /** Valor do parâmetro; null se ausente ou vazio. */
    String texto(String nome) {
        String valor = parametros.get(nome);
        return valor == null || valor.trim().isEmpty() ? null : valor.trim();
    }

    String obrigatorio(String nome) {
        String valor = texto(nome);
        if (valor == null) throw Recusa.validacao(nome, "Campo obrigatório.");
        return valor;
    }

    Double decimal(String nome) {
        String valor = texto(nome);
        try {
            return valor == null ? null : Double.valueOf(valor.replace(',', '.'));
        } catch (NumberFormatException e) {
            throw Recusa.validacao(nome, "Valor inválido.");
        }
    }

    Integer inteiro(String nome) {
        Double valor = decimal(nome);
        return valor == null ? null : (int) Math.round(valor);
    }

    boolean booleano(String nome) {
        String valor = texto(nome);
        return "true".equalsIgnoreCase(valor) || "1".equals(valor);
    }

    /** Parâmetro com um JSON dentro (ex.: "cliente", "solicitacao", "endereco"). */
    <T> T json(String nome, Class<T> classe) {
        try {
            T objeto = Json.GSON.fromJson(obrigatorio(nome), classe);
            if (objeto == null) throw Recusa.validacao(nome, "Campo obrigatório.");
            return objeto;
        } catch (JsonParseException e) {
            throw Recusa.validacao(nome, "JSON inválido.");
        }
    }

    /** Corpo JSON do pedido (servidor de SMS). */
    <T> T corpoJson(Class<T> classe) {
        try {
            T objeto = Json.GSON.fromJson(corpo, classe);
            if (objeto == null) throw new Recusa("Pedido vazio.");
            return objeto;
        } catch (JsonParseException e) {
            throw new Recusa("JSON inválido.");
        }
    }
}
