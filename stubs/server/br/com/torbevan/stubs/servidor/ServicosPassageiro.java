/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Serviços da conta do passageiro: configuração da bandeira, login, cadastro e alteração, ativação da conta,
 * recuperação de senha, UFs e cidades, endereços gravados, cartões, e o servidor de SMS da validação do telefone.
 * Cada serviço lê os parâmetros que o serviço do app envia (prepareToSend) e responde no formato que ele lê.
 */
package br.com.torbevan.stubs.servidor;

import br.com.torbevan.stubs.servidor.Estado.DadosCliente;
import br.com.torbevan.stubs.servidor.Modelo.Corrida;
import br.com.torbevan.stubs.servidor.Modelo.Endereco;
import br.com.torbevan.stubs.servidor.Modelo.Passageiro;
import br.com.torbevan.stubs.servidor.Modelo.Solicitacao;
import br.com.torbevan.stubs.servidor.Modelo.Uf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

class ServicosPassageiro {

    /** Corpo JSON dos pedidos ao servidor de SMS (SendRequestObj e VerifyRequestObj do app). */
    static class PedidoSms {
        String phone;
        String app_id;
        String bandeira;
        String code;
    }

    private final Estado estado;

    ServicosPassageiro(Estado estado) {
        this.estado = estado;
    }

    void registrar(ServidorBandeira servidor) {
        // ConfiguracaoService: user_id; cliente_id e lat, lng quando houver -> BandeiraConfiguracaoJson
        servidor.api("GET", "bandeira/configuracao", req -> estado.configuracaoBandeira());

        // LoginPassageiroService e RefreshClientService: user_id, login, senha ou fb_access_token, versao -> LoginJson
        servidor.api("POST", "passageiro/login", this::entrar);
        servidor.api("POST", "passageiro/dados", this::entrar);

        // TratarPassageiroService: op (insert, update), user_id, cliente (JSON), sms_code, fb_access_token, txm_sms_token, versao -> LoginJson
        servidor.api("POST", "passageiro/cadastro", req -> {
            DadosCliente cliente = req.json("cliente", DadosCliente.class);
            String op = req.obrigatorio("op");
            if ("insert".equals(op)) {
                Passageiro p = estado.cadastrar(cliente, req.texto("fb_access_token"), req.texto("txm_sms_token"), req.texto("user_id"));
                return loginJson(p, p.aguardandoAtivacao ? "Enviamos um e-mail de ativação para " + p.email + "." : null);
            } else if ("update".equals(op)) {
                return loginJson(estado.atualizar(cliente, req.texto("fb_access_token"), req.texto("txm_sms_token"), req.texto("user_id")), null);
            }
            throw Recusa.validacao("op", "Operação inválida.");
        });

        // TokenAtivacaoService: user_id, login -> {mensagem}
        servidor.api("POST", "passageiro/tokenAtivacao", req -> Json.objeto("mensagem", estado.reenviarAtivacao(req.obrigatorio("login"))));

        // EsqueciSenhaService: user_id, login -> só o sucesso
        servidor.api("POST", "passageiro/esqueci", req -> {
            estado.esqueciSenha(req.obrigatorio("login"));
            return null;
        });

        // UFService -> [{id, sigla, nome}]
        servidor.api("GET", "uf", req -> Json.lista(Arrays.asList(estado.dados.ufs),
                uf -> Json.objeto("id", uf.id, "sigla", uf.sigla, "nome", uf.nome)));

        // CidadeService: uf (sigla) -> [{id, nome}]
        servidor.api("GET", "cidade", req -> {
            Uf uf = estado.uf(req.obrigatorio("uf"));
            if (uf == null) throw new Recusa("UF não encontrada.");
            return Json.lista(Arrays.asList(uf.cidades), c -> Json.objeto("id", c.id, "nome", c.nome));
        });

        // TratarEnderecoService: user_id, endereco (JSON, com cliente_id) -> o endereço gravado, com o id
        servidor.api("POST", "endereco", req -> Json.GSON.toJsonTree(estado.salvarEndereco(req.json("endereco", Endereco.class))));

        // ExcluirEnderecoService: user_id, cliente_id, id -> só o sucesso
        servidor.api("POST", "endereco/excluir", req -> {
            estado.excluirEndereco(req.obrigatorio("cliente_id"), req.obrigatorio("id"));
            return null;
        });

        // DefinirCartaoPrincipalService e DesativarCartaoService: user_id, cartao_cliente_id -> só o sucesso
        servidor.api("POST", "cartao/definirPrincipal", req -> {
            estado.definirCartaoPrincipal(req.obrigatorio("cartao_cliente_id"));
            return null;
        });
        servidor.api("POST", "cartao/desativar", req -> {
            estado.desativarCartao(req.obrigatorio("cartao_cliente_id"));
            return null;
        });

        // SolicitacaoValidacaoTelefoneService (servidor de SMS): {phone, app_id, bandeira, message} e {phone, bandeira, app_id, code}
        servidor.sms("/sms/verification/send", req -> {
            PedidoSms pedido = req.corpoJson(PedidoSms.class);
            estado.enviarCodigoSms(pedido.phone, pedido.bandeira, pedido.app_id);
            return null;
        });
        servidor.sms("/sms/verification/verify", req -> {
            PedidoSms pedido = req.corpoJson(PedidoSms.class);
            return estado.verificarCodigoSms(pedido.phone, pedido.code);
        });
    }

    private JsonObject entrar(Requisicao req) {
        Passageiro p = estado.entrar(req.texto("login"), req.parametros.get("senha"), req.texto("fb_access_token"), req.texto("user_id"));
        return loginJson(p, null);
    }

    /** Dados do passageiro como no login (LoginJson). */
    private JsonObject loginJson(Passageiro p, String mensagem) {
        return Json.objeto(
                "id", p.id,
                "nome_razao", p.nome_razao,
                "email", p.email,
                "cpf", p.cpf,
                "telefone", p.telefone,
                "bandeira", Json.objeto("agregadora", "0"),
                "funcionario", Json.objeto("aceita_ticket", "0", "aceita_voucher", "0"),
                "exigir_ativacao_cliente", p.aguardandoAtivacao,
                "permite_alterar_senha", p.senha != null,
                "possui_cobranca_pendente", estado.temCobrancaPendente(p.id),
                "renovar_token_push", false,
                "fcm_topics", estado.dados.fcm_topics,
                "historico", historico(p),
                "cartoes", estado.cartoesAtivos(p),
                "mensagem", mensagem);
    }

    /** Últimas corridas finalizadas (ClienteHistoricoObj.HistoricoPassageiro): endereços recentes de partida e destino. */
    private JsonArray historico(Passageiro p) {
        List<Corrida> finalizadas = estado.historico(p.id, true);
        return Json.lista(finalizadas.subList(0, Math.min(Estado.HISTORICO_LOGIN, finalizadas.size())), c -> {
            Solicitacao s = c.solicitacao;
            return Json.objeto(
                    "lat_partida", s.lat_partida,
                    "lng_partida", s.lng_partida,
                    "endereco_partida", s.endereco_partida,
                    "bairro_partida", s.bairro_partida,
                    "cidade_partida", s.nome_cidade_partida,
                    "uf_partida", s.nome_uf_partida,
                    "apelido_endereco_partida", s.apelido_endereco_partida,
                    "lat_desejado", s.lat_desejado,
                    "lng_desejado", s.lng_desejado,
                    "endereco_desejado", s.endereco_desejado,
                    "bairro_desejado", s.bairro_desejado,
                    "cidade_desejado", s.nome_cidade_desejado,
                    "uf_desejado", s.nome_uf_desejado,
                    "apelido_endereco_desejado", s.apelido_endereco_desejado);
        });
    }
}
