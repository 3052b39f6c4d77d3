/*
 * Shows the passenger's saved payment cards from ClienteCartoesObj and lets each one be made the
 * main card or deactivated. Tapping a row opens an options dialog, and the main card is offered
 * only deactivation. A choice goes to DefinirCartaoPrincipalService or, after confirmation,
 * DesativarCartaoService. On success the stored card array is rewritten locally with the card id
 * the server returned. atualizarLista then redraws the rows from that store, so the screen always
 * reflects ClienteCartoesObj rather than a separate copy.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.BaseFragmentActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.json.DefinirCartaoPrincipalObj;
import br.com.torbevan.passenger.taximachine.obj.json.DesativarCartaoObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteCartoesObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.servico.DefinirCartaoPrincipalService;
import br.com.torbevan.passenger.taximachine.servico.DesativarCartaoService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.StyleUtil;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cartões do passageiro para o pagamento pelo app: escolha do cartão principal e desativação de um cartão
 */
public class MeusCartoesActivity extends BaseFragmentActivity {

    /**
     * The single source for the list. Every redraw reads getCartoes from it, and every successful
     * change writes back through setCartoes.
     */
    private ClienteCartoesObj cartoesObj;
    private CartoesAdapter adapter;
    private ListView listCartoes;
    private TextView txtSemCartoes;
    private View txtInstrucaoCartoes;

    /**
     * Replaced on every request, and onPause hides the progress of the latest one.
     */
    private DefinirCartaoPrincipalService definirPrincipalService;
    private DesativarCartaoService desativarService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meuscartoes);

        inicializarView();
    }

    private void inicializarView() {
        cartoesObj = ClienteCartoesObj.getInstance(this);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(R.string.meus_cartoes);
        txtHeader.setTypeface(Util.getCustomFontNextCondensedHeavy(this));

        Button btnBackHeader = findViewById(R.id.btnBackHeader);
        btnBackHeader.setVisibility(View.VISIBLE);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });

        txtSemCartoes = findViewById(R.id.txtSemCartoes);
        txtSemCartoes.setTypeface(Util.getCustomFontNextHeavy(this));

        txtInstrucaoCartoes = findViewById(R.id.txtInstrucaoCartoes);

        listCartoes = findViewById(R.id.listCartoes);
        adapter = new CartoesAdapter(this);
        listCartoes.setAdapter(adapter);
        listCartoes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mostrarOpcoes(adapter.getItem(position));
            }
        });

        // The first draw uses the locally stored cards only. No request is made to load cards on
        // this screen.
        atualizarLista();
    }

    private void atualizarLista() {
        // The adapter is refilled from the store instead of being edited, so the rows always match
        // what was saved.
        adapter.clear();
        adapter.addAll(Arrays.asList(cartoesObj.getCartoes()));
        adapter.notifyDataSetChanged();

        // Zero cards show only the empty message. The instruction text and the list are hidden.
        boolean vazia = adapter.getCount() == 0;
        txtSemCartoes.setVisibility(vazia ? View.VISIBLE : View.GONE);
        txtInstrucaoCartoes.setVisibility(vazia ? View.GONE : View.VISIBLE);
        listCartoes.setVisibility(vazia ? View.GONE : View.VISIBLE);
    }

    private static String getDescricao(ClienteCartoesObj.CartaoObj cartao) {
        // Produces text like "Visa **** 1234" for both the rows and the dialogs.
        return cartao.getOperadora() + " **** " + cartao.getUltimos_digitos();
    }

    private boolean isPrincipal(ClienteCartoesObj.CartaoObj cartao) {
        ClienteCartoesObj.CartaoObj principal = cartoesObj.getCartaoPrincipal();
        // Cards are compared by id, so a CartaoObj rebuilt by marcarPrincipal still matches.
        return principal != null && principal.getId().equals(cartao.getId());
    }

    private void mostrarOpcoes(final ClienteCartoesObj.CartaoObj cartao) {
        final String definirPrincipal = getString(R.string.definir_cartao_principal);
        final String desativar = getString(R.string.desativar_cartao);
        // The main card is offered only deactivation, because making it main again would change
        // nothing.
        final String[] opcoes = isPrincipal(cartao) ? new String[]{desativar} : new String[]{definirPrincipal, desativar};

        Util.showMultipleOptionsDialogWithMessage(this, getDescricao(cartao), "", opcoes, new ICallback() {
            @Override
            public void callback(String erro, Serializable escolha) {
                // escolha is the index into opcoes. The choice is decided by comparing texts, not
                // by position. For a non-main card, 0 is definirPrincipal and 1 is deactivate. For
                // the main card, 0 is deactivate.
                if (definirPrincipal.equals(opcoes[(Integer) escolha])) {
                    definirPrincipal(cartao);
                } else {
                    confirmarDesativacao(cartao);
                }
            }
        });
    }

    private void confirmarDesativacao(final ClienteCartoesObj.CartaoObj cartao) {
        // Deactivation goes through a confirmation that names the card. The request is sent only
        // from the callback.
        Util.showMessageAviso(this, getString(R.string.confirmar_desativar_cartao, getDescricao(cartao)), true,
                new ICallback() {
                    @Override
                    public void callback(String erro, Serializable outrosDados) {
                        desativar(cartao);
                    }
                }, null);
    }

    private void definirPrincipal(ClienteCartoesObj.CartaoObj cartao) {
        definirPrincipalService = new DefinirCartaoPrincipalService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    public void run() {
                        // The server's cartao_cliente_id, not the tapped card, decides which card
                        // is marked. The list is redrawn after the store changes.
                        if (resposta != null && ((DefinirCartaoPrincipalObj) resposta).isSuccess()) {
                            marcarPrincipal(((DefinirCartaoPrincipalObj) resposta).getCartao_cliente_id());
                            atualizarLista();
                        } else {
                            // A failure changes nothing locally.
                            mostrarErro(msgErro);
                        }
                    }
                });
            }
        });
        // Progress is shown here, and onPause hides it.
        definirPrincipalService.setShowProgress(true);

        DefinirCartaoPrincipalObj obj = new DefinirCartaoPrincipalObj();
        obj.setUser_id(FcmConfigObj.carregar(this).getToken());
        obj.setCartao_cliente_id(cartao.getId());
        definirPrincipalService.enviar(obj);
    }

    private void desativar(ClienteCartoesObj.CartaoObj cartao) {
        desativarService = new DesativarCartaoService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    public void run() {
                        // On success the card is removed locally by the id the server returned,
                        // then the list is redrawn.
                        if (resposta != null && ((DesativarCartaoObj) resposta).isSuccess()) {
                            removerCartao(((DesativarCartaoObj) resposta).getCartao_cliente_id());
                            atualizarLista();
                        } else {
                            mostrarErro(msgErro);
                        }
                    }
                });
            }
        });
        desativarService.setShowProgress(true);

        DesativarCartaoObj obj = new DesativarCartaoObj();
        obj.setUser_id(FcmConfigObj.carregar(this).getToken());
        obj.setCartao_cliente_id(cartao.getId());
        desativarService.enviar(obj);
    }

    private void mostrarErro(String msgErro) {
        if (!Util.ehVazio(msgErro)) {
            Util.showMessageAviso(this, msgErro);
        } else {
            // With no message from the server, a generic unavailable text is shown, so a failure
            // is never silent.
            Util.showMessageAviso(this, R.string.indisponivel);
        }
    }

    /**
     * O cartão passa a ser o único principal nos cartões salvos.
     * CartaoObj não tem como mudar o campo: a lista é refeita pelo JSON, como ClienteCartoesObj a guarda
     */
    private void marcarPrincipal(String cartaoId) {
        Gson gson = new Gson();
        // The cards go through a Gson tree, so "id" and "principal" must be CartaoObj's serialized
        // field names. A property Gson doesn't know is ignored by fromJson, and the flag would
        // then be lost.
        JsonArray cartoes = gson.toJsonTree(cartoesObj.getCartoes()).getAsJsonArray();
        for (JsonElement cartao : cartoes) {
            JsonObject json = cartao.getAsJsonObject();
            // Every card is rewritten, so exactly the matching id ends up main. For example, with
            // ids "7" and "9" and cartaoId "9", 7 gets false and 9 gets true.
            json.addProperty("principal", cartaoId.equals(json.get("id").getAsString()));
        }
        cartoesObj.setCartoes(gson.fromJson(cartoes, ClienteCartoesObj.CartaoObj[].class), this);
    }

    private void removerCartao(String cartaoId) {
        // All cards except the deactivated id are kept. An unknown id leaves the array unchanged.
        ArrayList<ClienteCartoesObj.CartaoObj> ativos = new ArrayList<>();
        for (ClienteCartoesObj.CartaoObj cartao : cartoesObj.getCartoes()) {
            if (!cartaoId.equals(cartao.getId())) {
                ativos.add(cartao);
            }
        }
        // The filtered array replaces the stored one, so the next atualizarLista no longer shows
        // the card.
        cartoesObj.setCartoes(ativos.toArray(new ClienteCartoesObj.CartaoObj[0]), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (definirPrincipalService != null) definirPrincipalService.hideProgress();
        if (desativarService != null) desativarService.hideProgress();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back-key press is tracked and consumed, and repeats are ignored. back() then
        // runs on release in onKeyUp, unless the press was canceled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            back();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void back() {
        finish();
        overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
    }

    /**
     * Linhas dos cartões: operadora, final do número e a marca do cartão principal
     */
    private class CartoesAdapter extends ArrayAdapter<ClienteCartoesObj.CartaoObj> {

        CartoesAdapter(Context context) {
            super(context, R.layout.meuscartoes_row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. The main-card label's visibility is set on every call, so
            // a recycled row never keeps another card's mark.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.meuscartoes_row, parent, false);

            ClienteCartoesObj.CartaoObj cartao = getItem(position);

            TextView txtCartao = row.findViewById(R.id.txtCartao);
            txtCartao.setTypeface(Util.getCustomFontMedium(getContext()));
            txtCartao.setText(getDescricao(cartao));

            TextView txtPrincipal = row.findViewById(R.id.txtCartaoPrincipal);
            txtPrincipal.setTypeface(Util.getCustomFontBold(getContext()));
            txtPrincipal.setTextColor(StyleUtil.getThemeColorPrimary(getContext()));
            txtPrincipal.setVisibility(isPrincipal(cartao) ? View.VISIBLE : View.GONE);

            return row;
        }
    }
}
