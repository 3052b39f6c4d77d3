package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.json.RegistrarAcaoAppReviewObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Registra a ação do passageiro no convite de avaliação do app na loja
 */

public class RegistrarAcaoAppReviewService extends CoreCommJ {
    // URL da requisição
    private static final String URL = "avaliacao/registrarAcaoAppReview";

    // Atributos
    private static final String CLIENTE_ID = "cliente_id";
    private static final String ACAO = "acao";

    // Ações do convite (PERGUNTAR só abre o primeiro passo do convite, não é enviada)
    public enum ACOES {
        PERGUNTAR,
        GOSTEI,
        NAO_GOSTEI,
        AVALIAR,
        PERGUNTAR_DEPOIS,
        NAO_OBRIGADO,
        FECHAR
    }

    // Objeto referente aos dados de entrada e saída
    private RegistrarAcaoAppReviewObj objeto;

    // Construtor
    public RegistrarAcaoAppReviewService(Context context, ICallback mCallback) {
        // Sent by POST, so a server error status is reported without being retried.
        super(context, mCallback, URL, false);
        // Shows the progress dialog; showError stays true, so a connection failure shows the
        // warning and the callback gets a null error text.
        setShowProgress(true);
    }

    // Preparar os dados recebidos do webservice para a execução da classe pai
    @Override
    protected Serializable prepareToReceive(String originalResponse) {
        objeto = new Gson().fromJson(originalResponse, RegistrarAcaoAppReviewObj.class);

        return objeto;
    }

    // Preparar os dados a serem enviado ao webservice
    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> map = new HashMap<>();
        // A null id or action is left out of the request.
        addParam(map, CLIENTE_ID, objeto.getCliente_id());
        addParam(map, ACAO, objeto.getAcao());

        return map;
    }

    // Iniciar o envio dos dados ao webservice
    @Override
    public boolean enviar(DefaultObj params) {
        // Must be set before super.enviar(), which calls prepareToSend() right away.
        objeto = (RegistrarAcaoAppReviewObj) params;

        return super.enviar();  // Executa a classe pai
    }
}
