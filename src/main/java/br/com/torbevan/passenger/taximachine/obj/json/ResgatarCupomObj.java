/*
 * Carries a coupon redemption request, made of a user id and a coupon code set by the caller,
 * along with the server's reply. The reply gives the coupon code and the payment types the coupon
 * applies to, and possuiTipoPagamento tells whether a given payment method qualifies.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import br.com.torbevan.passenger.taximachine.obj.DefaultObj;

/**
 * Resgate de um cupom de desconto pelo código
 */
public class ResgatarCupomObj extends DefaultObj {

    private static final long serialVersionUID = 4602718435093356127L;
    private transient String user_id;
    private transient String codigo_cupom;
    private ResgatarCupomJson response;

    public ResgatarCupomObj() {
        super();
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getCodigoCupom() {
        return codigo_cupom;
    }

    public void setCodigoCupom(String codigo_cupom) {
        this.codigo_cupom = codigo_cupom;
    }

    public ResgatarCupomJson getResponse() {
        return response;
    }

    public class ResgatarCupomJson {

        private String codigo;
        // Formas de pagamento em que o cupom vale
        private TipoPagamentoObj[] tipos_pagamento;

        public String getCodigo() {
            return codigo;
        }

        public TipoPagamentoObj[] getTipos_pagamento() {
            return tipos_pagamento;
        }

        /**
         * Scans tipos_pagamento in order and returns true at the first entry whose code matches
         * tipoPagamento.getTipo() through isTipo. For example, types [D, C] checked against C give
         * true at the second entry, and an empty array gives false. A null array or a null
         * argument throws NullPointerException.
         */
        public boolean possuiTipoPagamento(TipoPagamentoObj tipoPagamento) {
            for (TipoPagamentoObj tipo : tipos_pagamento) {
                if (tipo.isTipo(tipoPagamento.getTipo())) {
                    return true;
                }
            }
            return false;
        }
    }
}
