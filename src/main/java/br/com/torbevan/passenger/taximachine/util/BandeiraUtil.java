/*
 * Keeps the voucher card brand list in a static field backed by JSON in the SHARED_PREFS
 * preferences, so it survives a restart. setListaBandeiras updates both, and getListaBandeiras
 * reads the preferences only while the field is null.
 */
package br.com.torbevan.passenger.taximachine.util;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.torbevan.passenger.taximachine.obj.json.BandeiraConfiguracaoObj;

import com.google.gson.Gson;

/**
 * Bandeiras aceitas no pagamento por voucher, recebidas na configuração e guardadas nas preferências
 */
public class BandeiraUtil {

    private static final String PREF_BANDEIRAS = "BandeiraUtil_bandeiras_voucher";

    private static BandeiraConfiguracaoObj.BandeiraVoucher[] listaBandeiras;

    public static void setListaBandeiras(Context context, BandeiraConfiguracaoObj.BandeiraVoucher[] bandeiras) {
        listaBandeiras = bandeiras;

        SharedPreferences.Editor editor = context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).edit();
        // A null list stores null, so a read after a restart also returns null. commit writes
        // synchronously before returning.
        editor.putString(PREF_BANDEIRAS, bandeiras == null ? null : new Gson().toJson(bandeiras));
        editor.commit();
    }

    // Lista salva na última configuração (null se a bandeira não aceita voucher)
    public static BandeiraConfiguracaoObj.BandeiraVoucher[] getListaBandeiras(Context context) {
        // While the field is null, whether never set or set to null, every call reads the
        // preferences again.
        if (listaBandeiras == null) {
            String json = context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).getString(PREF_BANDEIRAS, null);
            if (json != null) {
                listaBandeiras = new Gson().fromJson(json, BandeiraConfiguracaoObj.BandeiraVoucher[].class);
            }
        }
        return listaBandeiras;
    }
}
