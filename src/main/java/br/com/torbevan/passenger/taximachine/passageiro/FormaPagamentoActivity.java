/*
 * Lets the passenger choose how to pay for the ride and, for app-card or voucher payment, the card
 * or voucher data, all kept in FormaPagamentoSetupObj. inicializarView adds radio buttons for the
 * allowed payment types, filtered by any stored coupon, and for the saved cards, checking whatever
 * was stored before. atualizarDetalhes shows the card or voucher block for the checked type.
 * confirmar validates, saves with salvar and closes; leaving without confirming changes nothing
 * stored. A radio button's position is used as a list index, so buttons must be added in the same
 * order as tipos and cartoes.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.BaseFragmentActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.json.BandeiraConfiguracaoObj;
import br.com.torbevan.passenger.taximachine.obj.json.ResgatarCupomObj;
import br.com.torbevan.passenger.taximachine.obj.json.TipoPagamentoObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteCartoesObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FormaPagamentoSetupObj;
import br.com.torbevan.passenger.taximachine.util.BandeiraUtil;
import br.com.torbevan.passenger.taximachine.util.StyleUtil;
import br.com.torbevan.passenger.taximachine.util.Util;

import java.util.ArrayList;

/**
 * Escolha da forma de pagamento da corrida (ChamarTaxiActivity): o tipo, o cartão do pagamento pelo app
 * e os dados do voucher ficam em FormaPagamentoSetupObj
 */
public class FormaPagamentoActivity extends BaseFragmentActivity {

    private ClienteSetupObj clienteObj;
    private FormaPagamentoSetupObj pagamentoObj;

    // Formas de pagamento que podem ser escolhidas, cartões do passageiro e bandeiras do voucher
    private final ArrayList<TipoPagamentoObj> tipos = new ArrayList<>();
    /**
     * Button i in rgCartoes is cartoes[i], and button i in rgTiposPagamento is tipos.get(i).
     */
    private ClienteCartoesObj.CartaoObj[] cartoes;
    /**
     * A spinner position p above zero maps to bandeiras[p - 1], because position 0 is the prompt.
     */
    private BandeiraConfiguracaoObj.BandeiraVoucher[] bandeiras;

    private RadioGroup rgTiposPagamento;
    private RadioGroup rgCartoes;
    private View layCartoes;
    private View layVoucher;
    private TextView txtSemCartoes;
    private Spinner spnBandeiraVoucher;
    private EditText edtSerieVoucher;
    private EditText edtNumeroVoucher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formapagamento);

        inicializarView();
    }

    private void inicializarView() {
        // Loaded before any view is built, since these lists decide which buttons exist.
        clienteObj = ClienteSetupObj.carregar(this);
        pagamentoObj = FormaPagamentoSetupObj.carregar(this);
        cartoes = ClienteCartoesObj.getInstance(this).getCartoes();
        bandeiras = BandeiraUtil.getListaBandeiras(this);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(R.string.forma_pagamento);
        txtHeader.setTypeface(Util.getCustomFontNextCondensedHeavy(this));

        Button btnBackHeader = findViewById(R.id.btnBackHeader);
        btnBackHeader.setVisibility(View.VISIBLE);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });

        rgTiposPagamento = findViewById(R.id.rgTiposPagamento);
        rgCartoes = findViewById(R.id.rgCartoes);
        layCartoes = findViewById(R.id.layCartoes);
        layVoucher = findViewById(R.id.layVoucher);
        txtSemCartoes = findViewById(R.id.txtSemCartoes);
        spnBandeiraVoucher = findViewById(R.id.spnBandeiraVoucher);
        edtSerieVoucher = findViewById(R.id.edtSerieVoucher);
        edtNumeroVoucher = findViewById(R.id.edtNumeroVoucher);

        // Com um cupom, só as formas de pagamento em que ele vale
        ResgatarCupomObj.ResgatarCupomJson cupom = pagamentoObj.getCupom();
        // Example: with a coupon valid only for cash, tipos holds just cash; with no coupon, every
        // type from getTiposPagamento is kept.
        for (TipoPagamentoObj tipo : clienteObj.getTiposPagamento()) {
            if (cupom == null || cupom.possuiTipoPagamento(tipo)) {
                tipos.add(tipo);
            }
        }

        for (TipoPagamentoObj tipo : tipos) {
            RadioButton rb = criarOpcao(getNomeTipo(tipo));
            rgTiposPagamento.addView(rb);
            // The stored type is checked again only if it survived the filter; otherwise nothing
            // starts checked.
            if (pagamentoObj.getTipoPagamento() != null && tipo.isTipo(pagamentoObj.getTipoPagamento().getTipo())) {
                rgTiposPagamento.check(rb.getId());
            }
        }
        // Attached after the initial check, so prefilling does not fire it; atualizarDetalhes runs
        // once at the end instead.
        rgTiposPagamento.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                atualizarDetalhes();
            }
        });

        // Cartões: o escolhido antes, ou o principal
        ClienteCartoesObj.CartaoObj cartaoAtual = pagamentoObj.getCartao() != null ? pagamentoObj.getCartao()
                : ClienteCartoesObj.getInstance(this).getCartaoPrincipal();
        // Matched by id, so a stored card that is no longer listed just leaves the group
        // unchecked.
        for (ClienteCartoesObj.CartaoObj cartao : cartoes) {
            RadioButton rb = criarOpcao(cartao.getOperadora() + " **** " + cartao.getUltimos_digitos());
            rgCartoes.addView(rb);
            if (cartaoAtual != null && cartao.getId().equals(cartaoAtual.getId())) {
                rgCartoes.check(rb.getId());
            }
        }
        // With no cards, confirmar reports sem_cartoes instead of escolha_cartao.
        txtSemCartoes.setVisibility(cartoes.length == 0 ? View.VISIBLE : View.GONE);

        // Voucher: bandeira (se a bandeira informa a lista), série (se exibida) e número
        if (bandeiras == null || bandeiras.length == 0) {
            // Without a list the brand check in confirmar is skipped and an empty brand is saved.
            spnBandeiraVoucher.setVisibility(View.GONE);
        } else {
            ArrayList<String> nomes = new ArrayList<>();
            nomes.add(getString(R.string.selecione_bandeira_voucher));
            // Stays 0, the prompt, unless a stored brand id matches. A match at index i selects i
            // + 1, so a stored id equal to bandeiras[2] selects position 3.
            int selecionada = 0;
            for (int i = 0; i < bandeiras.length; i++) {
                nomes.add(bandeiras[i].getNome());
                if (bandeiras[i].getId().equals(pagamentoObj.getBandeira_voucher_id())) {
                    selecionada = i + 1;
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nomes);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnBandeiraVoucher.setAdapter(adapter);
            spnBandeiraVoucher.setSelection(selecionada);
        }
        edtSerieVoucher.setVisibility(clienteObj.getExibeSerieVoucher() ? View.VISIBLE : View.GONE);
        // The stored series is restored even when its field is hidden.
        edtSerieVoucher.setText(pagamentoObj.getSerie());
        edtNumeroVoucher.setText(pagamentoObj.getNumero());
        edtSerieVoucher.setTypeface(Util.getCustomFontMedium(this));
        edtNumeroVoucher.setTypeface(Util.getCustomFontMedium(this));

        Button btnConfirmar = findViewById(R.id.btnConfirmarPagamento);
        btnConfirmar.setTypeface(Util.getCustomFontBold(this));
        StyleUtil.drawThemeColoredButton(this, btnConfirmar);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmar();
            }
        });

        atualizarDetalhes();
    }

    private RadioButton criarOpcao(String texto) {
        RadioButton rb = new RadioButton(this);
        // Generated ids let the RadioGroup track checks on these buttons made at runtime.
        rb.setId(View.generateViewId());
        rb.setText(texto);
        rb.setTypeface(Util.getCustomFontMedium(this));
        int espaco = getResources().getDimensionPixelSize(R.dimen.dimen_8dp);
        rb.setPadding(rb.getPaddingLeft(), espaco, rb.getPaddingRight(), espaco);
        return rb;
    }

    // Os mesmos textos que ChamarTaxiActivity mostra para a forma escolhida
    private String getNomeTipo(TipoPagamentoObj tipo) {
        // First match wins; any other type falls back to its own name.
        if (tipo.isTipo(TipoPagamentoObj.E_TICKET)) return getString(R.string.ticket);
        if (tipo.isTipo(TipoPagamentoObj.VOUCHER)) return getString(R.string.voucher);
        if (tipo.isTipo(TipoPagamentoObj.CREDITO)) return getString(R.string.aceitaCartaoCredito);
        if (tipo.isTipo(TipoPagamentoObj.DEBITO)) return getString(R.string.aceitaCartaoDebito);
        if (tipo.isTipo(TipoPagamentoObj.CARTAO_APP)) return getString(R.string.cartao_app);
        if (tipo.isTipo(TipoPagamentoObj.DINHEIRO)) return getString(R.string.aceitaDinheiro);
        return tipo.getNome();
    }

    /**
     * Gives -1 when nothing is checked, which the callers treat as no choice.
     */
    private int getIndiceEscolhido(RadioGroup rg) {
        return rg.indexOfChild(rg.findViewById(rg.getCheckedRadioButtonId()));
    }

    private TipoPagamentoObj getTipoEscolhido() {
        int indice = getIndiceEscolhido(rgTiposPagamento);
        return indice < 0 ? null : tipos.get(indice);
    }

    /**
     * Both blocks hide when no type is checked.
     */
    private void atualizarDetalhes() {
        TipoPagamentoObj tipo = getTipoEscolhido();
        layCartoes.setVisibility(tipo != null && tipo.isTipo(TipoPagamentoObj.CARTAO_APP) ? View.VISIBLE : View.GONE);
        layVoucher.setVisibility(tipo != null && tipo.isTipo(TipoPagamentoObj.VOUCHER) ? View.VISIBLE : View.GONE);
    }

    private void confirmar() {
        TipoPagamentoObj tipo = getTipoEscolhido();
        if (tipo == null) {
            Util.showMessageAviso(this, R.string.escolha_forma_pagamento);
            return;
        }

        ClienteCartoesObj.CartaoObj cartao = null;
        if (tipo.isTipo(TipoPagamentoObj.CARTAO_APP)) {
            int indice = getIndiceEscolhido(rgCartoes);
            if (indice < 0) {
                Util.showMessageAviso(this, cartoes.length == 0 ? R.string.sem_cartoes : R.string.escolha_cartao);
                return;
            }
            // The index maps straight into cartoes because buttons were added in array order.
            cartao = cartoes[indice];
        }

        BandeiraConfiguracaoObj.BandeiraVoucher bandeira = null;
        // Non-voucher types save empty brand, series and number, which clears earlier voucher
        // data.
        String serie = "";
        String numero = "";
        if (tipo.isTipo(TipoPagamentoObj.VOUCHER)) {
            if (spnBandeiraVoucher.getVisibility() == View.VISIBLE) {
                // Position 0 is the prompt, so it counts as no brand chosen.
                if (spnBandeiraVoucher.getSelectedItemPosition() <= 0) {
                    Util.showMessageAviso(this, R.string.bandeiraVoucherObrigatoria);
                    return;
                }
                bandeira = bandeiras[spnBandeiraVoucher.getSelectedItemPosition() - 1];
            }
            // The series is read only when its field is shown, and a separate flag decides whether
            // it is required.
            if (clienteObj.getExibeSerieVoucher()) {
                serie = edtSerieVoucher.getText().toString().trim();
                if (clienteObj.getSerieVoucherObrigatoria() && Util.ehVazio(serie)) {
                    Util.showMessageAviso(this, R.string.serieVoucherObrigatoria);
                    return;
                }
            }
            numero = edtNumeroVoucher.getText().toString().trim();
            if (clienteObj.getVoucherObrigatorio() && Util.ehVazio(numero)) {
                Util.showMessageAviso(this, R.string.numeroVoucherObrigatorio);
                return;
            }
        }

        // Trocar a forma de pagamento descarta o desconto escolhido nela
        if (pagamentoObj.getTipoPagamento() == null || !tipo.isTipo(pagamentoObj.getTipoPagamento().getTipo())) {
            // Choosing the same type again leaves the stored type object untouched.
            pagamentoObj.setTipoPagamento(tipo);
        }
        // When no card was picked, the stored card is not overwritten, so it remains for a later
        // app-card choice.
        if (cartao != null) {
            pagamentoObj.setCartaoObj(cartao);
        }
        pagamentoObj.setBandeira_voucher_id(bandeira == null ? "" : bandeira.getId());
        pagamentoObj.setBandeira_name(bandeira == null ? "" : bandeira.getNome());
        pagamentoObj.setSerie(serie);
        pagamentoObj.setNumero(numero);
        // Written before closing; backing out without confirming saves nothing.
        pagamentoObj.salvar(this);

        back();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down and acted on at key up, so it closes the screen the same
        // way as the header button.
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
}
