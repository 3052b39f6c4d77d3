/*
 * Read-only holder of passenger data from the server, with getters only, so values enter by
 * deserialization. It carries identity and contact strings, Bandeira and Funcionario typed as
 * LoginObj inner classes, and four boolean flags. It also holds push topic names, plus history and
 * card arrays typed by ClienteHistoricoObj and ClienteCartoesObj.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.shared.ClienteCartoesObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteHistoricoObj;

import java.io.Serializable;

/**
 * Dados do passageiro devolvidos no login e no cadastro
 */
public class LoginJson implements Serializable {

    private static final long serialVersionUID = -2143598807314176052L;
    private String id;
    private String nome_razao;
    private String email;
    private String cpf;
    private String telefone;
    /**
     * Both are LoginObj inner classes and may be null.
     */
    private LoginObj.Bandeira bandeira;
    private LoginObj.Funcionario funcionario;
    /**
     * Primitive flags read false when not set, so an absent flag behaves exactly like false.
     */
    private boolean exigir_ativacao_cliente;
    private boolean permite_alterar_senha;
    private boolean possui_cobranca_pendente;
    private boolean renovar_token_push;
    /**
     * May be null; topic names are kept exactly as received.
     */
    private String[] fcm_topics;
    /**
     * Typed by the shared classes, so these arrays can go to ClienteHistoricoObj and
     * ClienteCartoesObj code without conversion.
     */
    private ClienteHistoricoObj.HistoricoPassageiro[] historico;
    private ClienteCartoesObj.CartaoObj[] cartoes;
    // Aviso do servidor (ex.: reenvio do e-mail de ativação)
    private String mensagem;

    public String getId() {
        return id;
    }

    public String getNome_razao() {
        return nome_razao;
    }

    public String getEmail() {
        return email;
    }

    public String getCpf() {
        return cpf;
    }

    public String getTelefone() {
        return telefone;
    }

    public LoginObj.Bandeira getBandeira() {
        return bandeira;
    }

    public LoginObj.Funcionario getFuncionario() {
        return funcionario;
    }

    public boolean getExigir_ativacao_cliente() {
        return exigir_ativacao_cliente;
    }

    public boolean getPermite_alterar_senha() {
        return permite_alterar_senha;
    }

    public boolean getPossui_cobranca_pendente() {
        return possui_cobranca_pendente;
    }

    // O aparelho deve pedir um novo token de push
    public boolean getRenovarTokenPush() {
        return renovar_token_push;
    }

    public String[] getFcm_topics() {
        return fcm_topics;
    }

    public ClienteHistoricoObj.HistoricoPassageiro[] getHistorico() {
        return historico;
    }

    public ClienteCartoesObj.CartaoObj[] getCartoes() {
        return cartoes;
    }

    public String getMensagem() {
        return mensagem;
    }
}
