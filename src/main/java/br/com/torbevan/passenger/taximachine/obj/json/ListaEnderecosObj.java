/*
 * Keeps the logged-in passenger's saved addresses as a JSON array in the SHARED_PREFS preferences,
 * under one key per client id. It caches the last loaded list in static fields, so repeat reads
 * skip parsing. getStaticResponse reloads only when the cache is empty or the client has changed.
 * setStaticResponse writes to preferences first and then replaces the cache. Each EnderecoJson can
 * be filled from an EnderecoObj or by splitting a Google Places formatted address, and it builds
 * display strings from its own fields or from its nested Cidade and UF.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.telas.EnderecoObj;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endereços gravados (favoritos) do passageiro logado, guardados no aparelho
 */
public class ListaEnderecosObj {

    /**
     * The key is this prefix plus the client id, so client 42 stores under
     * ListaEnderecosObj_enderecos_42, and a null id concatenates as "null".
     */
    private static final String SP_PREFIX = "ListaEnderecosObj_enderecos_";

    // "Cidade - UF" e CEP num endereço formatado pelo Google
    private static final Pattern CIDADE_UF = Pattern.compile("(.+) - ([A-Z]{2})");
    /**
     * In CIDADE_UF the greedy city group takes everything before the last " - XX", so "Vila -
     * Centro - SP" gives city "Vila - Centro"; lower-case states do not match. CEP accepts
     * 13000-000 and 13000000.
     */
    private static final Pattern CEP = Pattern.compile("\\d{5}-?\\d{3}");

    /**
     * Process-wide cache for one client at a time, paired with the id it was loaded for; the two
     * static methods always update both together.
     */
    private static EnderecoJson[] staticResponse;
    private static String staticClienteID;

    // Lista do passageiro logado (cada passageiro tem a sua)
    public static EnderecoJson[] getStaticResponse(Context ctx) {
        String clienteID = ClienteSetupObj.carregar(ctx).getClienteID();
        // String.valueOf turns a null id into "null", so the comparison cannot throw and a null id
        // is cached like any other.
        if (staticResponse == null || !String.valueOf(clienteID).equals(staticClienteID)) {
            SharedPreferences prefs = ctx.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
            String json = prefs.getString(SP_PREFIX + clienteID, "");

            // A missing key yields the empty default and thus an empty array, so this branch does
            // not return null.
            staticResponse = Util.ehVazio(json) ? new EnderecoJson[0] : new Gson().fromJson(json, EnderecoJson[].class);
            staticClienteID = String.valueOf(clienteID);
        }
        // Returns the cached array itself, so edits to its elements reach later callers without
        // being saved.
        return staticResponse;
    }

    public static void setStaticResponse(Context ctx, EnderecoJson[] enderecos) {
        String clienteID = ClienteSetupObj.carregar(ctx).getClienteID();
        SharedPreferences.Editor editor = ctx.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).edit();
        editor.putString(SP_PREFIX + clienteID, new Gson().toJson(enderecos));
        // commit writes synchronously, so the list is stored before the cache is replaced.
        editor.commit();

        // Keeps the caller's array, not a copy, so later changes to it appear through
        // getStaticResponse without a new save.
        staticResponse = enderecos;
        staticClienteID = String.valueOf(clienteID);
    }

    public static class EnderecoJson implements Serializable {

        private static final long serialVersionUID = -5329806512281744527L;
        private String id;
        private String apelido;
        // Logradouro e número ("Rua, 123")
        private String endereco;
        private String bairro;
        private String cep;
        private String complemento;
        private String pais;
        private Double lat;
        private Double lng;
        // Cidade e UF por nome, ou a cidade do servidor (getCidade)
        private String nome_cidade;
        private String nome_uf;
        /**
         * Set by normalizarEnderecoPlaces or loaded from JSON; used for display only when
         * nome_cidade is empty.
         */
        private Cidade cidade;

        public EnderecoJson() {
            super();
        }

        public EnderecoJson(String endereco, String bairro, String nome_cidade, String nome_uf, String apelido, Double lat, Double lng) {
            super();
            this.endereco = endereco;
            this.bairro = bairro;
            this.nome_cidade = nome_cidade;
            this.nome_uf = nome_uf;
            this.apelido = apelido;
            this.lat = lat;
            this.lng = lng;
        }

        public String getId() {
            return id;
        }

        public String getApelido() {
            return apelido;
        }

        public void setApelido(String apelido) {
            this.apelido = apelido;
        }

        public String getEndereco() {
            return endereco;
        }

        public String getBairro() {
            return bairro;
        }

        public String getCep() {
            return cep;
        }

        public String getComplemento() {
            return complemento;
        }

        public String getPais() {
            return pais;
        }

        public Double getLat() {
            return lat;
        }

        public Double getLng() {
            return lng;
        }

        public String getNomeCidade() {
            return nome_cidade;
        }

        public String getNomeUf() {
            return nome_uf;
        }

        public Cidade getCidade() {
            return cidade;
        }

        // Endereço e bairro
        public String getEnderecoParaVisualizar() {
            // Example: "Rua A, 123" with bairro "Centro" gives "Rua A, 123 - Centro"; an empty
            // bairro leaves just the street.
            return endereco + (Util.ehVazio(bairro) ? "" : " - " + bairro);
        }

        // Endereço completo, no formato de EnderecoObj: "Rua, numero, bairro, cidade - UF"
        public String getEnderecoMaiorParaVisualizar() {
            String nomeCidade = nome_cidade;
            String siglaUf = nome_uf;
            // Falls back to Cidade only when nome_cidade is empty, and then the UF also comes from
            // Cidade, even if nome_uf is set.
            if (Util.ehVazio(nomeCidade) && cidade != null) {
                nomeCidade = cidade.getNome_cidade();
                siglaUf = cidade.getUf() == null ? null : cidade.getUf().getSigla();
            }

            // Example: "Rua A, 123", "Centro", Cidade Campinas with UF SP give "Rua A, 123,
            // Centro, Campinas - SP".
            return endereco
                + (Util.ehVazio(bairro) ? "" : ", " + bairro)
                + (Util.ehVazio(nomeCidade) ? "" : ", " + nomeCidade)
                + (Util.ehVazio(siglaUf) ? "" : " - " + siglaUf);
        }

        /**
         * Dados do endereço. O apelido fica; a posição também, se já houver (o endereço foi obtido por ela,
         * na geocodificação reversa): senão vem do EnderecoObj
         */
        public void preencherFromEnderecoObj(EnderecoObj enderecoObj) {
            this.endereco = Util.ehVazio(enderecoObj.getLogradouro()) ? enderecoObj.getEndereco() : enderecoObj.recuperarLogradouroComNumero();
            // If either coordinate is missing, both are replaced, so this method does not mix a
            // kept coordinate with a new one.
            if (this.lat == null || this.lng == null) {
                this.lat = enderecoObj.getLat();
                this.lng = enderecoObj.getLng();
            }
            this.bairro = enderecoObj.getBairro();
            this.cep = enderecoObj.getCep();
            this.complemento = enderecoObj.getComplemento();
            this.pais = enderecoObj.getPais();
            // Leaves cidade, id and apelido untouched; a non-empty city name here takes precedence
            // over cidade in getEnderecoMaiorParaVisualizar.
            this.nome_cidade = enderecoObj.getCidade();
            this.nome_uf = enderecoObj.getUf();
        }

        /**
         * Separa o endereço formatado do Google Places em CEP, país, bairro e cidade (com a UF, quando houver).
         * Formatos: "Rua, 123 - Bairro, Cidade - UF, CEP, País", "Bairro, Cidade - UF, País",
         * "Cidade, UF, País" e, sem UF, "Rua, 123 - Bairro, Cidade"
         */
        public void normalizarEnderecoPlaces(String sEndereco) {
            if (Util.ehVazio(sEndereco))
                return;

            // "Rua A, 123 - Centro, Campinas - SP, 13000-000, Brasil" becomes five trimmed parts:
            // "Rua A", "123 - Centro", "Campinas - SP", "13000-000", "Brasil".
            String[] partes = sEndereco.split(",");
            for (int i = 0; i < partes.length; i++)
                partes[i] = partes[i].trim();

            // 1. Cidade e UF: o último trecho "Cidade - UF", ou "Cidade, UF"
            int iCidade = -1;
            int iDepoisCidade = -1;
            String nomeCidade = null;
            String siglaUf = null;
            // Scans from the end and stops at the first hit; in the example, "Campinas - SP" sets
            // iCidade 2, iDepoisCidade 3.
            for (int i = partes.length - 1; i >= 0 && iCidade < 0; i--) {
                Matcher matcher = CIDADE_UF.matcher(partes[i]);
                if (matcher.matches()) {
                    iCidade = i;
                    iDepoisCidade = i + 1;
                    nomeCidade = matcher.group(1).trim();
                    siglaUf = matcher.group(2);
                } else if (i > 0 && partes[i].matches("[A-Z]{2}")) {
                    // A bare two-letter part takes the previous part as the city: "Campinas, SP,
                    // Brasil" gives iCidade 0, iDepoisCidade 2.
                    iCidade = i - 1;
                    iDepoisCidade = i + 1;
                    nomeCidade = partes[i - 1];
                    siglaUf = partes[i];
                }
            }
            // Sem UF, a cidade é o último trecho (se não tiver números)
            if (iCidade < 0 && partes.length > 1 && !partes[partes.length - 1].matches(".*\\d.*")) {
                // Example: "Rua A, 123 - Centro, Campinas" makes "Campinas" the city. "Rua A, 123"
                // ends in a digit, so it finds no city and returns unchanged.
                iCidade = partes.length - 1;
                iDepoisCidade = partes.length;
                nomeCidade = partes[iCidade];
            }
            if (iCidade < 0)
                return;

            // 2. Depois da cidade: CEP e país
            for (int i = iDepoisCidade; i < partes.length; i++) {
                // Each later part is either a CEP or the country, and the last non-CEP part wins
                // as pais; a field not found keeps its old value.
                if (CEP.matcher(partes[i]).matches())
                    this.cep = partes[i];
                else
                    this.pais = partes[i];
            }

            // 3. Bairro: depois do " - " do trecho anterior à cidade, ou esse trecho todo se é o primeiro
            if (iCidade > 0) {
                // "123 - Centro" yields "Centro" from after its last " - ". In "Centro, Campinas -
                // SP" the first part has no hyphen, so all of it becomes the bairro.
                int iBairro = partes[iCidade - 1].lastIndexOf(" - ");
                if (iBairro >= 0)
                    this.bairro = partes[iCidade - 1].substring(iBairro + 3).trim();
                else if (iCidade == 1)
                    this.bairro = partes[0];
            }

            // A new Cidade replaces any previous one, with a null id; nome_cidade and nome_uf stay
            // unchanged.
            this.cidade = new Cidade();
            this.cidade.nome_cidade = nomeCidade;
            if (siglaUf != null) {
                UF uf = new UF();
                uf.setSigla(siglaUf);
                this.cidade.setUf(uf);
            }
        }
    }

    public static class Cidade implements Serializable {

        private static final long serialVersionUID = 1146232089613318846L;
        private String id;
        private String nome_cidade;
        private UF uf;

        public String getId() {
            return id;
        }

        public String getNome_cidade() {
            return nome_cidade;
        }

        public UF getUf() {
            return uf;
        }

        public void setUf(UF uf) {
            this.uf = uf;
        }
    }

    public static class UF implements Serializable {

        private static final long serialVersionUID = -7390188524306011729L;
        private String sigla;

        public String getSigla() {
            return sigla;
        }

        public void setSigla(String sigla) {
            this.sigla = sigla;
        }
    }
}
