package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.enumerator.ErrConnStatusEnum;
import br.com.torbevan.passenger.taximachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.torbevan.passenger.taximachine.obj.json.DetalhesCorridaClienteObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.obj.shared.SolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Obtém a corrida atual do passageiro (a ativa ou a última encerrada); sem corrida, a resposta vem vazia
 */
public class ObterCorridaAtivaClienteService extends CoreCommJ {
    // URL da requisição
    private static final String URL = "solicitacao20/corridaAtivaCliente";

    // Atributos
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";

    // Objeto referente aos dados de entrada e saída
    private DetalhesCorridaClienteObj objeto;

    // Construtor
    public ObterCorridaAtivaClienteService(Context context, ICallback mCallback) {
        // Sent by GET, so a server error status is sent again up to getRetryCounter() times before
        // the request fails.
        super(context, mCallback, URL, true);
        // Silent by default; checkStatusSolicitacao turns the progress dialog and the error
        // message back on.
        setShowProgress(false);
        setShowError(false);
    }

    /**
     * Verifica se o servidor tem uma corrida em curso com status diferente do guardado no aparelho
     * (uma solicitação enviada cuja resposta não chegou). Responde ErrConnStatusEnum.DIFF_STATUS se tiver,
     * ErrConnStatusEnum.SAME_STATUS se não tiver; sem resposta do servidor, mostra o erro e não responde.
     */
    public static void checkStatusSolicitacao(final Context context, final ICallback callback) {
        ObterCorridaAtivaClienteService service = new ObterCorridaAtivaClienteService(context, new ICallback() {
            @Override
            public void callback(String erro, Serializable resposta) {
                // A null answer comes from a connection failure (the warning was already shown) or
                // from an unreadable response; the caller's callback is not called in either case.
                if (resposta == null) {
                    return;
                }

                String statusLocal = SolicitacaoSetupObj.carregar(context).getSolicitacao().getStatusSolicitacao().getStatus();
                String statusServidor = null;
                DetalhesCorridaClienteObj retorno = (DetalhesCorridaClienteObj) resposta;
                if (retorno.isSuccess() && retorno.getResponse() != null && retorno.getResponse().getStatusSolicitacao() != null) {
                    statusServidor = retorno.getResponse().getStatusSolicitacao().getStatus();
                }

                // Cancelled, finished and not-attended rides count as no ride in progress, so they
                // always give SAME_STATUS.
                boolean emCurso = !Util.ehVazio(statusServidor) &&
                        !StatusSolicitacaoEnum.CANCELADO.getData().equals(statusServidor) &&
                        !StatusSolicitacaoEnum.FINALIZADO.getData().equals(statusServidor) &&
                        !StatusSolicitacaoEnum.NAO_ATENDIDO.getData().equals(statusServidor);

                // emCurso is only true with a non-empty statusServidor, so equals is never called
                // on null here.
                if (emCurso && !statusServidor.equals(statusLocal)) {
                    callback.callback(null, ErrConnStatusEnum.DIFF_STATUS);
                } else {
                    callback.callback(null, ErrConnStatusEnum.SAME_STATUS);
                }
            }
        });
        service.setShowProgress(true);
        service.setShowError(true);

        DetalhesCorridaClienteObj obj = new DetalhesCorridaClienteObj();
        // The user_id parameter carries the FCM token, not the client id.
        obj.setUser_id(FcmConfigObj.carregar(context).getToken());
        obj.setCliente_id(ClienteSetupObj.carregar(context).getClienteID());
        service.enviar(obj);
    }

    // Preparar os dados recebidos do webservice para a execução da classe pai
    @Override
    protected Serializable prepareToReceive(String originalResponse) {
        // Gson returns null for an empty body; the next line then throws, and CoreCommJ reports
        // the request as unavailable.
        objeto = (new Gson()).fromJson(originalResponse, DetalhesCorridaClienteObj.class);
        // Every parsed response, including the one from checkStatusSolicitacao, replaces the
        // shared static response.
        DetalhesCorridaClienteObj.setStaticResponse(objeto.getResponse());

        return objeto;
    }

    // Preparar os dados a serem enviado ao webservice
    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> map = new HashMap<>();
        addParam(map, USER_ID, objeto.getUser_id());
        addParam(map, CLIENTE_ID, objeto.getCliente_id());

        return map;
    }

    // Iniciar o envio dos dados ao webservice
    @Override
    public boolean enviar(DefaultObj params) {
        // Must be set before super.enviar(), which calls prepareToSend() right away.
        objeto = (DetalhesCorridaClienteObj) params;

        return super.enviar();  // Executa a classe pai
    }
}
