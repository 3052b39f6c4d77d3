/*
 * Saves a passenger address. The caller sets a user id and a MeuEnderecoObj, both transient, and
 * the reply is another MeuEnderecoObj whose getId() gives the stored address id. MeuEnderecoObj
 * and Cidade are inner classes, so each needs an enclosing TratarEnderecoObj and is created as
 * obj.new MeuEnderecoObj(). An address carries its city both as name and UF strings and as a
 * nested Cidade holding an id and uf_id.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Grava um endereço do passageiro (favorito). A resposta traz o endereço gravado, com o id
 */
public class TratarEnderecoObj extends DefaultObj {

    private static final long serialVersionUID = 3297741925519632864L;
    private transient String user_id;
    /**
     * The request address is left out of Java serialization, while response, the reply's address,
     * is kept.
     */
    private transient MeuEnderecoObj endereco;
    private MeuEnderecoObj response;

    public TratarEnderecoObj() {
        super();
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public MeuEnderecoObj getEndereco() {
        return endereco;
    }

    public void setEndereco(MeuEnderecoObj endereco) {
        this.endereco = endereco;
    }

    public MeuEnderecoObj getResponse() {
        return response;
    }

    // Endereço enviado ao servidor (em JSON) e devolvido por ele
    public class MeuEnderecoObj {
        /**
         * id has a setter as well as a getter, so the same class serves both to send an address
         * with an id and to read the id back from the reply.
         */
        private String id;
        private String cliente_id;
        private String apelido;
        private String endereco;
        private String bairro;
        private String cep;
        private String complemento;
        /**
         * Boxed Doubles, so unset coordinates stay null instead of 0.0.
         */
        private Double lat;
        private Double lng;
        private String nome_cidade;
        private String nome_uf;
        /**
         * Null until set or filled by the reply.
         */
        private Cidade cidade;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setCliente_id(String cliente_id) {
            this.cliente_id = cliente_id;
        }

        public void setApelido(String apelido) {
            this.apelido = apelido;
        }

        public void setEndereco(String endereco) {
            this.endereco = endereco;
        }

        public void setBairro(String bairro) {
            this.bairro = bairro;
        }

        public void setCep(String cep) {
            this.cep = cep;
        }

        public void setComplemento(String complemento) {
            this.complemento = complemento;
        }

        public void setLat(Double lat) {
            this.lat = lat;
        }

        public void setLng(Double lng) {
            this.lng = lng;
        }

        public void setNome_cidade(String nome_cidade) {
            this.nome_cidade = nome_cidade;
        }

        public void setNome_uf(String nome_uf) {
            this.nome_uf = nome_uf;
        }

        public Cidade getCidade() {
            return cidade;
        }

        public void setCidade(Cidade cidade) {
            this.cidade = cidade;
        }
    }

    // Cidade do endereço, pelo id do servidor
    public class Cidade {
        /**
         * The city id is a String while uf_id is an Integer; nome_cidade can be set but has no
         * getter here.
         */
        private String id;
        private String nome_cidade;
        private Integer uf_id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setNome_cidade(String nome_cidade) {
            this.nome_cidade = nome_cidade;
        }

        public Integer getUf_id() {
            return uf_id;
        }

        public void setUf_id(Integer uf_id) {
            this.uf_id = uf_id;
        }
    }
}
