/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Recusa de um pedido: vira a resposta {success:false, errors:[...]} ou, num erro de validação de um campo,
 * {success:false, errors:[], validationErrors:[{field, message}]}, como o app lê em DefaultObj.
 */
package br.com.torbevan.stubs.servidor;

public class Recusa extends RuntimeException {

    private static final long serialVersionUID = 1L;

    // Campo do erro de validação; null: erro geral (errors)
    final String campo;

    public Recusa(String mensagem) {
        this(null, mensagem);
    }

    private Recusa(String campo, String mensagem) {
        super(mensagem);
        this.campo = campo;
    }

    public static Recusa validacao(String campo, String mensagem) {
        return new Recusa(campo, mensagem);
    }
}
