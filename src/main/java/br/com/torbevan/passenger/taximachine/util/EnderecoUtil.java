package br.com.torbevan.passenger.taximachine.util;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.gps.GPSDataObj;
import br.com.torbevan.passenger.taximachine.mapa.ICallbackAddress;
import br.com.torbevan.passenger.taximachine.obj.json.CidadeObj;
import br.com.torbevan.passenger.taximachine.obj.json.ListaEnderecosObj;
import br.com.torbevan.passenger.taximachine.obj.json.TratarEnderecoObj;
import br.com.torbevan.passenger.taximachine.obj.json.UFObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.telas.EnderecoObj;
import br.com.torbevan.passenger.taximachine.servico.CidadeService;
import br.com.torbevan.passenger.taximachine.servico.UFService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * UFs e cidades do servidor, endereços gravados (favoritos) do passageiro e busca de coordenadas de um endereço
 */
public class EnderecoUtil {

    // UFs do servidor (id, sigla, nome)
    private static UFObj.UFJson[] listaUFs;
    // Cidades do servidor, por sigla da UF
    private static HashMap<String, CidadeObj.CidadeJson[]> listaCidades = new HashMap<>();

    // Faixas de CEP (5 primeiros dígitos) de cada UF, segundo os Correios
    private static final String[][] FAIXAS_CEP = {
            {"01000", "19999", "SP"},
            {"20000", "28999", "RJ"},
            {"29000", "29999", "ES"},
            {"30000", "39999", "MG"},
            {"40000", "48999", "BA"},
            {"49000", "49999", "SE"},
            {"50000", "56999", "PE"},
            {"57000", "57999", "AL"},
            {"58000", "58999", "PB"},
            {"59000", "59999", "RN"},
            {"60000", "63999", "CE"},
            {"64000", "64999", "PI"},
            {"65000", "65999", "MA"},
            {"66000", "68899", "PA"},
            {"68900", "68999", "AP"},
            {"69000", "69299", "AM"},
            {"69300", "69399", "RR"},
            {"69400", "69899", "AM"},
            {"69900", "69999", "AC"},
            {"70000", "72799", "DF"},
            {"72800", "72999", "GO"},
            {"73000", "73699", "DF"},
            {"73700", "76799", "GO"},
            {"76800", "76999", "RO"},
            {"77000", "77999", "TO"},
            {"78000", "78899", "MT"},
            {"79000", "79999", "MS"},
            {"80000", "87999", "PR"},
            {"88000", "89999", "SC"},
            {"90000", "99999", "RS"}
    };

    /*** UFs e cidades ********************************/

    // Carrega a lista de UFs (guardada no aparelho pelo UFService depois da primeira consulta)
    public static void setListaUFs(Context ctx) {
        // Asynchronous: listaUFs stays null until the first successful answer, and a failure keeps
        // the previous list.
        UFService service = new UFService(ctx, new ICallback() {
            @Override
            public void callback(String erro, Serializable obj) {
                if (obj instanceof UFObj && ((UFObj) obj).isSuccess())
                    listaUFs = ((UFObj) obj).getResponse();
            }
        });
        service.enviar(new UFObj());
    }

    // UF pela sigla ou pelo nome
    private static UFObj.UFJson getUF(String uf) {
        // Until the UFs are loaded every lookup returns null.
        if (listaUFs == null || Util.ehVazio(uf))
            return null;

        for (UFObj.UFJson ufJson : listaUFs) {
            // Sigla ignoring case, or name ignoring accents and case: "sp", "SP" and "Sao Paulo"
            // all match São Paulo.
            if (uf.trim().equalsIgnoreCase(ufJson.getSigla()) || normalizar(uf).equals(normalizar(ufJson.getNome())))
                return ufJson;
        }
        return null;
    }

    // Id da UF no servidor, pela sigla
    public static String getIdFromUF(String uf) {
        UFObj.UFJson ufJson = getUF(uf);
        return ufJson == null ? null : ufJson.getId();
    }

    // Sigla da UF pelo nome dado pelo Google ("São Paulo" ou "State of São Paulo")
    public static String getUFFromAdministrativeArea(String nomeUF) {
        if (listaUFs == null || Util.ehVazio(nomeUF))
            return null;

        String nome = normalizar(nomeUF);
        for (UFObj.UFJson ufJson : listaUFs) {
            String nomeLista = normalizar(ufJson.getNome());
            // "State of São Paulo" normalizes to "state of sao paulo", which ends with " sao
            // paulo". The first matching UF in list order wins.
            if (nome.equals(nomeLista) || nome.endsWith(" " + nomeLista))
                return ufJson.getSigla();
        }
        return null;
    }

    // Sigla da UF pela faixa do CEP
    public static String getUFByCEP(String cep) {
        if (Util.ehVazio(cep))
            return null;

        // Non-digits are dropped: "01310-100" becomes "01310100".
        String digitos = cep.replaceAll("\\D", "");
        // Fewer than five digits cannot be placed in a range.
        if (digitos.length() < 5)
            return null;

        // At most five digits, so the value fits in an int; "01310" gives 1310, which falls in
        // 01000–19999 (SP).
        int prefixo = Integer.parseInt(digitos.substring(0, 5));
        for (String[] faixa : FAIXAS_CEP) {
            // Ranges are inclusive and do not overlap; AM appears twice, around RR. Prefixes below
            // 01000 match none and give null.
            if (prefixo >= Integer.parseInt(faixa[0]) && prefixo <= Integer.parseInt(faixa[1]))
                return faixa[2];
        }
        return null;
    }

    /**
     * Carrega as cidades da UF (sigla) e chama o callback ao terminar.
     * Devolve o serviço, ou null se as cidades da UF já estavam carregadas
     */
    public static CidadeService setCidadesFromUF(Context ctx, final String uf, final ICallback callback) {
        // The cache key is the uppercase sigla. When cached, the callback is called at once with a
        // null object, before this returns.
        if (listaCidades.containsKey(uf.toUpperCase(Locale.ROOT))) {
            callback.callback(null, null);
            return null;
        }

        CidadeService service = new CidadeService(ctx, new ICallback() {
            @Override
            public void callback(String erro, Serializable obj) {
                // Only a successful answer is cached, so a failed load is tried again on the next
                // call.
                if (obj instanceof CidadeObj && ((CidadeObj) obj).isSuccess())
                    listaCidades.put(uf.toUpperCase(Locale.ROOT), ((CidadeObj) obj).getResponse());

                // Called on success and failure alike, with the service's error text.
                callback.callback(erro, obj);
            }
        });

        CidadeObj cidadeObj = new CidadeObj();
        cidadeObj.setUf(uf);
        service.enviar(cidadeObj);

        return service;
    }

    // Id da cidade no servidor, pelo nome da cidade e a sigla (ou o nome) da UF; as cidades da UF precisam estar carregadas (setCidadesFromUF)
    public static String getCidadeIDFromTextos(Context ctx, String cidade, String uf) {
        UFObj.UFJson ufJson = getUF(uf);
        // An unknown UF, or a list not loaded yet, keeps the argument as the sigla.
        String sigla = ufJson == null ? uf : ufJson.getSigla();
        if (Util.ehVazio(cidade) || Util.ehVazio(sigla))
            return null;

        // Same uppercase key as setCidadesFromUF; null until that UF's cities are loaded.
        CidadeObj.CidadeJson[] cidades = listaCidades.get(sigla.toUpperCase(Locale.ROOT));
        if (cidades == null)
            return null;

        String nome = normalizar(cidade);
        for (CidadeObj.CidadeJson cidadeJson : cidades) {
            if (nome.equals(normalizar(cidadeJson.getNome())))
                return cidadeJson.getId();
        }
        return null;
    }

    // Texto sem acentos, em minúsculas, para comparar nomes
    private static String normalizar(String texto) {
        if (texto == null)
            return "";

        // NFD splits accented letters into base letter and mark, and \p{M} removes the marks: "São
        // Paulo" becomes "sao paulo".
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim().toLowerCase(Locale.ROOT);
    }

    /*** Endereços gravados do passageiro ********************************/

    // Carrega os endereços gravados do passageiro logado
    public static void setMeusEnderecos(Context ctx) {
        ListaEnderecosObj.getStaticResponse(ctx);
    }

    // Endereço gravado (novo ou alterado) pelo TratarEnderecoService, já com o id
    public static void atualizarListaEnderecos(Context ctx, TratarEnderecoObj.MeuEnderecoObj endereco, boolean novoEndereco) {
        Gson gson = new Gson();
        // The JSON round trip copies the fields both types share by name.
        ListaEnderecosObj.EnderecoJson enderecoJson = gson.fromJson(gson.toJson(endereco), ListaEnderecosObj.EnderecoJson.class);

        // A cidade é enviada com o id da UF: guarda a sigla
        if (enderecoJson.getCidade() != null && endereco.getCidade().getUf_id() != null && listaUFs != null) {
            for (UFObj.UFJson ufJson : listaUFs) {
                // uf_id is compared as text against the UF's string id.
                if (String.valueOf(endereco.getCidade().getUf_id()).equals(ufJson.getId())) {
                    ListaEnderecosObj.UF uf = new ListaEnderecosObj.UF();
                    uf.setSigla(ufJson.getSigla());
                    enderecoJson.getCidade().setUf(uf);
                }
            }
        }

        ArrayList<ListaEnderecosObj.EnderecoJson> lista = new ArrayList<>();
        for (ListaEnderecosObj.EnderecoJson e : ListaEnderecosObj.getStaticResponse(ctx)) {
            // Alteração: substitui o endereço de mesmo id
            if (novoEndereco || !endereco.getId().equals(e.getId()))
                lista.add(e);
        }
        lista.add(enderecoJson);

        ListaEnderecosObj.setStaticResponse(ctx, lista.toArray(new ListaEnderecosObj.EnderecoJson[0]));
    }

    // Endereço excluído pelo ExcluirEnderecoService
    public static void removerEnderecoLista(Context ctx, String id) {
        ArrayList<ListaEnderecosObj.EnderecoJson> lista = new ArrayList<>();
        for (ListaEnderecosObj.EnderecoJson e : ListaEnderecosObj.getStaticResponse(ctx)) {
            // id must not be null; every entry with that id is removed.
            if (!id.equals(e.getId()))
                lista.add(e);
        }

        ListaEnderecosObj.setStaticResponse(ctx, lista.toArray(new ListaEnderecosObj.EnderecoJson[0]));
    }

    /**
     * Procura o endereço entre os gravados do passageiro.
     * Devolve "id#apelido" (o endereço, se não tiver apelido), ou null se não for um endereço gravado
     */
    public static String isMeuEndereco(Context ctx, EnderecoObj enderecoObj) {
        for (ListaEnderecosObj.EnderecoJson e : ListaEnderecosObj.getStaticResponse(ctx)) {
            if (enderecoObj.match(e))
                return e.getId() + "#" + (Util.ehVazio(e.getApelido()) ? e.getEndereco() : e.getApelido());
        }
        return null;
    }

    // O endereço (do histórico) é um dos gravados?
    public static boolean isFavoritado(ListaEnderecosObj.EnderecoJson enderecoJson, Context ctx) {
        EnderecoObj enderecoObj = new EnderecoObj();
        enderecoObj.setApelido(enderecoJson.getApelido());
        enderecoObj.setEndereco(enderecoJson.getEndereco());
        // Split on commas: "Rua A, 100, Centro" gives logradouro "Rua A" and numero "100"; the
        // rest is ignored.
        String[] partes = enderecoJson.getEndereco().split(",");
        enderecoObj.setLogradouro(partes[0].trim());
        if (partes.length > 1)
            enderecoObj.setNumero(partes[1].trim());
        enderecoObj.setLat(enderecoJson.getLat());
        enderecoObj.setLng(enderecoJson.getLng());

        return !Util.ehVazio(isMeuEndereco(ctx, enderecoObj));
    }

    // Endereço gravado nessa posição (até 1 m), ou null
    public static ListaEnderecosObj.EnderecoJson getFavoritoPeloLatLng(Context ctx, double latitude, double longitude) {
        for (ListaEnderecosObj.EnderecoJson e : ListaEnderecosObj.getStaticResponse(ctx)) {
            // Within 1 m counts as the same place; longitudes first, then latitudes. The first
            // match wins.
            if (Util.calcularDistanciaMetrosByLongLat(longitude, e.getLng(), latitude, e.getLat()) <= 1.0)
                return e;
        }
        return null;
    }

    // Endereços gravados a até 'metros' da posição (todos, sem posição)
    public static ListaEnderecosObj.EnderecoJson[] getMeusEnderecosProximos(Context ctx, LatLng posicao, double metros) {
        ArrayList<ListaEnderecosObj.EnderecoJson> lista = new ArrayList<>();
        for (ListaEnderecosObj.EnderecoJson e : ListaEnderecosObj.getStaticResponse(ctx)) {
            // The limit is inclusive.
            if (posicao == null || Util.calcularDistanciaMetrosByLongLat(posicao.longitude, e.getLng(), posicao.latitude, e.getLat()) <= metros)
                lista.add(e);
        }
        return lista.toArray(new ListaEnderecosObj.EnderecoJson[0]);
    }

    // Endereços gravados que servem de destino: a pelo menos 'metros' da origem (todos, sem origem)
    public static ListaEnderecosObj.EnderecoJson[] getMeusEnderecosDesejados(Context ctx, LatLng origem, double metros) {
        ArrayList<ListaEnderecosObj.EnderecoJson> lista = new ArrayList<>();
        for (ListaEnderecosObj.EnderecoJson e : ListaEnderecosObj.getStaticResponse(ctx)) {
            // The limit is inclusive: an address exactly 'metros' away is kept.
            if (origem == null || Util.calcularDistanciaMetrosByLongLat(origem.longitude, e.getLng(), origem.latitude, e.getLat()) >= metros)
                lista.add(e);
        }
        return lista.toArray(new ListaEnderecosObj.EnderecoJson[0]);
    }

    /*** Geocodificação ********************************/

    /**
     * Coordenadas de um endereço digitado, pela API de geocodificação do Google ou pelo Geocoder nativo
     * (conforme a configuração da bandeira). O endereço encontrado fica em EnderecoObj.getInstanceSearch().
     * Devolve ao callback um GPSDataObj, ou null se o endereço não foi encontrado
     *
     * @param tipo 1 = origem, 2 = parada
     */
    public static void buscarCoordenadasFromEndereco(Context ctx, String endereco, int tipo, final ICallback callback) {
        boolean usarGeocoder = ClienteSetupObj.carregar(ctx).getUsar_geocode_nativo_input();

        // A busca por texto preenche o endereço de busca: sem o da busca anterior, o que não for achado fica sem posição
        EnderecoObj.getInstanceSearch().apagar();
        LocationGooglePlayRetriever.getInstance(ctx).getEndereco(ctx, endereco, usarGeocoder, tipo, new ICallbackAddress() {
            @Override
            public void callback(EnderecoObj enderecoEncontrado) {
                // No address, or one without latitude, counts as not found. GPSDataObj takes the
                // longitude first.
                if (enderecoEncontrado == null || enderecoEncontrado.getLat() == null)
                    callback.callback(null, null);
                else
                    callback.callback(null, new GPSDataObj(enderecoEncontrado.getLng(), enderecoEncontrado.getLat()));
            }
        });
    }
}
