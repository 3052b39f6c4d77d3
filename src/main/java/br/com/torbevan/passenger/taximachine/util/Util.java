/*
 * Static helpers for the passenger app. They cover build and resource settings (server URL per
 * environment, country code, app key), alert and input dialogs built on AlertDialog, fonts,
 * location checks and distances, address and phone text handling, number, currency, time and date
 * formatting, and Firebase Analytics events. In debug builds, setEnviromentUrl stores the chosen
 * environment in the SHARED_PREFS preferences, and getURL and getBackendTag read it back through
 * getAmbiente; release builds ignore it and use production. The showMessage and showMessageAviso
 * overloads all end in mostrarDialogo, which falls back to a Toast when there is no live Activity.
 */
package br.com.torbevan.passenger.taximachine.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import br.com.torbevan.passenger.taximachine.BuildConfig;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.gps.GPSDataObj;
import br.com.torbevan.passenger.taximachine.obj.enumerator.TipoBandeiraEnum;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.telas.EnderecoObj;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class Util {

    // Ambientes de teste escolhidos na tela de login (ver permiteAlterarAmbiente)
    public static final String CONFIG_AMBIENTE_DESENV = "desenv";
    public static final String CONFIG_AMBIENTE_HOMOL = "homol";

    // Código do pedido de permissão de localização (onRequestPermissionsResult)
    private static final int REQUEST_PERMISSAO_LOCALIZACAO = 1010;

    private static final String TAG = "TXM";
    /**
     * Preferences key for the environment chosen in debug builds; setEnviromentUrl writes it and
     * getAmbiente reads it.
     */
    private static final String PREF_AMBIENTE = "Util_ambiente";

    // Formato das datas enviadas pelo servidor
    private static final String FORMATO_DATA_HORA_SERVIDOR = "yyyy-MM-dd HH:mm:ss";

    // DDI do Brasil: outros valores em settings.xml indicam bandeira internacional
    private static final String DDI_BRASIL = "55";

    /**
     * Used for the decimal comma and month names whatever the device locale is.
     */
    private static final Locale LOCALE_BRASIL = new Locale("pt", "BR");

    // Abreviações usadas para encurtar endereços
    private static final String[][] ABREVIACOES = {
            {"Avenida", "Av."},
            {"Rua", "R."},
            {"Travessa", "Tv."},
            {"Rodovia", "Rod."},
            {"Estrada", "Estr."},
            {"Alameda", "Al."},
            {"Praça", "Pç."}
    };

    /**
     * Whitespace-only text also counts as empty, e.g. "  " gives true.
     */
    public static boolean ehVazio(String valor) {
        return valor == null || valor.trim().length() == 0;
    }

    public static String getSafeString(String valor) {
        return valor == null ? "" : valor;
    }

    public static void log(String msg) {
        // String.valueOf turns a null message into the text null, so Log.d always gets a string.
        Log.d(TAG, String.valueOf(msg));
    }

    // Versão de teste (flavor "trial"): só o build decide, nada em tempo de execução
    public static boolean isTrial(Context context) {
        return "trial".equals(BuildConfig.FLAVOR);
    }

    /* ---------------- Configurações do build (settings.xml) ---------------- */

    public static String getAppKey(Context context) {
        return context.getString(R.string.app_key);
    }

    // Endereço do servidor da bandeira no ambiente atual
    public static String getURL(Context context) {
        // With no stored environment, or in a release build where getAmbiente returns null, this
        // falls through to the production URL.
        String ambiente = getAmbiente(context);
        if (CONFIG_AMBIENTE_DESENV.equals(ambiente)) {
            return context.getString(R.string.url_servidor_desenv);
        } else if (CONFIG_AMBIENTE_HOMOL.equals(ambiente)) {
            return context.getString(R.string.url_servidor_homol);
        }
        return context.getString(R.string.url_servidor);
    }

    // Endereço do servidor de verificação do telefone por SMS
    public static String getURLSMS(Context context) {
        return context.getString(R.string.url_servidor_sms);
    }

    // Troca de ambiente só em builds de depuração
    public static boolean permiteAlterarAmbiente(Context context) {
        return BuildConfig.DEBUG;
    }

    public static void setEnviromentUrl(Context context, String ambiente) {
        // Same preferences file that getAmbiente reads; commit writes synchronously, so the next
        // getURL call sees the new value.
        SharedPreferences.Editor editor = context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).edit();
        editor.putString(PREF_AMBIENTE, ambiente);
        editor.commit();
    }

    private static String getAmbiente(Context context) {
        // Release builds ignore any stored value, so a leftover preference cannot change their
        // server.
        if (!permiteAlterarAmbiente(context)) {
            return null;
        }
        return context.getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE).getString(PREF_AMBIENTE, null);
    }

    // Sigla do ambiente: dv = desenvolvimento, hm = homologação, pr = produção
    public static String getBackendTag(Context context) {
        String ambiente = getAmbiente(context);
        if (CONFIG_AMBIENTE_DESENV.equals(ambiente)) {
            return "dv";
        } else if (CONFIG_AMBIENTE_HOMOL.equals(ambiente)) {
            return "hm";
        }
        return "pr";
    }

    // Servidor (host:porta) do ambiente atual
    public static String getBackendDomain(Context context) {
        return Uri.parse(getURL(context)).getAuthority();
    }

    public static String getAppVersionFormated(Context context) {
        return "Versão " + BuildConfig.VERSION_NAME;
    }

    public static String getAppVersionWithDomain(Context context) {
        return BuildConfig.VERSION_NAME + " - " + getBackendDomain(context);
    }

    // Login pelo CPF em vez do e-mail
    public static boolean getLoginCPF(Context context) {
        return context.getResources().getBoolean(R.bool.login_cpf);
    }

    public static boolean isInternacional(Context context) {
        // Any country code in the resource other than 55 counts as international.
        return !DDI_BRASIL.equals(context.getString(R.string.ddi_pais));
    }

    // DDI do país da bandeira, ex.: +55
    public static String getInternacional(Context context) {
        return "+" + context.getString(R.string.ddi_pais);
    }

    /* ---------------- Tipo da bandeira ---------------- */

    public static boolean isTaxiExecutivo(Context context) {
        // Loads the client setup on every call and compares its stored type with the enum's data
        // value.
        return TipoBandeiraEnum.EXECUTIVO.getData().equals(ClienteSetupObj.carregar(context).getTipoBandeira());
    }

    public static boolean isMotoTaxi(Context context) {
        return TipoBandeiraEnum.MOTOTAXI.getData().equals(ClienteSetupObj.carregar(context).getTipoBandeira());
    }

    /* ---------------- Mensagens e diálogos ---------------- */

    public static void showMessageAviso(Context context, String msg) {
        showMessageAviso(context, msg, null);
    }

    public static void showMessageAviso(Context context, int msgResId) {
        showMessageAviso(context, context.getString(msgResId), null);
    }

    public static void showMessageAviso(Context context, int msgResId, ICallback callback) {
        showMessageAviso(context, context.getString(msgResId), callback);
    }

    // O callback é chamado quando o usuário pressiona OK
    public static void showMessageAviso(Context context, String msg, ICallback callback) {
        // Fixed aviso title, no icon (0) and a single OK button, because both cancel arguments are
        // null.
        mostrarDialogo(context, context.getString(R.string.aviso), 0, msg,
                context.getString(R.string.ok), callback, null, null);
    }

    // Pergunta ao usuário: botões Sim/Não (simNao) ou OK/Cancelar
    public static void showMessageAviso(Context context, String msg, boolean simNao, ICallback callbackSim, ICallback callbackNao) {
        // When simNao is false, the negative label is the platform's own cancel string.
        mostrarDialogo(context, context.getString(R.string.aviso), 0, msg,
                context.getString(simNao ? R.string.sim : R.string.ok), callbackSim,
                context.getString(simNao ? R.string.nao : android.R.string.cancel), callbackNao);
    }

    public static void showMessage(Context context, String titulo, int iconeResId, String msg) {
        showMessage(context, titulo, iconeResId, msg, null);
    }

    public static void showMessage(Context context, int tituloResId, int iconeResId, int msgResId, ICallback callback) {
        showMessage(context, context.getString(tituloResId), iconeResId, context.getString(msgResId), callback);
    }

    // iconeResId = 0: sem ícone
    public static void showMessage(Context context, String titulo, int iconeResId, String msg, ICallback callback) {
        mostrarDialogo(context, titulo, iconeResId, msg, context.getString(R.string.ok), callback, null, null);
    }

    private static void mostrarDialogo(Context context, String titulo, int iconeResId, String msg,
                                       String textoOk, final ICallback callbackOk,
                                       String textoCancelar, final ICallback callbackCancelar) {
        // A finishing Activity can no longer show a window, so it also gets the Toast; on this
        // path neither callback is ever called.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            // Sem tela para o diálogo (ex.: contexto da aplicação): mostra só o texto
            Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(textoOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The callback gets null for both arguments; it only signals which button
                        // was pressed.
                        if (callbackOk != null) {
                            callbackOk.callback(null, null);
                        }
                    }
                });
        if (iconeResId != 0) {
            builder.setIcon(iconeResId);
        }
        // A null label gives a single-button dialog; a label with a null callbackCancelar still
        // adds a button that just closes the dialog.
        if (textoCancelar != null) {
            builder.setNegativeButton(textoCancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (callbackCancelar != null) {
                        callbackCancelar.callback(null, null);
                    }
                }
            });
        }
        builder.show();
    }

    /**
     * Lista de opções com título e mensagem. O callback recebe o índice (Integer) da opção escolhida;
     * fechar o diálogo sem escolher não chama o callback.
     */
    public static Dialog showMultipleOptionsDialogWithMessage(Context context, String titulo, String mensagem,
                                                              Object[] opcoes, final ICallback callback) {
        // Each option is shown through String.valueOf, so its toString text is the label and a
        // null entry shows as null.
        CharSequence[] itens = new CharSequence[opcoes.length];
        for (int i = 0; i < opcoes.length; i++) {
            itens[i] = String.valueOf(opcoes[i]);
        }

        // Título e mensagem juntos no cabeçalho: o AlertDialog não mostra mensagem e lista ao mesmo tempo
        int margem = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout cabecalho = new LinearLayout(context);
        cabecalho.setOrientation(LinearLayout.VERTICAL);
        // margem is 24dp in pixels, e.g. density 2.0 gives 48 px; there is no bottom padding, so
        // the list starts right below the text.
        cabecalho.setPadding(margem, margem, margem, 0);

        TextView txtTitulo = new TextView(context);
        txtTitulo.setText(titulo);
        txtTitulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        txtTitulo.setTypeface(getCustomFontBold(context));
        cabecalho.addView(txtTitulo);

        if (!ehVazio(mensagem)) {
            TextView txtMensagem = new TextView(context);
            txtMensagem.setText(mensagem);
            txtMensagem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Half the margin (12dp) separates the message from the title.
            txtMensagem.setPadding(0, margem / 2, 0, 0);
            cabecalho.addView(txtMensagem);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCustomTitle(cabecalho)
                .setItems(itens, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // which is the zero-based position in opcoes, boxed to Integer;
                            // tapping an item also closes the dialog.
                            callback.callback(null, which);
                        }
                    }
                });
        // Returned so the caller can close it from code.
        return builder.show();
    }

    /**
     * Diálogo com um campo de texto (id R.id.editText).
     * O callback positivo recebe o texto digitado como segundo parâmetro.
     *
     * @return a view do conteúdo do diálogo, que contém o campo
     */
    public static View showEditTextDialog(Context context, int tituloResId, int mensagemResId, String valorInicial,
                                          int positivoResId, final ICallback callbackPositivo,
                                          int negativoResId, final ICallback callbackNegativo) {
        final EditText edt = new EditText(context);
        // The fixed id lets the caller find the field with findViewById in the returned layout.
        edt.setId(R.id.editText);
        edt.setSingleLine(true);
        edt.setText(valorInicial);

        FrameLayout layout = new FrameLayout(context);
        // 20dp converted to pixels for the side padding only; there is no vertical padding.
        int margem = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(margem, 0, margem, 0);
        layout.addView(edt);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(tituloResId)
                .setMessage(mensagemResId)
                .setView(layout)
                .setCancelable(false)
                .setPositiveButton(positivoResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callbackPositivo != null) {
                            // The text is read at click time, so it holds whatever the user typed;
                            // the button then closes the dialog as AlertDialog buttons do by
                            // default.
                            callbackPositivo.callback(null, edt.getText().toString());
                        }
                    }
                })
                .setNegativeButton(negativoResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callbackNegativo != null) {
                            callbackNegativo.callback(null, null);
                        }
                    }
                })
                .show();

        // Returns the padding FrameLayout, not the EditText or the dialog.
        return layout;
    }

    public static ProgressDialog getProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; in that case nothing happens.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Marca ou desmarca a caixa: o estado fica na tag (Boolean) da imagem
    public static void atualizarCheckbox(Context context, ImageView img) {
        // A missing tag (null) counts as unchecked, so the first call checks the box.
        boolean marcado = !Boolean.TRUE.equals(img.getTag());
        img.setTag(marcado);
        img.setImageResource(marcado ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
        // Checked boxes take the theme's primary color and unchecked ones the hint color, applied
        // as a tint over the drawable.
        int cor = marcado ? StyleUtil.getThemeColorPrimary(context) : ContextCompat.getColor(context, R.color.text_color_hint);
        ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(cor));
    }

    // Id do recurso de cor do atributo do tema
    public static int getAttributeColor(Context context, int attrResId) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true; resourceId stays 0 when the attribute holds a literal color instead
        // of a reference, or when the theme does not define it.
        context.getTheme().resolveAttribute(attrResId, typedValue, true);
        return typedValue.resourceId;
    }

    // Desenha o layout num bitmap (ícone de marcador do mapa)
    public static Drawable generateMarker(Context context, int layoutResId) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        // UNSPECIFIED lets the view take its natural size; the size argument 0 is ignored in this
        // mode.
        int especificacao = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(especificacao, especificacao);
        // At least 1 px in each direction, because Bitmap.createBitmap throws on a zero width or
        // height.
        int largura = Math.max(view.getMeasuredWidth(), 1);
        int altura = Math.max(view.getMeasuredHeight(), 1);
        // layout must run before draw so the children have positions inside the bitmap.
        view.layout(0, 0, largura, altura);

        Bitmap bitmap = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /* ---------------- Fontes ---------------- */
    // Sem os arquivos das fontes originais: famílias do sistema no peso equivalente

    public static Typeface getCustomFontMedium(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getCustomFontBold(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }

    public static Typeface getCustomFontNextRegular(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getCustomFontNextDemiBold(Context context) {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface getCustomFontNextHeavy(Context context) {
        return Typeface.create("sans-serif-black", Typeface.BOLD);
    }

    public static Typeface getCustomFontNextCondensedHeavy(Context context) {
        return Typeface.create("sans-serif-condensed", Typeface.BOLD);
    }

    /* ---------------- Localização ---------------- */

    // Coordenada zerada ou indefinida (a ordem lat/lng não importa)
    public static boolean invalidPosition(double coord1, double coord2) {
        // Exact zero on either coordinate counts as invalid, e.g. (-23.5, 0) gives true, as does
        // NaN.
        return coord1 == 0 || coord2 == 0 || Double.isNaN(coord1) || Double.isNaN(coord2);
    }

    public static boolean invalidPosition(EnderecoObj endereco) {
        // The null checks come before the call, because getLat and getLng return objects that are
        // unboxed when passed on.
        return endereco == null || endereco.getLat() == null || endereco.getLng() == null
                || invalidPosition(endereco.getLat(), endereco.getLng());
    }

    public static boolean invalidPosition(GPSDataObj gps) {
        return gps == null || invalidPosition(gps.getLatitude(), gps.getLongitude());
    }

    /**
     * Parameters come as both longitudes, then both latitudes; Location.distanceBetween takes
     * lat1, lng1, lat2, lng2, so they are reordered. The result is in meters with float precision.
     */
    public static Double calcularDistanciaMetrosByLongLat(double lng1, double lng2, double lat1, double lat2) {
        float[] resultado = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, resultado);
        return (double) resultado[0];
    }

    public static Double calcularDistanciaMetrosByLongLat(LatLng ponto1, LatLng ponto2) {
        return calcularDistanciaMetrosByLongLat(ponto1.longitude, ponto2.longitude, ponto1.latitude, ponto2.latitude);
    }

    // Posição desconhecida conta como distante
    public static Double calcularDistanciaMetrosByLongLat(GPSDataObj ponto1, GPSDataObj ponto2) {
        if (ponto1 == null || ponto2 == null) {
            // Double.MAX_VALUE makes any comparison against a distance limit treat the points as
            // far apart.
            return Double.MAX_VALUE;
        }
        return calcularDistanciaMetrosByLongLat(ponto1.getLongitude(), ponto2.getLongitude(), ponto1.getLatitude(), ponto2.getLatitude());
    }

    public static boolean hasLocationPermission(Activity activity, boolean solicitar) {
        // Either fine or coarse permission is enough.
        boolean permitido = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!permitido && solicitar) {
            // The request is asynchronous: the returned value still reflects the state before the
            // user answers, and the answer arrives in the activity's onRequestPermissionsResult
            // with code 1010.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_PERMISSAO_LOCALIZACAO);
        }
        return permitido;
    }

    // Idioma das respostas do geocode
    public static String getBrasilLocale() {
        return "pt-BR";
    }

    /* ---------------- Endereços ---------------- */

    // Abrevia os tipos de logradouro e corta no tamanho máximo
    public static String addressCompressor(String endereco, int tamanhoMaximo) {
        // Null and strings within the limit come back unchanged; abbreviation only starts once the
        // text is too long.
        if (endereco == null || endereco.length() <= tamanhoMaximo) {
            return endereco;
        }
        String resultado = endereco;
        for (String[] abreviacao : ABREVIACOES) {
            // Whole-word, case-insensitive replacement, e.g. with tamanhoMaximo 12, "Avenida
            // Brasil, 100" (19 chars) becomes "Av. Brasil, 100" (15), which is still too long.
            resultado = Pattern.compile("\\b" + abreviacao[0] + "\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(resultado).replaceAll(abreviacao[1]);
        }
        if (resultado.length() > tamanhoMaximo) {
            // Trimmed after the cut, so the result can be shorter than the limit but never longer;
            // the example above ends as "Av. Brasil,".
            resultado = resultado.substring(0, tamanhoMaximo).trim();
        }
        return resultado;
    }

    // "Rua X, 123" -> "Rua X"
    public static String retirarNumeroEndereco(String endereco) {
        int virgula = posicaoNumeroEndereco(endereco);
        // Text before the last comma, trimmed; with no number after it the input comes back
        // unchanged, and null stays null.
        return virgula < 0 ? endereco : endereco.substring(0, virgula).trim();
    }

    // "Rua X, 123" -> "123"
    public static String retornarNumeroEndereco(String endereco) {
        int virgula = posicaoNumeroEndereco(endereco);
        // Returns an empty string, never null, when there is no number.
        return virgula < 0 ? "" : endereco.substring(virgula + 1).trim();
    }

    // Posição da vírgula antes do número do endereço, ou -1
    private static int posicaoNumeroEndereco(String endereco) {
        if (endereco == null) {
            return -1;
        }
        int virgula = endereco.lastIndexOf(',');
        // Only the last comma counts, and the text after it must start with a digit: "Rua X, 123
        // apto 4" qualifies, but "Rua X, Centro" does not.
        if (virgula < 0 || !endereco.substring(virgula + 1).trim().matches("\\d.*")) {
            return -1;
        }
        return virgula;
    }

    public static String apenasAlfanumericos(String valor) {
        // ASCII only, so accented letters are removed too, e.g. "São-1" gives "So1".
        return valor == null ? null : valor.replaceAll("[^A-Za-z0-9]", "");
    }

    public static String extractOnlyNumbers(String valor) {
        // Null gives an empty string (apenasAlfanumericos keeps null instead), so the phone
        // helpers below need no null check.
        return valor == null ? "" : valor.replaceAll("[^0-9]", "");
    }

    /* ---------------- Documentos e telefone ---------------- */

    public static boolean validarCpf(Context context, String cpf) {
        // The mask is stripped first, so "123.456.789-09" and "12345678909" are checked the same
        // way.
        return IdentifierUtil.validaCPF(extractOnlyNumbers(cpf));
    }

    // DDD + 8 dígitos (fixo) ou DDD + 9 + 8 dígitos (celular); aceita o número com ou sem máscara
    public static boolean validarTelefoneFormatado(String telefone) {
        String numeros = extractOnlyNumbers(telefone);
        // The first pattern takes 10 digits with both area-code digits 1-9; the second takes 11
        // digits with a 9 after the area code, e.g. "(11) 98765-4321" becomes 11987654321 and
        // matches the second.
        return numeros.matches("[1-9][1-9]\\d{8}") || numeros.matches("[1-9][1-9]9\\d{8}");
    }

    // Só os dígitos do telefone, ou null se não houver
    public static String sanitizaNumeroTelefone(String telefone) {
        String numeros = extractOnlyNumbers(telefone);
        // Null input and input with no digits both give null.
        return numeros.length() == 0 ? null : numeros;
    }

    // +DDI seguido do número sem zeros à esquerda, ex.: +5511999998888
    public static String formataNumeroTelefoneInternacionalSemZeros(Context context, String telefone) {
        // Leading zeros are dropped after the mask is removed, e.g. with country code 55, "011
        // 99999-8888" gives +5511999998888.
        return "+" + context.getString(R.string.ddi_pais) + extractOnlyNumbers(telefone).replaceFirst("^0+", "");
    }

    /* ---------------- Valores ---------------- */

    // Valor com 2 casas decimais, precedido da sigla da moeda (R$ se não houver) quando semSigla = false
    public static String getCurrencyValue(String valor, String siglaMoeda, boolean semSigla) {
        // The pt-BR format uses a dot for thousands and a comma for decimals, e.g. "1234.5" gives
        // "1.234,50".
        NumberFormat nf = NumberFormat.getNumberInstance(LOCALE_BRASIL);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        // valor goes through Double.parseDouble, so it needs a dot decimal ("12.5", not "12,5");
        // null or non-numeric text throws.
        String numero = nf.format(Double.parseDouble(valor));
        if (semSigla) {
            return numero;
        }
        // A blank sigla falls back to R$, with a space before the number.
        return (ehVazio(siglaMoeda) ? "R$" : siglaMoeda) + " " + numero;
    }

    public static String formatarMoeda(double valor, String siglaMoeda) {
        // String.valueOf of the double, e.g. 12.5 gives "12.5", then the same path as
        // getCurrencyValue.
        return getCurrencyValue(String.valueOf(valor), siglaMoeda, false);
    }

    // Número com as casas decimais pedidas; arredondarParaCima: ex.: 4,2 min -> 5 min
    public static String getNumberFormattedValue(String valor, int casasDecimais, boolean arredondarParaCima) {
        // Blank input returns an empty string instead of throwing, unlike getCurrencyValue.
        if (ehVazio(valor)) {
            return "";
        }
        NumberFormat nf = NumberFormat.getNumberInstance(LOCALE_BRASIL);
        nf.setMinimumFractionDigits(casasDecimais);
        nf.setMaximumFractionDigits(casasDecimais);
        // CEILING rounds toward positive infinity, so with 0 places 4.2 gives 5 but -4.2 gives -4;
        // HALF_UP gives 4.5 to 5 and 4.4 to 4.
        nf.setRoundingMode(arredondarParaCima ? RoundingMode.CEILING : RoundingMode.HALF_UP);
        return nf.format(Double.parseDouble(valor));
    }

    // Distância em metros: "850 m" ou "1,2 km"
    public static String getDistanciaFormatada(double metros) {
        // The check comes before rounding, so 849.6 gives "850 m" and 999.7 gives "1000 m".
        if (metros < 1000) {
            return Math.round(metros) + " m";
        }
        NumberFormat nf = NumberFormat.getNumberInstance(LOCALE_BRASIL);
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        // One decimal with a comma, e.g. 1234 gives "1,2 km".
        return nf.format(metros / 1000) + " km";
    }

    // Segundos: "5 min" ou "1 h 5 min"
    public static String formataTempo(Context context, String segundos) {
        // Seconds are rounded up to whole minutes, e.g. "61" gives 2 and "3900" gives 65, shown as
        // 1 h 5 followed by the R.string.min unit; non-numeric text throws.
        long minutos = (long) Math.ceil(Double.parseDouble(segundos) / 60);
        String min = context.getString(R.string.min);
        if (minutos < 60) {
            return minutos + " " + min;
        }
        return (minutos / 60) + " h " + (minutos % 60) + " " + min;
    }

    /* ---------------- Datas ---------------- */

    // yyyy-MM-dd
    public static String getSQLDate(Date data) {
        // Locale.US keeps ASCII digits on any device; each call builds its own formatter, so
        // concurrent callers share no SimpleDateFormat.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(data);
    }

    // HH:mm
    public static String getStrTime(Date data) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(data);
    }

    // dd/MM/yyyy HH:mm:ss (a agenda da chamada tira os segundos)
    public static String getStrDataHora(Date data) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(data);
    }

    // "2024-03" -> "Março de 2024"
    public static String formataMesAno(String mesAno) {
        try {
            // Text that cannot be parsed as yyyy-MM comes back unchanged.
            Date data = new SimpleDateFormat("yyyy-MM", Locale.US).parse(mesAno);
            String texto = new SimpleDateFormat("MMMM 'de' yyyy", LOCALE_BRASIL).format(data);
            // pt-BR month names are lowercase, so only the first letter is raised: "março de 2024"
            // becomes "Março de 2024".
            return texto.substring(0, 1).toUpperCase(LOCALE_BRASIL) + texto.substring(1);
        } catch (ParseException e) {
            return mesAno;
        }
    }

    // Segundos passados desde a data/hora do servidor
    public static long calcularIntervaloTempo(String dataHora) throws ParseException {
        // Parsed in the device's default time zone; the result is negative when the server time
        // lies ahead of the device clock.
        Date data = new SimpleDateFormat(FORMATO_DATA_HORA_SERVIDOR, Locale.US).parse(dataHora);
        return (System.currentTimeMillis() - data.getTime()) / 1000;
    }

    // Push com validade (yyyy-MM-dd HH:mm:ss) já vencida; sem validade não expira
    public static boolean pushIsExpired(String dataExpiracao) {
        if (ehVazio(dataExpiracao)) {
            return false;
        }
        try {
            return new SimpleDateFormat(FORMATO_DATA_HORA_SERVIDOR, Locale.US).parse(dataExpiracao).before(new Date());
        } catch (ParseException e) {
            // A date that cannot be parsed counts as not expired, the same as no date.
            return false;
        }
    }

    /* ---------------- Firebase Analytics ---------------- */

    // Evento = categoria; ação, rótulo e valor como parâmetros
    public static void logFAEvent(FirebaseAnalytics firebaseAnalytics, String categoria, String acao, String rotulo, Integer valor) {
        // The event name is categoria with every other character replaced by _, e.g. "Tela
        // Inicial" gives Tela_Inicial; a null categoria throws.
        Bundle params = new Bundle();
        // acao is always put, even when it is null.
        params.putString("acao", acao);
        if (rotulo != null) {
            params.putString("rotulo", rotulo);
        }
        if (valor != null) {
            // The Integer is widened to long under Firebase's standard value parameter.
            params.putLong(FirebaseAnalytics.Param.VALUE, valor);
        }
        // Nome de evento aceito pelo Firebase: letras, dígitos e _
        firebaseAnalytics.logEvent(categoria.replaceAll("[^A-Za-z0-9_]", "_"), params);
    }
}
