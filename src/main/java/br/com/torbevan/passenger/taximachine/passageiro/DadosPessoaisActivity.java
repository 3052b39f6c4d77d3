/*
 * Registers a new passenger or edits the logged-in passenger's details, and onCreate chooses
 * between the two from the intent's origin and whether the stored client has an ID. The save
 * button calls salvar, which runs validar and may first send the user to ValidacaoTelefoneActivity
 * for SMS confirmation. That result returns in onActivityResult, which stores the confirmed
 * number, code and token and calls enviar directly. enviar posts a TratarPassageiroObj with op
 * insert or update through TratarPassageiroService. On success, concluir merges the reply into the
 * stored ClienteSetupObj and picks the next screen. The cadastro, exigeCpf and fbAccessToken
 * fields set in onCreate decide which fields are shown and checked.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.BaseFragmentActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.json.TratarPassageiroObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.servico.TratarPassageiroService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.StyleUtil;
import br.com.torbevan.passenger.taximachine.util.Util;
import br.com.util.CustomTextWatcher;
import br.com.util.PhoneTextWatcher;

import java.io.Serializable;

/**
 * Cadastro do passageiro (também o que vem do login pelo Facebook) e alteração dos dados do passageiro logado
 */
public class DadosPessoaisActivity extends BaseFragmentActivity {

    // Intent.EXTRA_INTENT do LoginActivity: novo cadastro
    private static final String ORIGEM_LOGIN = "br.com.torbevan.passenger.taximachine";
    // Intent.EXTRA_INTENT da tela principal: passageiro logado sem cadastro
    private static final String ORIGEM_PRINCIPAL = "#";
    /**
     * Intent extra keys: the token extra is read only when the boolean one is true.
     */
    private static final String CADASTRO_FACEBOOK_LOGIN = "CADASTRO_FACEBOOK_LOGIN";
    private static final String FACEBOOK_ACCESS_TOKEN = "FACEBOOK_ACCESS_TOKEN";

    /**
     * Sent as the op field of the request: insert when cadastro is true, update otherwise.
     */
    private static final String OP_INSERT = "insert";
    private static final String OP_UPDATE = "update";

    /**
     * Loaded once in onCreate; it prefills the edit form, and concluir later writes the server
     * reply back into this same object.
     */
    private ClienteSetupObj cliObj;
    private String origem;
    /**
     * Fixed in onCreate and read by the view setup, validation, the request op and the navigation
     * after saving.
     */
    private boolean cadastro;
    /**
     * Whether an empty CPF fails validation; an edit also honours the flag that applies to
     * existing passengers.
     */
    private boolean exigeCpf;
    /**
     * Set only when the screen came from Facebook login; then the password block stays hidden and
     * this token is sent instead.
     */
    private String fbAccessToken;

    private EditText edtNome;
    private EditText edtEmail;
    private EditText edtTelefone;
    private EditText edtCpf;
    private EditText edtSenha;
    private EditText edtConfirmarSenha;
    /**
     * Its visibility is the one switch that validar and enviar check to decide whether the
     * password fields count.
     */
    private View laySenha;

    /**
     * Replaced on each send and kept so onPause can hide its progress indicator.
     */
    private TratarPassageiroService service;

    // Telefone confirmado por SMS e os dados da confirmação, enviados com o cadastro
    private String telefoneValidado;
    /**
     * These are sent only while the submitted phone still equals telefoneValidado, so editing the
     * number after confirming drops them.
     */
    private String smsCode;
    private String txmSmsToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dadospessoais);

        cliObj = ClienteSetupObj.carregar(this);
        // Compared with ORIGEM_LOGIN and ORIGEM_PRINCIPAL; any other value, null included, takes
        // the default branches.
        origem = getIntent().getStringExtra(Intent.EXTRA_INTENT);
        if (getIntent().getBooleanExtra(CADASTRO_FACEBOOK_LOGIN, false)) {
            fbAccessToken = getIntent().getStringExtra(FACEBOOK_ACCESS_TOKEN);
        }

        // Vindo do login, ou sem passageiro salvo: novo cadastro; senão, alteração do passageiro logado
        cadastro = ORIGEM_LOGIN.equals(origem) || Util.ehVazio(cliObj.getClienteID());
        // Example: on an edit with getExigirCpfPassageiro false and
        // getExigirCpfPassageiroExistente true, a CPF is still required; a new registration
        // ignores the second flag.
        exigeCpf = cadastro ? cliObj.getExigirCpfPassageiro()
                : cliObj.getExigirCpfPassageiro() || cliObj.getExigirCpfPassageiroExistente();

        // Must run after cadastro, exigeCpf and fbAccessToken are set, because the view setup
        // reads all three.
        inicializarView();
    }

    private void inicializarView() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(cadastro ? R.string.cadastro : R.string.dados_pessoais);
        txtHeader.setTypeface(Util.getCustomFontNextCondensedHeavy(this));

        Button btnBackHeader = findViewById(R.id.btnBackHeader);
        btnBackHeader.setVisibility(View.VISIBLE);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });

        edtNome = findViewById(R.id.edtNome);
        edtEmail = findViewById(R.id.edtEmail);
        edtTelefone = findViewById(R.id.edtTelefone);
        edtCpf = findViewById(R.id.edtCpf);
        edtSenha = findViewById(R.id.edtSenha);
        edtConfirmarSenha = findViewById(R.id.edtConfirmarSenha);
        laySenha = findViewById(R.id.laySenha);

        // The CPF field gets the inner CpfTextWatcher, which applies the mask while the user
        // types.
        edtNome.addTextChangedListener(new CustomTextWatcher(edtNome, Util.getCustomFontNextHeavy(this), Util.getCustomFontMedium(this)));
        edtEmail.addTextChangedListener(new CustomTextWatcher(edtEmail, Util.getCustomFontNextHeavy(this), Util.getCustomFontMedium(this)));
        edtTelefone.addTextChangedListener(new PhoneTextWatcher(edtTelefone, Util.getCustomFontNextHeavy(this), Util.getCustomFontMedium(this)));
        edtCpf.addTextChangedListener(new CpfTextWatcher(edtCpf));
        edtSenha.setTypeface(Util.getCustomFontMedium(this));
        edtConfirmarSenha.setTypeface(Util.getCustomFontMedium(this));

        // Fields are prefilled only for edits, so on registration the CPF visibility below depends
        // on exigeCpf alone.
        if (!cadastro) {
            edtNome.setText(cliObj.getNome());
            edtEmail.setText(cliObj.getEmail());
            edtTelefone.setText(cliObj.getTelefone());
            edtCpf.setText(cliObj.getCpf());
        }

        // CPF: pedido quando a bandeira o exige, e mostrado para alteração quando já existe
        edtCpf.setVisibility(exigeCpf || !Util.ehVazio(edtCpf.getText().toString()) ? View.VISIBLE : View.GONE);

        // Senha: no cadastro sem Facebook; na alteração, só a troca opcional, se a bandeira permite
        boolean comSenha = Util.ehVazio(fbAccessToken) && (cadastro
                || (cliObj.getPermite_alterar_senha() && Util.ehVazio(cliObj.getFb_access_token())));
        // Example: a Facebook registration has a token, so no password is asked. On an edit with
        // no stored Facebook token, the fields appear only when getPermite_alterar_senha is true.
        laySenha.setVisibility(comSenha ? View.VISIBLE : View.GONE);
        // On an edit the password is optional, so the hints ask for a new one; validar demands it
        // only when cadastro is true.
        if (!cadastro) {
            edtSenha.setHint(R.string.nova_senha);
            edtConfirmarSenha.setHint(R.string.confirmar_nova_senha);
        }

        TextView txtTermos = findViewById(R.id.txtTermos);
        txtTermos.setTypeface(Util.getCustomFontMedium(this));
        txtTermos.setVisibility(cadastro ? View.VISIBLE : View.GONE);
        txtTermos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DadosPessoaisActivity.this, TermosActivity.class);
                it.putExtra("br.com.torbevan.passenger.taximachine", true);
                startActivity(it);
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }
        });

        // The click goes through salvar, not enviar, so validation and the SMS check run before
        // anything is sent.
        Button btnSalvar = findViewById(R.id.btnSalvarDados);
        btnSalvar.setText(cadastro ? R.string.cadastrar : R.string.salvar);
        btnSalvar.setTypeface(Util.getCustomFontBold(this));
        StyleUtil.drawThemeColoredButton(this, btnSalvar);
        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salvar();
            }
        });
    }

    /**
     * Password fields skip this helper and are read untrimmed with getText.
     */
    private String getTexto(EditText edt) {
        return edt.getText().toString().trim();
    }

    private void salvar() {
        // validar has already shown its own warning, so this just stops.
        if (!validar()) return;

        Util.hideKeyboard(edtNome);

        // A bandeira pode exigir a confirmação por SMS do telefone novo ou alterado
        String telefone = Util.extractOnlyNumbers(getTexto(edtTelefone));
        // Confirmation is needed only when the flag is on, the digits differ from the last
        // confirmed number, and this is a registration or the number differs from the stored one.
        // Example: an edit that keeps the same phone skips it. If confirmation is needed, enviar
        // runs from onActivityResult instead of here.
        if (cliObj.getExigir_confirmacao_telefone() && !telefone.equals(telefoneValidado)
                && (cadastro || !telefone.equals(Util.extractOnlyNumbers(cliObj.getTelefone())))) {
            Intent it = new Intent(this, ValidacaoTelefoneActivity.class);
            it.putExtra(ValidacaoTelefoneActivity.SMS_PHONE_INPUT, telefone);
            startActivityForResult(it, ValidacaoTelefoneActivity.SMS_VALIDATION_REQUEST);
            return;
        }

        enviar();
    }

    /**
     * Checks in a fixed order and stops at the first failure with one warning: name, e-mail
     * present and well formed, formatted phone, CPF, then password. A CPF is checked when it is
     * required or when anything was typed, so an optional but malformed one is still rejected.
     */
    protected boolean validar() {
        String email = getTexto(edtEmail);

        if (Util.ehVazio(getTexto(edtNome))) {
            Util.showMessageAviso(this, R.string.nomeObrigatorio);
            return false;
        }
        if (Util.ehVazio(email)) {
            Util.showMessageAviso(this, R.string.emailObrigatorios);
            return false;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Util.showMessageAviso(this, R.string.emailInvalido);
            return false;
        }
        if (!Util.validarTelefoneFormatado(getTexto(edtTelefone))) {
            Util.showMessageAviso(this, R.string.telefoneInvalido);
            return false;
        }
        String cpf = getTexto(edtCpf);
        if ((exigeCpf || !Util.ehVazio(cpf)) && !Util.validarCpf(this, cpf)) {
            Util.showMessageAviso(this, R.string.cpfinvalido);
            return false;
        }
        // On an edit, an empty password with an empty confirmation passes and means the password
        // is not changed.
        if (laySenha.getVisibility() == View.VISIBLE) {
            String senha = edtSenha.getText().toString();
            if (cadastro && Util.ehVazio(senha)) {
                Util.showMessageAviso(this, R.string.senhaObrigatoria);
                return false;
            }
            if (!senha.equals(edtConfirmarSenha.getText().toString())) {
                Util.showMessageAviso(this, R.string.senhasDiferentes);
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the form again instead of reusing salvar's values, because onActivityResult calls it
     * after rewriting the phone field.
     */
    private void enviar() {
        String telefone = Util.extractOnlyNumbers(getTexto(edtTelefone));
        String cpf = getTexto(edtCpf);
        // Null when the block is hidden or left empty; concluir relies on that null to keep the
        // stored password.
        final String senha = laySenha.getVisibility() == View.VISIBLE && !Util.ehVazio(edtSenha.getText().toString())
                ? edtSenha.getText().toString() : null;

        TratarPassageiroObj obj = new TratarPassageiroObj();
        // user_id carries the FCM token loaded from FcmConfigObj.
        obj.setUser_id(FcmConfigObj.carregar(this).getToken());
        obj.setOp(cadastro ? OP_INSERT : OP_UPDATE);
        obj.setNome_razao(getTexto(edtNome));
        obj.setEmail(getTexto(edtEmail));
        obj.setTelefone(telefone);
        obj.setCpf(Util.ehVazio(cpf) ? null : cpf);
        obj.setSenha(senha);
        obj.setFb_access_token(fbAccessToken);
        // The SMS proof is attached only if the submitted digits still match the confirmed ones.
        if (telefone.equals(telefoneValidado)) {
            obj.setSmsCode(smsCode);
            obj.setTxm_sms_token(txmSmsToken);
        }

        // Results are posted through handler before any view is touched or activity started.
        service = new TratarPassageiroService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    public void run() {
                        // On success, concluir gets the same senha captured above. Otherwise the
                        // server message is shown, or the generic unavailable text when there is
                        // none.
                        if (resposta != null && ((TratarPassageiroObj) resposta).isSuccess()) {
                            concluir((TratarPassageiroObj) resposta, senha);
                        } else if (!Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(DadosPessoaisActivity.this, msgErro);
                        } else {
                            Util.showMessageAviso(DadosPessoaisActivity.this, R.string.indisponivel);
                        }
                    }
                });
            }
        });
        service.enviar(obj);
    }

    /**
     * Passageiro salvo no servidor: fica logado com os dados devolvidos
     */
    private void concluir(TratarPassageiroObj obj, String senha) {
        // Como no login: o acesso usado fica guardado para o login automático
        if (!Util.ehVazio(fbAccessToken)) {
            cliObj.setFb_access_token(fbAccessToken);
        } else if (senha != null) {
            // A password is stored only when one was typed; otherwise the stored one is left as it
            // was.
            cliObj.setSenha(senha);
        }
        cliObj.carregarFromTratarPassageiroObj(this, obj);

        // Edits show a confirmation and go back once it is dismissed. Registrations go to
        // activation, back to the main screen below, or open a fresh main screen.
        if (!cadastro) {
            Util.showMessageAviso(this, R.string.dadosAtualizados, new ICallback() {
                @Override
                public void callback(String erro, Serializable outrosDados) {
                    goBack();
                }
            });
        } else if (obj.getResponse().getExigir_ativacao_cliente()) {
            // Cadastro que a bandeira precisa ativar: a tela de espera reenvia o e-mail de ativação
            Intent it = new Intent(this, AutorizacaoActivity.class);
            // CLEAR_TOP removes screens above an existing instance of the target before this one
            // finishes.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            finish();
        } else if (ORIGEM_PRINCIPAL.equals(origem)) {
            // A tela principal, aberta por baixo, continua com o passageiro cadastrado
            finish();
        } else {
            Intent it = new Intent(this, MainPassageiroActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result, such as a cancelled validation, leaves the form unsent so the user can
        // retry from the button.
        if (requestCode == ValidacaoTelefoneActivity.SMS_VALIDATION_REQUEST
                && resultCode == ValidacaoTelefoneActivity.SMS_RESULT_OK && data != null) {
            // Kept as digits only so the equality checks in salvar and enviar compare like with
            // like.
            telefoneValidado = Util.extractOnlyNumbers(data.getStringExtra(ValidacaoTelefoneActivity.SMS_PHONE_OUTPUT));
            smsCode = data.getStringExtra(ValidacaoTelefoneActivity.SMS_CODE);
            txmSmsToken = data.getStringExtra(ValidacaoTelefoneActivity.TXM_SMS_TOKEN);

            // O número pode ter sido corrigido na validação
            edtTelefone.setText(telefoneValidado);
            // Sends at once without calling salvar, so validation is not repeated.
            enviar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the progress indicator is hidden; the request object stays.
        if (service != null) service.hideProgress();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down and acted on at key up, so a tracked, uncancelled press
        // goes through goBack like the header button.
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
            goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void goBack() {
        if (ORIGEM_PRINCIPAL.equals(origem) && Util.ehVazio(cliObj.getClienteID())) {
            // Sem cadastro a tela principal não funciona (e abriria esta tela de novo): volta ao login
            logout();
            return;
        }
        finish();
        overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
    }

    /**
     * Máscara do CPF: 000.000.000-00
     */
    private class CpfTextWatcher extends CustomTextWatcher {

        private final EditText editText;
        /**
         * Guards against re-entry: setText below fires this watcher again, and the flag makes that
         * nested call return at once.
         */
        private boolean formatando = false;

        CpfTextWatcher(EditText editText) {
            super(editText, Util.getCustomFontNextHeavy(DadosPessoaisActivity.this), Util.getCustomFontMedium(DadosPessoaisActivity.this));
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (formatando) {
                return;
            }

            String digitos = Util.extractOnlyNumbers(s.toString());
            // Digits past the eleventh are dropped, so pasted text cannot outgrow the mask.
            if (digitos.length() > 11) {
                digitos = digitos.substring(0, 11);
            }

            StringBuilder formatado = new StringBuilder();
            for (int i = 0; i < digitos.length(); i++) {
                // Example: 12345678901 becomes 123.456.789-01. Separators go before indices 3, 6
                // and 9, so a partial 12345 shows as 123.45.
                if (i == 3 || i == 6) {
                    formatado.append('.');
                } else if (i == 9) {
                    formatado.append('-');
                }
                formatado.append(digitos.charAt(i));
            }

            // Rewrites only when the text changed, so an already formatted field is not reset; the
            // cursor is then put at the end.
            if (!formatado.toString().equals(s.toString())) {
                formatando = true;
                editText.setText(formatado);
                editText.setSelection(formatado.length());
                formatando = false;
            }

            // Runs in the outer call after any rewrite, so the font is chosen from the final text.
            atualizarFonte(editText.getText());
        }
    }
}
