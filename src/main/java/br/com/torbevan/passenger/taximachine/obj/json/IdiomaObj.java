/*
 * Carries the response listing extra languages as IdiomaJson id and name pairs, returned by
 * getResponse without copying.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Idiomas extras que o passageiro pode exigir do taxista
 */
public class IdiomaObj extends DefaultObj {

    private static final long serialVersionUID = -3978045218561736310L;
    private IdiomaJson[] response;

    public IdiomaObj() {
        super();
    }

    public IdiomaJson[] getResponse() {
        return response;
    }

    /**
     * Inner class, not static, so building one in code needs an enclosing IdiomaObj instance.
     */
    public class IdiomaJson {

        private String id;
        private String nome;

        public String getId() {
            return id;
        }

        public String getNome() {
            return nome;
        }
    }
}
