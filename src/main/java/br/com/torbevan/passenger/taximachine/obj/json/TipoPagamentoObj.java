/*
 * Describes one payment method by a one-letter code and a display name, with an optional array of
 * app discounts. isTipo compares the code with the constants below, and hasDesconto guards reads
 * of desconto_app. Each DescontoObj formats its percentage for the device's locale.
 */
package br.com.torbevan.passenger.taximachine.obj.json;

import android.content.Context;

import androidx.core.os.ConfigurationCompat;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * Forma de pagamento aceita pela bandeira, com os descontos oferecidos nela
 */
public class TipoPagamentoObj implements Serializable {

    private static final long serialVersionUID = 3408215906694753288L;

    // Tipos de pagamento
    public static final String DINHEIRO = "D";
    public static final String CREDITO = "C";
    public static final String DEBITO = "B";
    public static final String E_TICKET = "T";
    public static final String VOUCHER = "V";
    public static final String CARTAO_APP = "A";

    private String tipo;
    private String nome;
    private DescontoObj[] desconto_app;

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public boolean isTipo(String tipo) {
        // A null tipo gives false, and so does a null argument, since equals(null) is false. For
        // example, tipo "C" gives true for CREDITO and false for DEBITO.
        return this.tipo != null && this.tipo.equals(tipo);
    }

    public String getNome() {
        return nome;
    }

    public DescontoObj[] getDesconto_app() {
        return desconto_app;
    }

    public boolean hasDesconto() {
        // True only for a non-null, non-empty array, so once it returns true, getDesconto_app()[0]
        // can be read without a null or bounds error.
        return desconto_app != null && desconto_app.length > 0;
    }

    /**
     * Inner class, so Java serialization of a DescontoObj also writes its enclosing
     * TipoPagamentoObj through the hidden outer reference.
     */
    public class DescontoObj implements Serializable {

        private static final long serialVersionUID = -1726054983329511047L;
        private Float perc_desconto;

        public Float getPerc_desconto() {
            return perc_desconto;
        }

        // Percentual formatado no idioma do aparelho, até 2 casas decimais
        public String getDescontoString(Context ctx) {
            // Takes the first locale of the context's configuration, not Locale.getDefault(). For
            // example, 12.5 prints as 12,5 under pt-BR and as 12.5 under en-US.
            NumberFormat nf = NumberFormat.getNumberInstance(ConfigurationCompat.getLocales(ctx.getResources().getConfiguration()).get(0));
            nf.setMaximumFractionDigits(2);
            // A null perc_desconto makes NumberFormat.format throw IllegalArgumentException.
            return nf.format(perc_desconto);
        }
    }
}
