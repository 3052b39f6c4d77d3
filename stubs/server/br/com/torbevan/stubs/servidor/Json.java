/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Montagem das respostas JSON: objetos por pares chave/valor (valores null ficam de fora) e listas.
 */
package br.com.torbevan.stubs.servidor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.function.Function;

final class Json {

    static final Gson GSON = new Gson();

    private Json() {
    }

    /** Objeto com os pares chave, valor, chave, valor... */
    static JsonObject objeto(Object... chavesValores) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < chavesValores.length; i += 2) {
            Object valor = chavesValores[i + 1];
            if (valor != null) o.add((String) chavesValores[i], valor instanceof JsonElement ? (JsonElement) valor : GSON.toJsonTree(valor));
        }
        return o;
    }

    /** Lista com cada item convertido. */
    static <T> JsonArray lista(Collection<T> itens, Function<T, ? extends JsonElement> conversao) {
        JsonArray a = new JsonArray();
        for (T item : itens) a.add(conversao.apply(item));
        return a;
    }
}
