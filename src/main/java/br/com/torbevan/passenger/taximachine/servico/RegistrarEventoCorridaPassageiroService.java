package br.com.torbevan.passenger.taximachine.servico;

import android.content.Context;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.obj.enumerator.RegistroCorridaEnum;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.obj.shared.SolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.servico.core.CoreCommJ;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Registra um evento da corrida informado pelo passageiro (ex.: o passageiro marca que entrou no táxi)
 */
public class RegistrarEventoCorridaPassageiroService extends CoreCommJ {
    // URL da requisição
    private static final String URL = "solicitacao/registrarEventoPassageiro";

    // Atributos
    private static final String USER_ID = "user_id";
    private static final String CLIENTE_ID = "cliente_id";
    private static final String SOLICITACAO_ID = "id";
    private static final String REGISTRO = "registro";

    // Dados de entrada
    private String solicitacaoId;
    private RegistroCorridaEnum registro;

    // Construtor
    public RegistrarEventoCorridaPassageiroService(Context context, ICallback mCallback) {
        super(context, mCallback, URL, false);
        setShowProgress(true);
    }

    // Preparar os dados recebidos do webservice para a execução da classe pai
    @Override
    protected Serializable prepareToReceive(String originalResponse) {
        DefaultObj retorno = (new Gson()).fromJson(originalResponse, DefaultObj.class);

        // O passageiro marcou que entrou no táxi
        if (retorno.isSuccess() && registro == RegistroCorridaEnum.PASSAGEIRO_MARCA_QUE_ENTROU) {
            SolicitacaoSetupObj solObj = SolicitacaoSetupObj.carregar(ctx);
            solObj.setEntradaPeloPassageiro(true);
            solObj.salvar(ctx);
        }

        return retorno;
    }

    // Preparar os dados a serem enviado ao webservice
    @Override
    protected Map<String, Object> prepareToSend() {
        Map<String, Object> map = new HashMap<>();
        addParam(map, USER_ID, FcmConfigObj.carregar(ctx).getToken());  // Obtem o valor do token
        addParam(map, CLIENTE_ID, ClienteSetupObj.carregar(ctx).getClienteID());
        addParam(map, SOLICITACAO_ID, solicitacaoId);
        addParam(map, REGISTRO, registro.getData());

        return map;
    }

    // Iniciar o envio do evento da corrida ao webservice
    public boolean enviar(String solicitacaoId, RegistroCorridaEnum registro) {
        this.solicitacaoId = solicitacaoId;
        this.registro = registro;

        return super.enviar();  // Executa a classe pai
    }
}
