/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Serviços de avaliação e conversa: avaliação do taxista (e favoritos), avaliações feitas, taxistas favoritos,
 * avaliações pendentes (pesquisa NPS e convite de avaliação do app), respostas, e as mensagens com o taxista.
 * Cada serviço lê os parâmetros que o serviço do app envia (prepareToSend) e responde no formato que ele lê.
 */
package br.com.torbevan.stubs.servidor;

import br.com.torbevan.stubs.servidor.Modelo.Conversa;
import br.com.torbevan.stubs.servidor.Modelo.Corrida;
import br.com.torbevan.stubs.servidor.Modelo.Mensagem;
import br.com.torbevan.stubs.servidor.Modelo.Passageiro;
import br.com.torbevan.stubs.servidor.Modelo.Taxista;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ServicosAvaliacao {

    private final Estado estado;

    ServicosAvaliacao(Estado estado) {
        this.estado = estado;
    }

    void registrar(ServidorBandeira servidor) {
        // AvaliarTaxistaService: user_id, cliente_id, solicitacao_id, taxista_id, nota, comentario, favorito -> só o sucesso
        servidor.api("POST", "avaliacao/avaliarTaxista", req -> {
            Integer nota = req.inteiro("nota");
            estado.avaliarTaxista(req.obrigatorio("cliente_id"), req.obrigatorio("solicitacao_id"), req.texto("taxista_id"),
                    nota == null ? 0 : nota, req.texto("comentario"), req.booleano("favorito"));
            return null;
        });

        // ListarAvaliacoesService: user_id, cliente_id -> [{id (corrida avaliada), data_hora_avaliacao, avaliacao, taxista: {nome}}], mais recentes primeiro
        servidor.api("GET", "avaliacao/listaPassageiro", req -> Json.lista(estado.avaliacoesDoPassageiro(req.obrigatorio("cliente_id")),
                a -> Json.objeto(
                        "id", a.solicitacao_id,
                        "data_hora_avaliacao", Estado.dataHora(a.dataHora),
                        "avaliacao", String.valueOf(a.nota),
                        "taxista", Json.objeto("nome", estado.getTaxista(a.taxista_id).nome))));

        // ListarTaxistasFavoritosService: user_id, cliente_id -> [{id (última corrida com ele), avaliacao, taxista: {nome, status_taxi}}]
        servidor.api("GET", "taxista/favoritos", req -> {
            Passageiro p = estado.passageiro(req.obrigatorio("cliente_id"));
            JsonArray favoritos = new JsonArray();
            for (String taxistaId : p.favoritos) {
                Taxista t = estado.getTaxista(taxistaId);
                Corrida ultima = estado.ultimaCorridaCom(p.id, taxistaId);
                favoritos.add(Json.objeto(
                        "id", ultima == null ? null : ultima.id,
                        "avaliacao", String.valueOf(estado.ultimaNota(p.id, taxistaId)),
                        "taxista", Json.objeto("nome", t.nome, "status_taxi", t.status)));
            }
            return favoritos;
        });

        // ObterAvaliacoesPendentesService: cliente_id -> {nps_mostrar, app_review: {mostrar, etapa}}
        servidor.api("GET", "avaliacao/pendentes", req -> {
            Passageiro p = estado.passageiro(req.obrigatorio("cliente_id"));
            return Json.objeto(
                    "nps_mostrar", p.npsPendente,
                    "app_review", Json.objeto("mostrar", estado.mostrarAppReview(p), "etapa", p.etapaAppReview));
        });

        // RegistrarAcaoAppReviewService: cliente_id, acao -> só o sucesso
        servidor.api("POST", "avaliacao/registrarAcaoAppReview", req -> {
            estado.registrarAcaoAppReview(req.obrigatorio("cliente_id"), req.obrigatorio("acao"));
            return null;
        });

        // EnviarAvaliacaoNPSService: cliente_id, nota, negado, justificativa -> só o sucesso
        servidor.api("POST", "nps/salvarResposta", req -> {
            Integer nota = req.inteiro("nota");
            estado.responderNps(req.obrigatorio("cliente_id"), nota == null ? -1 : nota, req.booleano("negado"), req.texto("justificativa"));
            return null;
        });

        // ConversaSolicitacaoService: solicitacao_id (a conversa da corrida, criada se preciso) ou nada (todas), cliente_id
        // -> [{id, assunto, nao_lidas}]
        servidor.api("GET", "mensagem/conversaSolicitacao", req -> {
            String clienteId = req.obrigatorio("cliente_id");
            String solicitacaoId = req.texto("solicitacao_id");
            List<Conversa> lista = solicitacaoId == null ? estado.conversasDoPassageiro(clienteId)
                    : Collections.singletonList(estado.conversaDaCorrida(clienteId, solicitacaoId));
            return Json.lista(lista, c -> Json.objeto(
                    "id", c.id,
                    "assunto", "Corrida [" + Estado.dataHora(c.criada) + "]",
                    "nao_lidas", String.valueOf(estado.naoLidas(c))));
        });

        // ListaMensagensService: cliente_id, conversa_id, ultima -> mensagens posteriores (ou as últimas), da mais antiga à mais recente
        servidor.api("GET", "mensagem/listaMensagens", req -> mensagens(
                estado.mensagensNovas(req.obrigatorio("cliente_id"), req.obrigatorio("conversa_id"), req.texto("ultima"))));

        // ListaAnterioresService: cliente_id, conversa_id, primeira -> mensagens anteriores à primeira
        servidor.api("GET", "mensagem/listaAnteriores", req -> mensagens(
                estado.mensagensAnteriores(req.obrigatorio("cliente_id"), req.obrigatorio("conversa_id"), req.texto("primeira"))));

        // EnviaMensagemService: cliente_id, conversa_id, texto -> [a mensagem gravada]
        servidor.api("POST", "mensagem/enviaMensagem", req -> {
            Mensagem m = estado.enviarMensagemPassageiro(req.obrigatorio("cliente_id"), req.obrigatorio("conversa_id"), req.parametros.get("texto"));
            List<Mensagem> gravada = new ArrayList<>();
            gravada.add(m);
            return mensagens(gravada);
        });
    }

    /** ListaMensagensObj.MensagemJson. */
    private static JsonArray mensagens(List<Mensagem> lista) {
        return Json.lista(lista, m -> Json.objeto(
                "id", String.valueOf(m.id),
                "texto", m.texto,
                "data_hora", Estado.dataHora(m.dataHora),
                "enviada_cliente", m.enviadaCliente));
    }
}
