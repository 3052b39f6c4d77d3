/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Serviços das corridas: estimativas, cupom, chamada (nova e "chamar de novo"), agendamentos, corrida atual e
 * detalhes (consultados em ciclo pelo app), taxista e veículo, cancelamento e os seus motivos, histórico e
 * táxis próximos (com o logout forçado).
 * Cada serviço lê os parâmetros que o serviço do app envia (prepareToSend) e responde no formato que ele lê.
 */
package br.com.torbevan.stubs.servidor;

import br.com.torbevan.stubs.servidor.Modelo.Agendamento;
import br.com.torbevan.stubs.servidor.Modelo.Cidade;
import br.com.torbevan.stubs.servidor.Modelo.Corrida;
import br.com.torbevan.stubs.servidor.Modelo.Cupom;
import br.com.torbevan.stubs.servidor.Modelo.Estimativa;
import br.com.torbevan.stubs.servidor.Modelo.EventoDistribuicao;
import br.com.torbevan.stubs.servidor.Modelo.Solicitacao;
import br.com.torbevan.stubs.servidor.Modelo.Taxista;
import br.com.torbevan.stubs.servidor.Modelo.Uf;
import br.com.torbevan.stubs.servidor.Modelo.Veiculo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ServicosCorrida {

    // Táxis devolvidos em taxi/proximos
    static final int MAXIMO_TAXIS_PROXIMOS = 10;

    private final Estado estado;

    ServicosCorrida(Estado estado) {
        this.estado = estado;
    }

    void registrar(ServidorBandeira servidor) {
        // EstimativaCorridaService: lat/lng_partida, lat/lng_desejado, latlng_paradas ("lat,lng|lat,lng"), data, hora,
        // tipo_pagamento, perc_desconto, codigo_cupom, categoria_id, cliente_id -> EstimativaCorridaJson
        servidor.api("GET", "solicitacao/estimativasCorrida", req -> {
            List<double[]> pontos = new ArrayList<>();
            pontos.add(ponto(req, "lat_partida", "lng_partida"));
            String paradas = req.texto("latlng_paradas");
            if (paradas != null) {
                for (String parada : paradas.split("\\|")) {
                    String[] latLng = parada.split(",");
                    try {
                        pontos.add(new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])});
                    } catch (RuntimeException e) {
                        throw Recusa.validacao("latlng_paradas", "Valor inválido.");
                    }
                }
            }
            pontos.add(ponto(req, "lat_desejado", "lng_desejado"));
            Double perc = req.decimal("perc_desconto");
            Estimativa e = estado.estimar(req.texto("cliente_id"), pontos, req.inteiro("categoria_id"), req.texto("tipo_pagamento"),
                    perc == null ? null : perc.floatValue(), req.texto("codigo_cupom"), null);
            return estimativaJson(e);
        });

        // ResgatarCupomService: user_id, codigo_cupom -> {codigo, tipos_pagamento: [{tipo, nome}]}
        servidor.api("GET", "solicitacao20/resgatarCupom", req -> {
            Cupom cupom = estado.cupom(req.obrigatorio("codigo_cupom"), null, null);
            JsonArray tipos = new JsonArray();
            for (String tipo : cupom.tipos_pagamento) {
                String nome = estado.nomeTipoPagamento(tipo);
                if (nome != null) tipos.add(Json.objeto("tipo", tipo, "nome", nome));
            }
            return Json.objeto("codigo", cupom.codigo, "tipos_pagamento", tipos);
        });

        // SolicitarTaxiService: user_id, versao, solicitacao (JSON) -> {id, statusSolicitacao}
        servidor.api("POST", "solicitacao20/nova", req -> solicitacaoCriada(estado.solicitar(req.json("solicitacao", Solicitacao.class))));

        // SolicitarTaxiNovamenteService: user_id, id, cliente_id -> {id, statusSolicitacao}
        servidor.api("POST", "solicitacao/novaBaseadaExistente", req ->
                solicitacaoCriada(estado.solicitarNovamente(req.obrigatorio("cliente_id"), req.obrigatorio("id"))));

        // AgendarTaxiService: user_id, versao, solicitacao (JSON, com data e hora) -> só o sucesso
        servidor.api("POST", "solicitacao20/agendar", req -> {
            estado.agendar(req.json("solicitacao", Solicitacao.class));
            return null;
        });

        // CorridasAgendadasService: user_id, cliente_id -> [{id, data, hora, endereco_partida, endereco_desejado}]
        servidor.api("GET", "solicitacao20/listaProgramadasPassageiro", req -> {
            List<Agendamento> agendamentos = estado.getAgendamentos(req.obrigatorio("cliente_id"));
            return Json.lista(agendamentos, a -> Json.objeto(
                    "id", a.id,
                    "data", a.solicitacao.data,
                    "hora", a.solicitacao.hora,
                    "endereco_partida", a.solicitacao.endereco_partida,
                    "endereco_desejado", a.solicitacao.endereco_desejado));
        });

        // ExcluirAgendamentoService: user_id, cliente_id, id -> só o sucesso
        servidor.api("POST", "solicitacao20/excluirAgendamento", req -> {
            estado.excluirAgendamento(req.obrigatorio("cliente_id"), req.obrigatorio("id"));
            return null;
        });

        // ObterCorridaAtivaClienteService: user_id, cliente_id -> DetalhesCorridaJson, ou sem response se não houver
        servidor.api("GET", "solicitacao20/corridaAtivaCliente", req -> {
            estado.passageiro(req.obrigatorio("cliente_id"));
            Corrida c = estado.getCorridaAtual(req.obrigatorio("cliente_id"));
            return c == null ? null : detalhesCorrida(c);
        });

        // DetalhesCorridaClienteService: user_id, cliente_id, id -> DetalhesCorridaJson
        servidor.api("GET", "solicitacao20", req -> detalhesCorrida(estado.corridaDoPassageiro(req.obrigatorio("cliente_id"), req.obrigatorio("id"))));

        // DetalhesTaxistaService: user_id, cliente_id, id -> {conversa_nao_lidas, taxista: {id, veiculo}}
        servidor.api("GET", "solicitacao/detalhesTaxista", req -> {
            Corrida c = estado.corridaDoPassageiro(req.obrigatorio("cliente_id"), req.obrigatorio("id"));
            if (c.taxista_id == null) throw new Recusa("A corrida ainda não tem taxista.");
            Taxista t = estado.getTaxista(c.taxista_id);
            return Json.objeto(
                    "conversa_nao_lidas", estado.naoLidasDaCorrida(c),
                    "taxista", Json.objeto("id", t.id, "veiculo", veiculo(estado.veiculos.get(t.veiculo_id))));
        });

        // DadosVeiculoService: user_id, placa ou taxista_id -> {placa, modelo, nome_cor}
        servidor.api("GET", "veiculo/pesquisa", req -> {
            String placa = req.texto("placa");
            String taxistaId = req.texto("taxista_id");
            if (placa == null && taxistaId == null) throw Recusa.validacao("placa", "Campo obrigatório.");
            for (Taxista t : estado.taxistas.values()) {
                Veiculo v = estado.veiculos.get(t.veiculo_id);
                boolean mesmaPlaca = placa != null && v.placa.equalsIgnoreCase(placa.replace("-", ""));
                if (mesmaPlaca || t.id.equals(taxistaId)) return veiculo(v);
            }
            throw new Recusa("Veículo não encontrado.");
        });

        // MotivoCancelamentoClienteService: user_id, cliente_id, id -> {motivos: [{id, motivo}]}
        servidor.api("GET", "solicitacao/motivosCancelamentoCliente", req ->
                Json.objeto("motivos", estado.motivosCancelamento(req.obrigatorio("cliente_id"), req.texto("id"))));

        // CancelarCorridaPassageiroService: id, user_id, cliente_id, motivo_cancelamento_id -> só o sucesso
        servidor.api("POST", "solicitacao/cancelarPassageiro", req -> {
            estado.cancelarPeloPassageiro(req.obrigatorio("cliente_id"), req.obrigatorio("id"), req.texto("motivo_cancelamento_id"));
            return null;
        });

        // ListarCorridasFinalizadasService: user_id, cliente_id -> [CorridaFinalizadaJson], da mais recente à mais antiga
        servidor.api("GET", "solicitacao20/listaFinalizadasPassageiro", req ->
                Json.lista(estado.historico(req.obrigatorio("cliente_id"), false), this::corridaFinalizada));

        // TaxiProximoService: user_id, lat, lng -> [{id, lat, lng, status_taxi}], e force_logout e message no topo
        servidor.apiCompleta("GET", "taxi/proximos", req -> {
            double[] ponto = ponto(req, "lat", "lng");
            List<Taxista> taxis = estado.taxisProximos(ponto[0], ponto[1]);
            taxis = taxis.subList(0, Math.min(MAXIMO_TAXIS_PROXIMOS, taxis.size()));
            String mensagemLogout = estado.getMensagemLogout();
            return Json.objeto(
                    "force_logout", mensagemLogout != null,
                    "message", mensagemLogout,
                    "response", Json.lista(taxis, t -> Json.objeto("id", Integer.valueOf(t.id), "lat", t.lat, "lng", t.lng, "status_taxi", t.status)));
        });
    }

    private static double[] ponto(Requisicao req, String lat, String lng) {
        Double la = req.decimal(lat);
        Double ln = req.decimal(lng);
        if (la == null) throw Recusa.validacao(lat, "Campo obrigatório.");
        if (ln == null) throw Recusa.validacao(lng, "Campo obrigatório.");
        return new double[]{la, ln};
    }

    /** EstimativaCorridaObj.EstimativaCorridaJson. */
    private static JsonObject estimativaJson(Estimativa e) {
        return Json.objeto(
                "estimativa_minutos", String.format(Locale.US, "%.1f", e.minutos),
                "estimativa_km", String.format(Locale.US, "%.2f", e.km),
                "estimativa_valor_trajeto", e.valorTrajeto,
                "tarifa_categoria_id", e.tarifa.id,
                "tarifa_categoria_nome", e.tarifa.nome,
                "categoria_nome", e.categoriaNome,
                "porcentagem_desconto", e.percDesconto,
                "diferenca_desconto", e.diferencaDesconto,
                "desconto_reajustado_valor_minimo", e.descontoReajustado ? "1" : "0",
                "diferenca_cupom", e.diferencaCupom,
                "estimativa_valor_sem_desconto", e.valorSemDesconto,
                "estimativa_valor", e.valor,
                "solicitacao_valor_detalhes", Json.lista(e.pendencias, c -> Json.objeto("id", c.id, "nome", c.nome, "valor", c.valor)));
    }

    /** SolicitarTaxiObj.SolicitarTaxiJson. */
    private static JsonObject solicitacaoCriada(Corrida c) {
        return Json.objeto("id", c.id, "statusSolicitacao", status(c.status));
    }

    /** SolicitarTaxiObj.StatusSolicitacaoObj: status e a mensagem ao passageiro em português, espanhol e inglês. */
    static JsonObject status(String status) {
        String[] m;
        switch (status) {
            case Estado.AGUARDANDO_ACEITE:
                m = new String[]{"Aguardando o aceite do taxista", "Esperando la aceptación del taxista", "Waiting for a driver to accept"};
                break;
            case Estado.ACEITO:
                m = new String[]{"Táxi a caminho", "Taxi en camino", "Taxi on the way"};
                break;
            case Estado.EM_ANDAMENTO:
                m = new String[]{"Corrida em andamento", "Viaje en curso", "Ride in progress"};
                break;
            case Estado.FINALIZADO:
                m = new String[]{"Corrida finalizada", "Viaje finalizado", "Ride finished"};
                break;
            case Estado.CANCELADO:
                m = new String[]{"Corrida cancelada", "Viaje cancelado", "Ride cancelled"};
                break;
            default:
                m = new String[]{"Nenhum táxi aceitou a corrida", "Ningún taxi aceptó el viaje", "No taxi accepted the ride"};
                break;
        }
        return Json.objeto("status", status, "mensagem_cliente", m[0], "mensagem_cliente_es", m[1], "mensagem_cliente_en", m[2]);
    }

    /** DetalhesCorridaClienteObj.RegistroCorrida. */
    private static JsonObject registro(String registro) {
        String[] m;
        switch (registro) {
            case Estado.CHEGADA_AO_LOCAL:
                m = new String[]{"O taxista chegou ao local de partida", "El taxista llegó al lugar de partida", "The driver has arrived at the pickup point"};
                break;
            case Estado.ARREDORES_DO_LOCAL:
                m = new String[]{"O taxista está chegando", "El taxista está llegando", "The driver is arriving"};
                break;
            default:
                m = new String[]{"Passageiro a bordo", "Pasajero a bordo", "Passenger on board"};
                break;
        }
        return Json.objeto("registro", registro, "nome", m[0], "nome_es", m[1], "nome_en", m[2]);
    }

    /** DetalhesTaxistaObj.Veiculo. */
    private static JsonObject veiculo(Veiculo v) {
        return Json.objeto("placa", v.placa, "modelo", v.modelo, "nome_cor", v.nome_cor);
    }

    /** HistoricoCorridasFinalizadasObj.CorridaFinalizadaJson. */
    private JsonObject corridaFinalizada(Corrida c) {
        Solicitacao s = c.solicitacao;
        boolean comCupom = c.valorCupom != null && c.valorCupom > 0;

        return Json.objeto(
                "id", c.id,
                "data_hora", Estado.dataHora(c.criada),
                "status_solicitacao", c.status,
                "valor_corrida", c.valorCorrida,
                "tipo_pagamento", s.tipo_pagamento,
                "valor_desconto", c.valorDesconto != null && c.valorDesconto > 0 ? c.valorDesconto : null,
                "valor_cupom", comCupom ? c.valorCupom : null,
                "codigo_cupom", comCupom ? s.codigo_cupom.toUpperCase(Locale.ROOT) : null,
                "endereco_partida", s.endereco_partida,
                "complemento_partida", s.complemento_partida,
                "bairro_partida", s.bairro_partida,
                "cep_partida", s.cep_partida,
                "cidade_partida", cidade(s.nome_cidade_partida, s.nome_uf_partida),
                "lat_partida", s.lat_partida,
                "lng_partida", s.lng_partida,
                "endereco_destino", s.endereco_desejado,
                "bairro_destino", s.bairro_desejado,
                "cidade_destino", s.endereco_desejado == null ? null : cidade(s.nome_cidade_desejado, s.nome_uf_desejado),
                "lat_destino", s.lat_desejado,
                "lng_destino", s.lng_desejado,
                "solicitacao_valor_detalhes", Json.lista(estado.cobrancasDaCorrida(c), cobranca -> Json.objeto("nome", cobranca.nome, "valor", cobranca.valor)));
    }

    /** HistoricoCorridasFinalizadasObj.CidadeJson: id "0" quando a cidade não está entre as conhecidas. */
    private JsonObject cidade(String nome, String siglaUf) {
        Cidade cidade = estado.cidade(nome, siglaUf);
        Uf uf = cidade != null ? estado.ufDaCidade(cidade) : estado.uf(siglaUf);
        return Json.objeto(
                "id", cidade == null ? "0" : cidade.id,
                "nome_cidade", cidade == null ? nome : cidade.nome,
                "uf", uf == null ? null : Json.objeto("nome", uf.nome, "sigla", uf.sigla));
    }

    /** DetalhesCorridaClienteObj.DetalhesCorridaJson. */
    private JsonObject detalhesCorrida(Corrida c) {
        Solicitacao s = c.solicitacao;
        Taxista t = c.taxista_id == null ? null : estado.getTaxista(c.taxista_id);
        boolean aCaminho = t != null && (Estado.ACEITO.equals(c.status) || Estado.EM_ANDAMENTO.equals(c.status));
        boolean aceito = Estado.ACEITO.equals(c.status);

        JsonArray eventos = new JsonArray();
        for (int i = c.eventos.size() - 1; i >= 0; i--) {
            EventoDistribuicao e = c.eventos.get(i);
            JsonArray taxis = Json.lista(e.posicoes, p -> Json.objeto("lat", p[0], "lng", p[1]));
            eventos.add(Json.objeto("data_hora", Estado.dataHora(e.dataHora), "taxistaEventoSolicitacaos", taxis));
        }

        return Json.objeto(
                "id", c.id,
                "statusSolicitacao", status(c.status),
                "eventoSolicitacaos", eventos,
                "registroCorrida", c.registro == null ? null : registro(c.registro),
                "motivoCancelamento", Estado.CANCELADO.equals(c.status)
                        ? Json.objeto("motivo", c.motivoCancelamento, "valor_cancelamento", c.valorCancelamento) : null,
                "cancelada_pelo_cliente", c.canceladaPeloCliente,
                "taxista", t == null ? null : Json.objeto("id", t.id, "nome", t.nome),
                "lat_taxi", aCaminho ? t.lat : null,
                "lng_taxi", aCaminho ? t.lng : null,
                "estimativa_segundos_passageiro", aceito ? estado.segundosAtePartida(c) : null,
                "estimativa_km_passageiro", aceito ? String.format(Locale.US, "%.2f", estado.kmAtePartida(c)) : null,
                "tipo_pagamento", s.tipo_pagamento,
                "tempo_atualizacao", estado.dados.tempo_atualizacao,
                "endereco_partida", s.endereco_partida,
                "bairro_partida", s.bairro_partida,
                "nome_cidade_partida", s.nome_cidade_partida,
                "lat_partida", s.lat_partida,
                "lng_partida", s.lng_partida);
    }
}
