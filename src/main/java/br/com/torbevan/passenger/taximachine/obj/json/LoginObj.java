/*
 * Holds the request and response for passenger login. The caller fills login and senha, or
 * fb_access_token, plus user id and app version, all transient, so Java serialization and Gson's
 * default settings leave them out. The passenger data arrives as a LoginJson in response. The
 * nested Bandeira and Funcionario are the types LoginJson uses for those fields, so they are
 * defined here rather than beside it.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

import java.io.Serializable;

/**
 * Login do passageiro (login e senha, ou token do Facebook) e os dados do passageiro na resposta
 */
public class LoginObj extends DefaultObj {

    private static final long serialVersionUID = -6320975149107261453L;
    private transient String user_id;
    private transient String login;
    private transient String senha;
    private transient String fb_access_token;
    private transient String versao;
    /**
     * Null until a response is assigned; check it before reading passenger data.
     */
    private LoginJson response;

    public LoginObj() {
        super();
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public String getFbAccessToken() {
        return fb_access_token;
    }

    public void setFb_access_token(String fb_access_token) {
        this.fb_access_token = fb_access_token;
    }

    public String getVersao() {
        return versao;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }

    public LoginJson getResponse() {
        return response;
    }

    // Bandeira do passageiro
    public class Bandeira implements Serializable {

        private static final long serialVersionUID = 8815370529630771164L;
        /**
         * Bandeira and Funcionario are non-static inner classes, so building either in code needs
         * an enclosing LoginObj instance.
         */
        private String agregadora;

        // "0": a bandeira não é agregadora
        public String getAgregadora() {
            return agregadora;
        }
    }

    // Vínculo do passageiro como funcionário de uma empresa cliente
    public class Funcionario implements Serializable {

        private static final long serialVersionUID = 5130479215368270922L;
        private String id;
        /**
         * All four fields are Strings, including the two acceptance values, so callers compare
         * their text rather than test a boolean.
         */
        private String status;
        private String aceita_ticket;
        private String aceita_voucher;

        public String getId() {
            return id;
        }

        public String getStatus() {
            return status;
        }

        public String getAceitaTicket() {
            return aceita_ticket;
        }

        public String getAceitaVoucher() {
            return aceita_voucher;
        }
    }
}
