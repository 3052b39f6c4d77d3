/*
 * Drives the ride-request screen, where the passenger sets the origin, an ordered list of stops
 * whose last entry is the destination, the payment type, discount, coupon, category, filters and
 * an optional scheduled time. onCreate and onResume load the persisted setup objects, fill the
 * origin from GPS or reverse geocoding, may refresh the area configuration by restarting the
 * activity, and rebuild the stop rows. The main button runs validar. On success the flow goes
 * either through ConfirmarCorridaActivity, whose result supplies fare estimates, or straight into
 * chamarTaxi, which builds one SolicitacaoObj and sends it through the scheduling or the immediate
 * service. Scheduling state is shared through view tags: the ride counts as scheduled only when
 * imgAgendarCorrida's tag equals Boolean.TRUE, and the chosen Date is stored in
 * txtCorridaAgendada's tag.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import br.com.torbevan.passenger.taximachine.FooterControllerActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.gps.GPSDataObj;
import br.com.torbevan.passenger.taximachine.mapa.ICallbackAddress;
import br.com.torbevan.passenger.taximachine.obj.enumerator.ErrConnStatusEnum;
import br.com.torbevan.passenger.taximachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.torbevan.passenger.taximachine.obj.json.AgendarTaxiObj;
import br.com.torbevan.passenger.taximachine.obj.json.BandeiraConfiguracaoObj;
import br.com.torbevan.passenger.taximachine.obj.json.CategoriaObj;
import br.com.torbevan.passenger.taximachine.obj.json.ExcluirEnderecoObj;
import br.com.torbevan.passenger.taximachine.obj.json.ResgatarCupomObj;
import br.com.torbevan.passenger.taximachine.obj.json.SolicitacaoBaseObj;
import br.com.torbevan.passenger.taximachine.obj.json.SolicitarTaxiObj;
import br.com.torbevan.passenger.taximachine.obj.json.TipoPagamentoObj;
import br.com.torbevan.passenger.taximachine.obj.json.TratarEnderecoObj;
import br.com.torbevan.passenger.taximachine.obj.rota.json.LatLongObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteCartoesObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteHistoricoObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.EnderecoSolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FiltrosSolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FormaPagamentoSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.NovaSolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.SolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.obj.telas.EnderecoObj;
import br.com.torbevan.passenger.taximachine.passageiro.adapter.CategoriaAdapter;
import br.com.torbevan.passenger.taximachine.passageiro.adapter.DescontoAdapter;
import br.com.torbevan.passenger.taximachine.servico.AgendarTaxiService;
import br.com.torbevan.passenger.taximachine.servico.CidadeService;
import br.com.torbevan.passenger.taximachine.servico.ExcluirEnderecoService;
import br.com.torbevan.passenger.taximachine.servico.ObterCorridaAtivaClienteService;
import br.com.torbevan.passenger.taximachine.servico.ResgatarCupomService;
import br.com.torbevan.passenger.taximachine.servico.SolicitarTaxiService;
import br.com.torbevan.passenger.taximachine.servico.TratarEnderecoService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.servico.core.ICallbackIncompletePost;
import br.com.torbevan.passenger.taximachine.util.CrashUtil;
import br.com.torbevan.passenger.taximachine.util.DateTimePicker.DateTimePickerFragment;
import br.com.torbevan.passenger.taximachine.util.EnderecoUtil;
import br.com.torbevan.passenger.taximachine.util.IdiomaUtil;
import br.com.torbevan.passenger.taximachine.util.LocationGooglePlayRetriever;
import br.com.torbevan.passenger.taximachine.util.ManagerUtil;
import br.com.torbevan.passenger.taximachine.util.RefreshDataUtil;
import br.com.torbevan.passenger.taximachine.util.StyleUtil;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class ChamarTaxiActivity extends FooterControllerActivity {

    public static final String CLEAR_DESEJADO_EXTRA = "CLEAR_DESEJADO_EXTRA";
    /**
     * Cap on listaEnderecos entries, enforced in carregarBuscarEnderecoActivity and shown by
     * dimming in updateBotaoAddDestino. With the value 4 and four rows already present, the plus
     * icon drops to alpha 0.2 and a further add attempt only shows the limit message. The field is
     * static but not final, so anything that reassigns it changes both checks.
     */
    public static int QUANTIDADE_MAXIMA_DESTINOS = 4;

    /**
     * Extra keys exchanged with ConfirmarCorridaActivity. doMainButtonPressed writes the request
     * keys (payment type, discount, coupon, category, schedule), and onActivityResult reads the
     * estimate keys from the returned intent. The two scheduling keys have string values that
     * differ from their field names; the value is what travels in the Intent.
     */
    public static String ESTIMATIVA_VALOR = "ESTIMATIVA_VALOR";
    public static String ESTIMATIVA_VALOR_INTEGRAL = "ESTIMATIVA_VALOR_INTEGRAL";
    public static String DIFERENCA_DESCONTO = "DIFERENCA_DESCONTO";
    public static String DIFERENCA_CUPOM = "DIFERENCA_CUPOM";
    public static String ESTIMATIVA_MINUTOS = "ESTIMATIVA_MINUTOS";
    public static String ESTIMATIVA_KM = "ESTIMATIVA_KM";
    public static String TIPO_PAGAMENTO = "TIPO_PAGAMENTO";
    public static String DESCONTO_PERC = "DESCONTO_PERC";
    public static String CODIGO_CUPOM = "CODIGO_CUPOM";
    public static String CATEGORIA_ID = "CATEGORIA_ID";
    public static String AGENDAMENTO_DATA = "DATA_AGENDAMENTO";
    public static String AGENDAMENTO_HORA = "HORA_AGENDAMENTO";
    public static String ESTIMATIVA_SOLICITACAO_VALOR_DETALHE = "ESTIMATIVA_SOLICITACAO_VALOR_DETALHE";
    public static String TARIFA_CATEGORIA_ID = "TARIFA_CATEGORIA_ID";
    public static String EXTRA_REFRESH_ACTIVITY = "EXTRA_REFRESH_ACTIVITY";
    public static String DESCONTO_ID = "DESCONTO_ID";
    /**
     * Numeric category id parsed in updateCategoria. It stays null when there is no category or
     * only one kind of category. When non-null it is sent to ConfirmarCorridaActivity, placed in
     * the request, and saved with the client defaults after a successful immediate request.
     */
    private Integer categoria_id = null;
    private Button btnBackHeader;
    /**
     * Fare estimates returned by ConfirmarCorridaActivity. They are kept as strings and forwarded
     * unchanged. They are set only in onActivityResult, so a direct chamarTaxi without the
     * confirmation screen sends whatever an earlier result left here, or nothing.
     */
    private String estimativa_valor_integral, diferenca_desconto, estimativa_minutos, estimativa_valor, diferenca_cupom, estimativa_km;
    private TextView txtNumPass, txtEnderecoOrigem, txtFormaPagamento, txtDesconto, txtCupom, txtCategoria,
            txtCorridaAgendada, txtFiltroEscolhido, txtAgendarCorridaLabel, txtIdioma, txtHeader;
    private EnderecoObj enderecoOrigem;
    private EnderecoObj enderecoDesejado;
    private RelativeLayout layAvancar, layEnderecos, layFiltros;
    private LinearLayout.LayoutParams mLayoutParams;
    private LinearLayout layEnderecosParada;
    private View layFormaPagamento, layDesconto, layCategoria, layTranspCadeirante,
            layCupom, layCorridaAgendada, layAgendarCorrida, layFicarMinhaDisposicao,
            viewOrigemActionSpace, layOrigem;
    private ProgressDialog pd = null;
    /**
     * Driver id taken from the EXTRA_INITIAL_INTENTS string extra in setContentView. It is copied
     * into taxista_id of every request built by chamarTaxi, and is null when the extra is absent.
     */
    private String taxistaEspecificado;
    private AppCompatEditText edtObs;
    /**
     * Payment choices for this screen. onCreate calls apagar right after loading, and salvar runs
     * again only after a successful immediate request. Discount, coupon and category selections
     * all write into this object before chamarTaxi reads them.
     */
    private FormaPagamentoSetupObj pagamentoObj;
    private ClienteSetupObj clienteObj;
    private FcmConfigObj configObj;
    private Handler handler;
    private AgendarTaxiService serviceAgendamento;
    private CidadeService cidadeService;
    private ExcluirEnderecoService excluirMeuEnderecoService;
    private TratarEnderecoService tratarMeuEnderecoService;
    private SolicitacaoSetupObj solObj;
    private SolicitarTaxiService service;
    /**
     * Set when a discount row is tapped and cleared by the discount dialog's OK button. When it is
     * true and the dialog was opened from validation, OK resumes the request.
     */
    private boolean isItemClicked;
    private Date mDateSelected;
    private SingleDateAndTimePickerDialog mTimePickerDialog;
    private ImageView imgMinhaDisposicao, imgTransCadeirante, imgAgendarCorrida,
            imgCalendar, imgEstrelaOrigem;
    private FiltrosSolicitacaoSetupObj filtrosSetup;
    /**
     * Ids from the ESTIMATIVA_SOLICITACAO_VALOR_DETALHE extra. They are null when the extra is
     * absent, and are sent only when the array is non-empty.
     */
    private String[] solicitacao_pendencias_ids;
    /**
     * Makes timePickerListener accept a single selection. After the first onDateSelected, later
     * calls return early until removeScheduling or a tap on the scheduled-date row resets it to
     * false.
     */
    private boolean mIsDateSelected;
    /**
     * Set only when the confirmation result carries TARIFA_CATEGORIA_ID. Otherwise it keeps its
     * previous value, and it is sent whenever it is non-null.
     */
    private Integer tarifa_categoria_id;
    private ResgatarCupomService resgatarCupomService;
    /**
     * Stop list from novaSetupObj, rendered one row per entry by updateDestinos. The last element
     * is the destination row, which carries the plus action. Earlier elements are intermediate
     * stops with a trash action, and chamarTaxi sends every element but the last as paradas.
     */
    private LinkedList<EnderecoObj> listaEnderecos;

    NovaSolicitacaoSetupObj novaSetupObj;

    /**
     * When run with a progress dialog showing, it dismisses the dialog, clears pd so validar stops
     * refusing, and shows the address-validation error.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (pd != null) {
                pd.dismiss();
                pd = null;
                Util.showMessageAviso(ChamarTaxiActivity.this, R.string.erroValidacaoEndereco);
            }
        }
    };

    /**
     * Loads persisted state in a fixed order. clienteObj must exist before filtrosSetup, because
     * the filters are built from the client's filter list, and before the e-ticket override. The
     * payment setup is erased from storage right after loading. When the client may only pay by
     * e-ticket, the payment type is forced to the E_TICKET entry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        configObj = FcmConfigObj.carregar(this);
        novaSetupObj = NovaSolicitacaoSetupObj.carregar(this);
        listaEnderecos = novaSetupObj.getListaParadas();
        enderecoOrigem = novaSetupObj.getEnderecoOrigem();
        enderecoDesejado = novaSetupObj.getEnderecoDestino();
        clienteObj = ClienteSetupObj.carregar(this);
        pagamentoObj = FormaPagamentoSetupObj.carregar(this);
        pagamentoObj.apagar(this);
        filtrosSetup = FiltrosSolicitacaoSetupObj.carregar(this, clienteObj.getFiltros_solicitacao());
        if (clienteObj.getApenasEticket()) {
            pagamentoObj.setTipoPagamento(clienteObj.getTipoPagamento(TipoPagamentoObj.E_TICKET));
        }
        solObj = SolicitacaoSetupObj.carregar(this);

        // The refresh flag is meant to last for one start only. Removing it here means a later
        // reuse of getIntent() in the configuration restart carries it only when that callback
        // adds it back.
        getIntent().removeExtra(EXTRA_REFRESH_ACTIVITY);

        // ADJUST_PAN makes the window pan, not resize, when the keyboard opens for the observation
        // field, so the layout does not reflow.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }


    @Override
    public void setContentView() {
        // Reads the optional driver id before inflating the layout. The else branch clears any
        // value left from an earlier call.
        if (getIntent().getStringExtra(Intent.EXTRA_INITIAL_INTENTS) != null)
            taxistaEspecificado = getIntent().getStringExtra(Intent.EXTRA_INITIAL_INTENTS);
        else
            taxistaEspecificado = null;

        setContentView(R.layout.chamartaxi);
    }


    /**
     * Dismisses the local progress dialog and asks each created service to hide its own progress
     * UI. This way no progress indicator stays attached to a window that is no longer in front.
     * Null checks are needed because services are created lazily.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (pd != null && pd.isShowing()) {
            pd.dismiss();
            pd = null;
        }

        if (cidadeService != null) cidadeService.hideProgress();

        if (service != null) service.hideProgress();
        if (serviceAgendamento != null) serviceAgendamento.hideProgress();

    }

    /**
     * Back first closes an open date picker instead of leaving the screen. The listener is
     * detached while closing so timePickerListener receives no callback from the close. It is then
     * reattached for the next display.
     */
    @Override
    public void onBackPressed() {
        // Fecha o timePicker, se estiver aberto
        if (mTimePickerDialog != null && mTimePickerDialog.isDisplaying()) {
            mTimePickerDialog.setListener(null);
            mTimePickerDialog.close();
            mTimePickerDialog.setListener(timePickerListener);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Re-reads origin and destination from novaSetupObj on every resume. The address and filter
     * screens launched from here return through onResume, and the objects may have changed there.
     */
    @Override
    public void onResume() {
        super.onResume();

        enderecoOrigem = novaSetupObj.getEnderecoOrigem();
        enderecoDesejado = novaSetupObj.getEnderecoDestino();

        // Preenche automaticamente o endereco de origem
        if (Util.invalidPosition(enderecoOrigem)) {
            Location location = LocationGooglePlayRetriever.getInstance(this).getCurrentLocation();

            if (location != null) {
                enderecoOrigem.setLat(location.getLatitude());
                enderecoOrigem.setLng(location.getLongitude());
            }
        }

        // Rebinds the origin star every resume because enderecoOrigem may now be a different
        // object, and favoriteListener captures the instance it is given.
        imgEstrelaOrigem.setOnClickListener(favoriteListener(enderecoOrigem));

        // Attaches the current addresses as crash-report keys. The try/catch makes sure a failure
        // while recording them is only logged and never stops the screen from loading.
        try {
            CrashUtil.setString("endereço_origem", enderecoOrigem.getEndereco());
            CrashUtil.setString("bairro_origem", enderecoOrigem.getBairro());
            CrashUtil.setString("cidade_origem", enderecoOrigem.getCidade());
            CrashUtil.setString("apelido_origem", enderecoOrigem.getApelido());
            CrashUtil.setBool("fromGPS_origem", enderecoOrigem.isFromGPS());
            CrashUtil.setDouble("lat_origem", enderecoOrigem.getLat());
            CrashUtil.setDouble("lng_origem", enderecoOrigem.getLng());

            // Destination keys are recorded only when the destination has a valid position.
            if (!Util.invalidPosition(enderecoDesejado)) {
                CrashUtil.setString("endereço_desejado", enderecoDesejado.getEndereco());
                CrashUtil.setString("bairro_desejado", enderecoDesejado.getBairro());
                CrashUtil.setString("cidade_desejado", enderecoDesejado.getCidade());
                CrashUtil.setString("apelido_desejado", enderecoDesejado.getApelido());
                CrashUtil.setDouble("lat_desejado", enderecoDesejado.getLat());
                CrashUtil.setDouble("lng_desejado", enderecoDesejado.getLng());
                CrashUtil.setBool("fromGPS_desejado", enderecoDesejado.isFromGPS());
            }
        } catch (Throwable e) {
            Util.log("Erro ao registrar dados de endereço");
            CrashUtil.logException(e);
        }

        verificarEnderecoFavorito(enderecoOrigem, imgEstrelaOrigem);

        // With a request already active, the user sees a warning and the activity finishes when it
        // is acknowledged. The payment, filter, config and category setup below is skipped, but
        // updateDestinos still runs.
        if (StatusSolicitacaoEnum.isSolicitacaoAtiva(this)) {
            Util.showMessageAviso(this, R.string.solicitacaoAtiva, new ICallback() {
                @Override
                public void callback(String erro, Serializable outrosDados) {
                    finish();
                }
            });
        } else {
            changeTxtPayment();
            changeTxtFiltro();

            // Resets the novo flag on both addresses. chamarTaxi's success path sets it back to
            // true on the origin.
            enderecoOrigem.setNovo(false);
            enderecoDesejado.setNovo(false);
            // Refreshes the area configuration in four cases: per-area config is on but no
            // position was stored; the config came from before login; the per-area flag is unknown
            // (null); or per-area is on and the origin is farther than MIN_DISTANCE_CONFIG metres
            // from the stored position. The null test must come before the last clause, which
            // unboxes the Boolean. For example, per-area true with a stored position 3000 m from
            // the origin refreshes only if 3000 exceeds MIN_DISTANCE_CONFIG.
            if ((clienteObj.getConfigPosition() == null && Boolean.TRUE.equals(clienteObj.getConfiguracao_por_area()))
                    || clienteObj.isConfigBeforeLogin() ||
                    clienteObj.getConfiguracao_por_area() == null ||
                    (clienteObj.getConfiguracao_por_area() && Util.calcularDistanciaMetrosByLongLat(clienteObj.getConfigPosition(),
                            new GPSDataObj(enderecoOrigem.getLng(), enderecoOrigem.getLat())) > RefreshDataUtil.MIN_DISTANCE_CONFIG)) {

                // The callback restarts the screen whatever the error value. It finishes, fades
                // out, and restarts the same Intent with no animation. EXTRA_REFRESH_ACTIVITY is
                // added back only when the destination field is shown.
                RefreshDataUtil.refreshConfigData(this, new GPSDataObj(enderecoOrigem.getLng(), enderecoOrigem.getLat()), true, new ICallback() {
                    @Override
                    public void callback(String erro, Serializable outrosDados) {
                        finish();

                        ChamarTaxiActivity.this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);

                        Intent i = getIntent();
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                        if (clienteObj.getExibir_endereco_desejado())
                            i.putExtra(EXTRA_REFRESH_ACTIVITY, true);

                        startActivity(i);
                    }
                });
            }

            // A city id of 0 with a known UF means the id was never resolved. The UF's city list
            // is loaded first, and then the id is looked up by city name and UF. Any lookup or
            // parse failure is swallowed, which leaves the id at 0.
            if (enderecoOrigem.getCidadeID() == 0 && !Util.ehVazio(enderecoOrigem.getUf())) {
                cidadeService = EnderecoUtil.setCidadesFromUF(ChamarTaxiActivity.this, enderecoOrigem.getUf(), new ICallback() {
                    @Override
                    public void callback(String erro, Serializable outrosDados) {
                        // The lookup is posted to the handler created in onCreate, so the address
                        // object is changed on that handler's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Integer cidade_id = Integer.parseInt(EnderecoUtil.getCidadeIDFromTextos(ChamarTaxiActivity.this,
                                            enderecoOrigem.getCidade(), enderecoOrigem.getUf()));
                                    enderecoOrigem.setCidadeID(cidade_id);
                                } catch (Exception ignored) {

                                }
                            }
                        });
                    }
                });
            }

            // Refreshes the origin text, coupon and category views from the current state.
            // updateCategoria may hide the category row.
            updateEnderecoOrigem();
            updateCupom(pagamentoObj.getCupom());
            updateCategoria(pagamentoObj.getCategoria());
        }

        updateDestinos();

        // Loads the saved addresses that isFavorite and the star icons check against.
        EnderecoUtil.setMeusEnderecos(this);
    }

    /**
     * Rebuilds every stop row from scratch and tags each row with the stop's internal_id. That id
     * is how removal, favorite refresh and address editing find the stop again. Rows are added in
     * list order, so the last child is always the destination row.
     */
    private void updateDestinos() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layEnderecosParada.removeAllViews();

        for (int i = 0; i < listaEnderecos.size(); i++) {
            final EnderecoObj endereco = listaEnderecos.get(i);

            View v = inflater.inflate(R.layout.escolher_endereco_row, null);
            v.setTag(endereco.getInternal_id());
            RelativeLayout layEndereco = (RelativeLayout) v.findViewById(R.id.layEndereco);
            TextView txtEndereco = (TextView) v.findViewById(R.id.txtEndereco);
            ImageView imgTipoEndereco = (ImageView) v.findViewById(R.id.imgTipoEndereco);
            ImageView imgEnderecoFavorito = (ImageView) v.findViewById(R.id.imgEnderecoFavorito);
            ImageView imgAcaoEndereco = (ImageView) v.findViewById(R.id.imgAcaoEndereco);

            // An address counts as empty when it has no coordinates or only zero ones
            // (isAddressEmpty). The nickname is preferred over the street-and-number text when
            // both exist.
            if (isAddressEmpty(endereco))
                txtEndereco.setText(getString(R.string.enderecoNaoInformado));
            else {
                if (Util.ehVazio(endereco.getApelido())) txtEndereco.setText(endereco.getEnderecoNumero());
                else txtEndereco.setText(endereco.getApelido());

            }

            if (endereco.isEnderecoOrigem())
                imgTipoEndereco.setImageDrawable(getResources().getDrawable(R.drawable.ic_room));


            // The last row gets the add action. When that row is still empty, its own id is passed
            // so the empty destination gets filled in first. Otherwise null is passed, which asks
            // BuscarEnderecoActivity for an extra destination and triggers the scheduling and
            // limit checks.
            if (i == listaEnderecos.size() - 1) {
                imgAcaoEndereco.setVisibility(clienteObj.getPermitirMultidestinos() ? View.VISIBLE : View.GONE);
                imgAcaoEndereco.setImageDrawable(getResources().getDrawable(R.drawable.ic_plus));
                imgAcaoEndereco.setContentDescription(getString(R.string.botaoAdicionarDestino));
                imgAcaoEndereco.setOnClickListener(v1 -> carregarBuscarEnderecoActivity(isAddressEmpty(endereco) ? endereco.getInternal_id() : null));
            } else {
                imgAcaoEndereco.setVisibility(clienteObj.getPermitirMultidestinos() ? View.VISIBLE : View.GONE);
                imgAcaoEndereco.setImageDrawable(StyleUtil.getThemeColoredDrawable(this, R.drawable.ic_trash));
                imgAcaoEndereco.setContentDescription(getString(R.string.botaoRemover));
                imgAcaoEndereco.setTag(endereco.getInternal_id());
                // Trash removes the stop from the stored setup and drops only its view, found by
                // tag, without rebuilding the list. The add button is then re-evaluated against
                // listaEnderecos.
                imgAcaoEndereco.setOnClickListener(v1 -> {
                    int selectedInternalId = (Integer) v1.getTag();

                    novaSetupObj.removerParada(this, selectedInternalId);

                    layEnderecosParada.removeView(layEnderecosParada.findViewWithTag(selectedInternalId));

                    updateBotaoAddDestino();
                });
            }

            // Marcador de favoritos
            imgEnderecoFavorito.setOnClickListener(favoriteListener(endereco));

            // Atualiza o marcador de favoritos
            verificarEnderecoFavorito(endereco, imgEnderecoFavorito);

            // Tapping the row body edits that stop in place. The internal id is read back from the
            // tag at click time.
            layEndereco.setTag(endereco.getInternal_id());
            layEndereco.setOnClickListener(v13 -> carregarBuscarEnderecoActivity((Integer) v13.getTag()));
            
            layEnderecosParada.addView(v);
        }

        // Runs after the loop because it reads the last child row, which must exist by now.
        updateBotaoAddDestino();
    }

    /**
     * Takes the action icon of the last child, so at least one row must be in layEnderecosParada.
     * The icon is dimmed to 0.2 when the list has reached the cap, or when the ride is scheduled
     * and the client may not schedule with several destinations. For example, 4 entries with a cap
     * of 4 dims it even when nothing is scheduled.
     */
    private void updateBotaoAddDestino() {
        ImageView imgAddDestino = (ImageView) layEnderecosParada.getChildAt(layEnderecosParada.getChildCount() - 1).findViewById(R.id.imgAcaoEndereco);
        boolean hasReachedMaxDestinos = listaEnderecos.size() >= QUANTIDADE_MAXIMA_DESTINOS;
        boolean canSolicitarAgendada = clienteObj.getPermitir_agendamento_multidestinos() || !Boolean.TRUE.equals(imgAgendarCorrida.getTag());
        imgAddDestino.setAlpha((hasReachedMaxDestinos) || !canSolicitarAgendada ? 0.2f : 1f);

        updateBotaoAgendamento();
    }

    /**
     * When multi-destination scheduling is not allowed, the scheduling row is dimmed as soon as
     * more than one entry exists. This only changes alpha; the click handlers block the action
     * separately.
     */
    private void updateBotaoAgendamento() {
        if (clienteObj.getPermitir_agendamento_multidestinos()) return;

        layAgendarCorrida.setAlpha(listaEnderecos.size() > 1 ? 0.2f : 1f);
    }

    /**
     * A null id means a new extra destination. Only that case is blocked by an active schedule
     * (without multi-destination permission) or by a full list. Editing an existing stop or the
     * origin passes its id and skips both checks.
     */
    private void carregarBuscarEnderecoActivity(Integer internaId) {
        if (internaId == null) {
            if (!clienteObj.getPermitir_agendamento_multidestinos()
                    && Boolean.TRUE.equals(imgAgendarCorrida.getTag())) {
                Util.showMessage(this,
                        "Atenção",
                        0,
                        "Não é possível escolher múltiplos destinos em uma solicitação com agendamento. " +
                                "Para adicionar mais destinos, desmarque o agendamento da corrida.");
                return;
            }

            if (listaEnderecos.size() >= QUANTIDADE_MAXIMA_DESTINOS) {
                Util.showMessage(this,
                        "Atenção",
                        0,
                        "O limite de " + QUANTIDADE_MAXIMA_DESTINOS + " destinos foi atingido.");
                return;
            }
        }

        Intent i = new Intent(ChamarTaxiActivity.this, BuscarEnderecoActivity.class);
        i.putExtra(BuscarEnderecoActivity.EXTRA_ENDERECO_PARADA_INTERNAL_ID, internaId);
        // Only a new destination carries EXTRA_NOVO_DESTINO_ADICIONAL. An edit passes just the
        // internal id.
        if (internaId == null) i.putExtra(BuscarEnderecoActivity.EXTRA_NOVO_DESTINO_ADICIONAL, true);
        startActivity(i);
        overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
    }

    /**
     * Fills in the text of an origin that has a valid position but no street. First it tries the
     * local history for the same coordinates, copies the result and calls itself again to display
     * it. Otherwise it reverse-geocodes, disabling the advance button at alpha 0.6 until the
     * callback copies the result, redisplays and re-enables it. An origin that already has text,
     * or has an invalid position, goes straight to the display branch.
     */
    private void updateEnderecoOrigem() {
        if (!Util.invalidPosition(enderecoOrigem) && Util.ehVazio(enderecoOrigem.getEndereco())) {
            ClienteHistoricoObj historicoObj = ClienteHistoricoObj.getInstance(this);
            ClienteHistoricoObj.HistoricoEndereco historicoEndereco = historicoObj.getEnderecoFromLatLngObj(new LatLongObj(enderecoOrigem.getLat(), enderecoOrigem.getLng()));
            if (historicoEndereco != null) {
                enderecoOrigem.copyDataFrom(this, historicoEndereco);
                updateEnderecoOrigem();
            } else {
                layAvancar.setEnabled(false);
                layAvancar.setAlpha(0.6f);
                LocationGooglePlayRetriever.getInstance(this).getEndereco(this, enderecoOrigem.getLat(), enderecoOrigem.getLng(), clienteObj.getUsar_geocode_nativo_gps(), EnderecoObj.TIPO_ENDERECO_ORIGEM, new ICallbackAddress() {
                    @Override
                    public void callback(EnderecoObj endereco) {
                        enderecoOrigem.copyDataFrom(endereco);
                        updateEnderecoOrigem();

                        layAvancar.setEnabled(true);
                        layAvancar.setAlpha(1f);
                    }
                });
                // The loading text is set after the geocoding request is started, and is replaced
                // when the callback calls updateEnderecoOrigem again.
                txtEnderecoOrigem.setText("Carregando endereço...");
            }

        } else {
            // The nickname wins over the street-and-number text. validar reads this TextView, so
            // an empty display counts as an invalid origin.
            if (Util.ehVazio(enderecoOrigem.getApelido())) txtEnderecoOrigem.setText(enderecoOrigem.getEnderecoNumero());
            else txtEnderecoOrigem.setText(enderecoOrigem.getApelido());
        }
    }

    /**
     * Binds the views and click handlers once. setupTimePickerDialog must run before the
     * scheduling handlers can open the picker. mLayoutParams keeps the scheduling row's original
     * layout params, which removeScheduling and changeTxtFiltro restore later.
     */
    @Override
    protected void inicializarView() {
        super.inicializarView();

        btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
        Drawable imgMenu = getResources().getDrawable(R.drawable.ic_close);
        // The icon is set through both the relative and absolute setters, so it shows under either
        // layout direction.
        btnBackHeader.setCompoundDrawablesRelativeWithIntrinsicBounds(imgMenu, null, null, null);
        btnBackHeader.setCompoundDrawablesWithIntrinsicBounds(imgMenu, null, null, null);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChamarTaxiActivity.this.finish();
                overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
            }
        });


        txtHeader = (TextView) findViewById(R.id.txtHeader);
        // The header text depends on the vehicle mode: a moto-taxi string, an executive-car
        // string, or the default.
        if (Util.isMotoTaxi(this)) txtHeader.setText(R.string.moto_chamartaxi);
        else if (Util.isTaxiExecutivo(this))
            txtHeader.setText(R.string.carro_chamartaxi);
        else
            txtHeader.setText(R.string.chamartaxi);

        layAvancar = (RelativeLayout) findViewById(R.id.layAvancar);
        layAvancar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChamarTaxiActivity.this.doMainButtonPressed();
            }
        });

        txtEnderecoOrigem = (TextView) findViewById(R.id.txtEnderecoOrigem);

        txtNumPass = (TextView) findViewById(R.id.txtNumPassageiros);
        // Starts at "1". mostrarNumPassageiros and chamarTaxi parse this text as an integer, so it
        // must always hold a number.
        txtNumPass.setText("1");


        txtIdioma = (TextView) findViewById(R.id.txtIdiomaExtra);

        // A freshly loaded ClienteSetupObj shadows the field inside this method. Only the view
        // setup below reads this local copy.
        ClienteSetupObj clienteObj = ClienteSetupObj.carregar(this);

        edtObs = (AppCompatEditText) findViewById(R.id.edtReferencia);
        edtObs.setHint(clienteObj.getLegendaObservacao());

        layFormaPagamento = findViewById(R.id.layFormaPagamento);
        // Clients limited to e-ticket get no click handler, so the payment type forced in onCreate
        // cannot be changed.
        if (!clienteObj.getApenasEticket()) {
            layFormaPagamento.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chamarFormaPagamentoActivity();
                }
            });
        }
        txtDesconto = (TextView) findViewById(R.id.txtDesconto);
        layDesconto = findViewById(R.id.layDesconto);
        layDesconto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exibirDescontoDialog(false);
            }
        });

        txtCupom = (TextView) findViewById(R.id.txtCupom);
        layCupom = findViewById(R.id.layCupom);
        layCupom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exibirCupomDialog();
            }
        });

        txtCategoria = (TextView) findViewById(R.id.txtCategoria);
        layCategoria = findViewById(R.id.layCategoria);
        layCategoria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exibirCategoriaDialog();
            }
        });

        layEnderecos = (RelativeLayout) findViewById(R.id.layEnderecos);

        // With multi-destination scheduling, the right padding is fixed at 6 px. Otherwise it
        // mirrors the left padding.
        if (clienteObj.getPermitir_agendamento_multidestinos())
            layEnderecos.setPadding(layEnderecos.getPaddingLeft(), layEnderecos.getPaddingTop(), 6, layEnderecos.getPaddingBottom());
        else
            layEnderecos.setPadding(layEnderecos.getPaddingLeft(), layEnderecos.getPaddingTop(), layEnderecos.getPaddingLeft(), layEnderecos.getPaddingBottom());

        layOrigem = findViewById(R.id.layOrigem);
        // Editing the origin passes its internal id, so BuscarEnderecoActivity updates the origin
        // rather than adding a stop.
        layOrigem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ChamarTaxiActivity.this, BuscarEnderecoActivity.class);
                i.putExtra(BuscarEnderecoActivity.EXTRA_ENDERECO_PARADA_INTERNAL_ID, enderecoOrigem.getInternal_id());
                startActivity(i);
                ChamarTaxiActivity.this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
            }
        });

        viewOrigemActionSpace = findViewById(R.id.viewOrigemActionSpace);
        // With multi-destinations on, the spacer is INVISIBLE so it still takes space and lines
        // the origin up with the stop rows' action icon. With them off, it is GONE.
        viewOrigemActionSpace.setVisibility(clienteObj.getPermitirMultidestinos() ? View.INVISIBLE : View.GONE);

        layEnderecosParada = (LinearLayout) findViewById(R.id.layEnderecosParada);

        imgTransCadeirante = (ImageView) findViewById(R.id.imgCheckedTranspCadeirante);
        imgMinhaDisposicao = (ImageView) findViewById(R.id.imgCheckedFicarMinhaDisposicao);
        imgAgendarCorrida = (ImageView) findViewById(R.id.imgCheckedAgendarCorrida);
        // The checkbox toggles scheduling. A null tag means not scheduled, so the picker opens if
        // it is not already showing. Any non-null tag clears the schedule. Several destinations
        // block scheduling first when that combination is not allowed.
        imgAgendarCorrida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!clienteObj.getPermitir_agendamento_multidestinos()
                        && listaEnderecos.size() > 1) {
                    Util.showMessage(ChamarTaxiActivity.this,
                            "Atenção",
                            0,
                            "Não é possível solicitar uma corrida agendadada com múltiplos destinos escolhidos.\n" +
                                    "Caso queira fazer um agendamento, remova os destinos extras.");
                    return;
                }

                if (view.getTag() == null) {
                    if (mTimePickerDialog != null && !mTimePickerDialog.isDisplaying()) {
                        mTimePickerDialog.display();
                    }
                } else {
                    removeScheduling();
                }
            }
        });

        layFiltros = (RelativeLayout) findViewById(R.id.layFiltros);

        layFiltros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ChamarTaxiActivity.this, FiltrosActivity.class);
                startActivity(i);
                ChamarTaxiActivity.this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
            }
        });

        // Hidden until a date is chosen. Tapping it reopens the picker and clears mIsDateSelected,
        // so the next selection is accepted by timePickerListener.
        layCorridaAgendada = findViewById(R.id.layCorridaAgendada);
        layCorridaAgendada.setVisibility(View.GONE);
        layCorridaAgendada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTimePickerDialog != null) {
                    mTimePickerDialog.display();
                    if(mIsDateSelected) mIsDateSelected = false;
                }
            }
        });
        txtAgendarCorridaLabel = (TextView) findViewById(R.id.txtAgendarCorridaLabel);
        txtCorridaAgendada = (TextView) findViewById(R.id.txtCorridaAgendada);
        txtCorridaAgendada.setText("");

        txtFiltroEscolhido = (TextView) findViewById(R.id.txtFiltroEscolhido);
        imgCalendar = (ImageView) findViewById(R.id.imgCalendar);

        setupTimePickerDialog();


        layAgendarCorrida = findViewById(R.id.layAgendamento);
        mLayoutParams = (LinearLayout.LayoutParams) layAgendarCorrida.getLayoutParams();
        imgEstrelaOrigem = (ImageView) findViewById(R.id.imgEstrela1);
        // When scheduling is allowed, the whole row uses the same rules as the checkbox. When it
        // is not, the row and its divider are hidden.
        if (clienteObj.isPermitidoAgendarCorrida()) {

            layAgendarCorrida.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!clienteObj.getPermitir_agendamento_multidestinos()
                            && listaEnderecos.size() > 1) {
                        Util.showMessage(ChamarTaxiActivity.this,
                                "Atenção",
                                0,
                                "Não é possível solicitar uma corrida agendadada com múltiplos destinos escolhidos.\n" +
                                        "Caso queira fazer um agendamento, deixe apenas 1 destino e remova os demais endereços.");
                        return;
                    }

                    if (imgAgendarCorrida.getTag() == null) {
                        if (mTimePickerDialog != null && !mTimePickerDialog.isDisplaying()) {
                            mTimePickerDialog.display();
                        }
                    } else {
                        removeScheduling();
                    }
                }
            });
        }
        else {
            layAgendarCorrida.setVisibility(View.GONE);
            findViewById(R.id.divider_agendamento).setVisibility(View.GONE);
        }

        // Both rows flip their checkbox through Util.atualizarCheckbox. chamarTaxi later reads
        // their tags as Boolean.TRUE to set veiculo_a_disposicao and adaptado_cadeirante.
        layFicarMinhaDisposicao = findViewById(R.id.layMinhaDisposicao);
        layFicarMinhaDisposicao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.atualizarCheckbox(ChamarTaxiActivity.this, imgMinhaDisposicao);
            }
        });
        layTranspCadeirante = findViewById(R.id.layTranspCadeirante);
        layTranspCadeirante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.atualizarCheckbox(ChamarTaxiActivity.this, imgTransCadeirante);
            }
        });

        txtFormaPagamento = (TextView) findViewById(R.id.txtFormaPagamento);

        TextView txtCupomLabel = (TextView) findViewById(R.id.txtCupomLabel);
        TextView txtCodigoPromoLabel = (TextView) findViewById(R.id.txtCodigoPromoLabel);
        TextView txtLabelFormaPag = (TextView) findViewById(R.id.txtLabelFormaPag);
        TextView txtDescontoLabel = (TextView) findViewById(R.id.txtDescontoLabel);
        TextView txtFiltroLabel = (TextView) findViewById(R.id.txtFiltroLabel);
        TextView txtQuandoLabel = (TextView) findViewById(R.id.txtQuando);


        // Labels get the medium font. Value texts get the medium font with the style taken from
        // the heavy font, so chosen values stand out from their labels.
        Typeface fontRegular = Util.getCustomFontMedium(this);
        int styleFontHeavy = Util.getCustomFontNextHeavy(this).getStyle();

        txtCupomLabel.setTypeface(fontRegular);
        txtCodigoPromoLabel.setTypeface(fontRegular);
        txtLabelFormaPag.setTypeface(fontRegular);
        txtDescontoLabel.setTypeface(fontRegular);
        txtFiltroLabel.setTypeface(fontRegular);
        txtQuandoLabel.setTypeface(fontRegular);
        txtAgendarCorridaLabel.setTypeface(fontRegular);

        txtCorridaAgendada.setTypeface(fontRegular, styleFontHeavy);
        txtCategoria.setTypeface(fontRegular, styleFontHeavy);
        txtCupom.setTypeface(fontRegular, styleFontHeavy);
        txtFormaPagamento.setTypeface(fontRegular, styleFontHeavy);
        txtDesconto.setTypeface(fontRegular, styleFontHeavy);
        txtFiltroEscolhido.setTypeface(fontRegular, styleFontHeavy);

        edtObs.setTypeface(fontRegular);

    }

    /**
     * Returns a fresh WRAP_CONTENT params object on each call, so rules added for one view do not
     * carry over to another.
     */
    private RelativeLayout.LayoutParams getRelativeParams() {
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts a dimension resource to pixels and truncates the fraction, so 12.75 px becomes 12.
     */
    private int getDimension(int id) {
        return (int) (getResources().getDimension(id));
    }

    private void chamarFormaPagamentoActivity() {
        startActivity(new Intent(this, FormaPagamentoActivity.class));
        this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
    }

    /**
     * Lists the discounts allowed for the current payment type. solicitarCorrida is true when
     * validar opens the dialog because a discount is required; a confirmed choice then restarts
     * the request. An entry with 0 percent is labeled with the "none" string, and the others use
     * the percent format.
     */
    private void exibirDescontoDialog(final boolean solicitarCorrida) {
        TipoPagamentoObj.DescontoObj[] descontos = clienteObj.getDescontos(pagamentoObj.getTipoPagamento().getTipo());

        final CharSequence[] textos = new CharSequence[descontos.length];

        for (int i = 0; i < descontos.length; i++) {
            textos[i] = descontos[i].getPerc_desconto() == 0 ? getString(R.string.nenhum) :
                    getString(R.string.porcentoDeDesconto, descontos[i].getDescontoString(this));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_CustomDialogTxm);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.txm_dialog, null);
        builder.setView(dialogLayout);
        final AlertDialog alertDialog = builder.create();

        final TextView title = (TextView) dialogLayout.findViewById(R.id.title);
        title.setTypeface(Util.getCustomFontNextHeavy(this));
        title.setText(R.string.desconto_dialog_title);

        final TextView message = (TextView) dialogLayout.findViewById(R.id.message);
        message.setVisibility(View.VISIBLE);
        message.setTypeface(Util.getCustomFontMedium(this));
        message.setText(R.string.desconto_dialog_subtitle);

        Button btnOK = (Button) dialogLayout.findViewById(R.id.btnOK);
        btnOK.setTypeface(Util.getCustomFontBold(this));
        StyleUtil.drawThemeColoredButton(this, btnOK);

        Button btnCancelar = (Button) dialogLayout.findViewById(R.id.btnCancelar);
        btnCancelar.setTypeface(Util.getCustomFontBold(this));

        View viewButton = dialogLayout.findViewById(R.id.viewButton);
        viewButton.setVisibility(View.VISIBLE);

        // Preselects the entry whose percentage equals the current discount's. It stays at -1,
        // meaning nothing selected, when there is no discount or no match.
        int indexDesconto = -1;

        if (pagamentoObj.getDesconto() != null)
            for (int i = 0; i < descontos.length; i++) {
                TipoPagamentoObj.DescontoObj desconto = descontos[i];
                if (desconto.getPerc_desconto().equals(pagamentoObj.getDesconto().getPerc_desconto())) {
                    indexDesconto = i;
                    break;
                }
            }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.dimen_12dp);
        layoutParams.bottomMargin = 0;

        final DescontoAdapter listAdapter = new DescontoAdapter(this, R.layout.item_desconto_row, descontos, indexDesconto);

        ListView listView = (ListView) dialogLayout.findViewById(R.id.list);
        listView.setLayoutParams(layoutParams);
        listView.setAdapter(listAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setVisibility(View.VISIBLE);
        // A tap applies the discount immediately: label, colour and pagamentoObj. Cancel therefore
        // only closes the dialog and does not undo the choice. isItemClicked records that a choice
        // happened for the OK handler.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                isItemClicked = true;

                txtDesconto.setText(textos[(int) id]);

                if (descontos[(int) id].getPerc_desconto() == 0)
                    txtDesconto.setTextColor(ContextCompat.getColor(ChamarTaxiActivity.this, R.color.font_color_two));
                else
                    txtDesconto.setTextColor(StyleUtil.getThemeColorPrimary(ChamarTaxiActivity.this));

                pagamentoObj.setDesconto(descontos[(int) id]);

                listAdapter.setSelectedIndex((int) id);
                listAdapter.notifyDataSetChanged();
            }
        });

        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK waits the short animation time before acting. When an item was chosen during
                // this dialog and it was opened from validation, doMainButtonPressed reruns the
                // full request. The dialog is dismissed in every case.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isItemClicked) {
                            isItemClicked = false;
                            if (solicitarCorrida) {
                                doMainButtonPressed();
                            }
                        }

                        alertDialog.dismiss();
                    }
                }, duration);
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                    }
                }, duration);

            }
        });

        alertDialog.show();
    }

    /**
     * Does nothing unless the client has more than one kind of category. The preselected index is
     * found by reference equality with the current category, and the last match wins, defaulting
     * to 0. Unlike discounts, the choice takes effect only when OK is pressed.
     */
    private void exibirCategoriaDialog() {
        if (!clienteObj.temCategoriasDiferentes()) return;

        int quantidadeCategorias = clienteObj.getCategorias().length;
        int idCategoriaPadrao = 0;

        for (int i = 0; i < quantidadeCategorias; i++) {
            if (clienteObj.getCategorias()[i] == pagamentoObj.getCategoria()) {
                idCategoriaPadrao = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_CustomDialogTxm);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.txm_dialog, null);
        builder.setView(dialogLayout);
        final AlertDialog alertDialog = builder.create();

        final TextView title = (TextView) dialogLayout.findViewById(R.id.title);
        title.setTypeface(Util.getCustomFontNextHeavy(this));
        title.setText(R.string.categorias);

        final TextView message = (TextView) dialogLayout.findViewById(R.id.message);
        message.setVisibility(View.GONE);

        Button btnOK = (Button) dialogLayout.findViewById(R.id.btnOK);
        btnOK.setTypeface(Util.getCustomFontBold(this));

        Button btnCancelar = (Button) dialogLayout.findViewById(R.id.btnCancelar);
        btnCancelar.setTypeface(Util.getCustomFontBold(this));

        View viewButton = dialogLayout.findViewById(R.id.viewButton);
        viewButton.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The chained assignment sets 12dp on three sides, and the next line replaces the top
        // margin with 20dp.
        layoutParams.topMargin = layoutParams.leftMargin = layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.dimen_12dp);
        layoutParams.topMargin = (int) getResources().getDimension(R.dimen.dimen_20dp);
        layoutParams.bottomMargin = 0;

        ListView listView = (ListView) dialogLayout.findViewById(R.id.list);
        final CategoriaAdapter adapter = new CategoriaAdapter(this, Arrays.asList(clienteObj.getCategorias()));
        adapter.setSelectedItemPosition(idCategoriaPadrao);
        listView.setLayoutParams(layoutParams);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedItemPosition(position);
                adapter.notifyDataSetChanged();
            }
        });

        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the animation delay, the dialog is dismissed and the adapter's selected
                // position is applied through updateCategoria. A tap alone only moves the
                // highlight.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }

                        int selectedpos = adapter.getSelectedItemPosition();
                        updateCategoria(adapter.getItem(selectedpos));
                    }
                }, duration);
            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                    }
                }, duration);

            }
        });

        alertDialog.show();
    }

    /**
     * Without a coupon, this opens the entry dialog. With one, it offers to remove the current
     * code instead, so the coupon row toggles between the two.
     */
    @SuppressLint("InflateParams")
    private void exibirCupomDialog() {
        if (pagamentoObj.getCupom() == null)
            exibirCupomDialog(null);
        else
            removerCupomDialog(pagamentoObj.getCupom().getCodigo());
    }

    @SuppressLint("InflateParams")
    private void removerCupomDialog(String codigo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_CustomDialogTxm);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.txm_dialog, null);
        builder.setView(dialogLayout);
        final AlertDialog alertDialog = builder.create();

        final TextView title = (TextView) dialogLayout.findViewById(R.id.title);
        title.setTypeface(Util.getCustomFontNextHeavy(this));
        title.setText(R.string.remover_cupom_dialog_title);

        final TextView message = (TextView) dialogLayout.findViewById(R.id.message);
        message.setTypeface(Util.getCustomFontMedium(this));
        message.setText(String.format(getString(R.string.remover_cupom_dialog_subtitle), codigo));

        View viewButton = dialogLayout.findViewById(R.id.viewButton);
        viewButton.setVisibility(View.VISIBLE);

        Button btnOK = (Button) dialogLayout.findViewById(R.id.btnOK);
        btnOK.setTypeface(Util.getCustomFontBold(this));
        btnOK.setText(R.string.botaoRemover);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateCupom(null);
                alertDialog.dismiss();
            }
        });


        Button btnCancelar = (Button) dialogLayout.findViewById(R.id.btnCancelar);
        btnCancelar.setTypeface(Util.getCustomFontBold(this));
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * The code argument pre-fills the field. resgatarCupom uses this to reopen the dialog with the
     * rejected code after an error message.
     */
    @SuppressLint("InflateParams")
    private void exibirCupomDialog(String codigo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_CustomDialogTxm);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.txm_dialog, null);
        builder.setView(dialogLayout);
        final AlertDialog alertDialog = builder.create();

        final TextView title = (TextView) dialogLayout.findViewById(R.id.title);
        title.setTypeface(Util.getCustomFontNextHeavy(this));
        title.setText(R.string.cupom_dialog_title);

        final TextView message = (TextView) dialogLayout.findViewById(R.id.message);
        message.setVisibility(View.GONE);

        final EditText input = (EditText) dialogLayout.findViewById(R.id.editText);
        input.setVisibility(View.VISIBLE);
        input.setTypeface(Util.getCustomFontMedium(this));
        // The second call ORs in auto-complete without dropping the caps flag. The AllCaps filter
        // also upper-cases pasted text.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        input.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        if (!Util.ehVazio(codigo)) {
            input.setText(codigo);
            input.setSelection(codigo.length());
        }
        View viewButton = dialogLayout.findViewById(R.id.viewButton);
        viewButton.setVisibility(View.VISIBLE);

        final int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        Button btnOK = (Button) dialogLayout.findViewById(R.id.btnOK);
        btnOK.setTypeface(Util.getCustomFontBold(this));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Input is trimmed, and a blank code closes the dialog without contacting
                        // the server.
                        String texto = input.getText().toString().trim();
                        if (texto.length() > 0)
                            resgatarCupom(texto);

                        alertDialog.dismiss();
                    }
                }, duration);

            }
        });


        Button btnCancelar = (Button) dialogLayout.findViewById(R.id.btnCancelar);
        btnCancelar.setTypeface(Util.getCustomFontBold(this));
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog.dismiss();
                    }
                }, duration);

            }
        });

        // The keyboard is requested in a posted runnable after the dialog is shown, once the input
        // field is attached to the dialog window.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagerUtil.showSoftKeyboard(ChamarTaxiActivity.this, input);
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * The service and its callback are created on the first redemption and reused afterwards; each
     * call only sends a new request object. A successful coupon that covers every payment type of
     * the client is applied directly. A coupon limited to some types shows those types and lets
     * the user accept or cancel. A failure shows the server message, or a generic one, and reopens
     * the entry dialog with the code. A null response shows the connection error.
     */
    private void resgatarCupom(String codigo) {
        if (resgatarCupomService == null) {
            resgatarCupomService = new ResgatarCupomService(this, new ICallback() {
                @Override
                public void callback(String erro, Serializable resposta) {
                    if (resposta != null) {
                        final ResgatarCupomObj resgateObj = (ResgatarCupomObj) resposta;

                        if (resgateObj.isSuccess()) {
                            final ResgatarCupomObj.ResgatarCupomJson cupom = resgateObj.getResponse();

                            TipoPagamentoObj[] tiposExistentes = clienteObj.getTiposPagamento();
                            TipoPagamentoObj[] tiposCupom = cupom.getTipos_pagamento();

                            // The coupon counts as unrestricted only if each of the client's
                            // payment types matches one of the coupon's types. For example, a
                            // client with cash and credit and a coupon for credit only fails at
                            // cash, so the restricted dialog is shown.
                            boolean todosDentro = true;
                            for (TipoPagamentoObj tipoPagamentoPadrao : tiposExistentes) {
                                boolean cupomPermite = false;
                                for (TipoPagamentoObj tipoPagamentoCupom : tiposCupom) {
                                    if (tipoPagamentoPadrao.isTipo(tipoPagamentoCupom.getTipo())) {
                                        cupomPermite = true;
                                        break;
                                    }
                                }

                                if (!cupomPermite) {
                                    todosDentro = false;
                                    break;
                                }
                            }

                            if (!todosDentro) {
                                // Builds one "- name" line per payment type allowed by the coupon,
                                // joined by newlines, to fill the dialog message.
                                String tiposList = "";

                                for (TipoPagamentoObj tipoPagamento : cupom.getTipos_pagamento()) {
                                    if (tiposList.length() > 0)
                                        tiposList += "\n";

                                    tiposList += "- " + tipoPagamento.getNome();
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(ChamarTaxiActivity.this, R.style.AppTheme_CustomDialogTxm);
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View dialogLayout = inflater.inflate(R.layout.txm_dialog, null);
                                builder.setView(dialogLayout);
                                final AlertDialog alertDialog = builder.create();

                                TextView title = (TextView) dialogLayout.findViewById(R.id.title);
                                TextView message = (TextView) dialogLayout.findViewById(R.id.message);

                                title.setText(R.string.cupom_limitado_dialog_title);
                                message.setText(String.format(getString(R.string.cupom_limitado_dialog_subtitle), tiposList));

                                dialogLayout.findViewById(R.id.viewButton).setVisibility(View.VISIBLE);

                                Button btnOK = (Button) dialogLayout.findViewById(R.id.btnOK);
                                btnOK.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        updateCupom(resgateObj.getResponse());

                                        // After accepting a restricted coupon, a current payment
                                        // type the coupon does not allow is replaced with the
                                        // coupon's first type. The payment screen then opens so
                                        // the user can review it.
                                        if (!cupom.possuiTipoPagamento(pagamentoObj.getTipoPagamento())) {
                                            pagamentoObj.setTipoPagamento(clienteObj.getTipoPagamento(cupom.getTipos_pagamento()[0].getTipo()));

                                            chamarFormaPagamentoActivity();
                                        }

                                        alertDialog.dismiss();
                                    }
                                });

                                Button btnCancelar = (Button) dialogLayout.findViewById(R.id.btnCancelar);
                                btnCancelar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.show();
                                // Returning here stops the unrestricted apply below from running.
                                // The coupon is applied only through the dialog's OK.
                                return;
                            }

                            updateCupom(resgateObj.getResponse());
                        } else {
                            if (!Util.ehVazio(erro))
                                Util.showMessageAviso(ChamarTaxiActivity.this, erro, new ICallback() {
                                    @Override
                                    public void callback(String erro, Serializable outrosDados) {
                                        exibirCupomDialog(resgateObj.getCodigoCupom());
                                    }
                                });
                            else
                                Util.showMessageAviso(ChamarTaxiActivity.this, "Erro ao resgatar cupom", new ICallback() {
                                    @Override
                                    public void callback(String erro, Serializable outrosDados) {
                                        exibirCupomDialog(resgateObj.getCodigoCupom());
                                    }
                                });
                        }
                    } else {
                        Util.showMessageAviso(ChamarTaxiActivity.this, R.string.internet_error_500);
                    }
                }
            });
        }

        ResgatarCupomObj obj = new ResgatarCupomObj();
        obj.setUser_id(configObj.getToken());
        obj.setCodigoCupom(codigo);

        resgatarCupomService.enviar(obj);
    }

    /**
     * Stores the category in pagamentoObj even when it is null. A missing category, an empty id,
     * or a client without different categories clears categoria_id and hides the row and its
     * divider. Otherwise the id is parsed, so "3" gives categoria_id 3.
     */
    private void updateCategoria(CategoriaObj obj) {
        pagamentoObj.setCategoria(obj);

        // Caso não tenha categoria. É definido como padrão
        if (obj == null || Util.ehVazio(obj.getId()) || !clienteObj.temCategoriasDiferentes()) {
            categoria_id = null;
            layCategoria.setVisibility(View.GONE);
            findViewById(R.id.divider_categoria).setVisibility(View.GONE);
        } else {
            categoria_id = Integer.parseInt(obj.getId());
            txtCategoria.setTextColor(StyleUtil.getThemeColorPrimary(this));
            txtCategoria.setText(obj.getNome().trim());
        }
    }

    /**
     * A null coupon shows the "none" string in the secondary colour. A coupon shows its code in
     * the theme colour. pagamentoObj is updated in both cases.
     */
    @SuppressLint("ResourceAsColor")
    private void updateCupom(ResgatarCupomObj.ResgatarCupomJson cupom) {
        if (cupom == null) {
            pagamentoObj.setCupom(null);
            txtCupom.setText(R.string.nenhum);
            txtCupom.setTextColor(ContextCompat.getColor(this, R.color.font_color_two));
        } else {
            pagamentoObj.setCupom(cupom);
            txtCupom.setText(cupom.getCodigo());
            txtCupom.setTextColor(StyleUtil.getThemeColorPrimary(this));
        }
    }

    private void buscarDataHoraAgendamento(final ICallback iCallback) {
        //Cria o utilitário
        final DateTimePickerFragment frag = new DateTimePickerFragment();
        //Configura o listener do callback
        frag.setCallback(new ICallback() {
            @Override
            public void callback(String erro, Serializable outrosDados) {
                if (outrosDados == null) {
                    iCallback.callback(null, null);
                } else {
                    Calendar d = frag.getCalendar();
                    iCallback.callback(null, d.getTime());
                }

                frag.dismiss();

            }
        });
        //Exibe o utilitário de seleção de data
        frag.show(getSupportFragmentManager(), "dateTimePicker");
    }

    /**
     * The chosen language's id is stored in txtIdioma's tag, and chamarTaxi sends it as idioma_id.
     * With no choice made the tag stays null, and -1 opens the list with nothing selected.
     */
    protected void mostrarIdioma() {
        final String[] idiomas = IdiomaUtil.getInstance().getTextoIdiomas();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChamarTaxiActivity.this);
        alertDialogBuilder.setTitle(R.string.idiomaExtra);
        alertDialogBuilder
                .setCancelable(true)
                .setSingleChoiceItems(idiomas, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        txtIdioma.setText(idiomas[which]);
                        txtIdioma.setTag(IdiomaUtil.getInstance()
                                .getIdFromIndex(which));

                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The list index is the passenger count minus one. A label of "3" preselects index 2, and
     * picking index which writes which + 1 back to the label.
     */
    protected void mostrarNumPassageiros() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                ChamarTaxiActivity.this);
        alertDialogBuilder.setTitle(R.string.numpassageiros);
        alertDialogBuilder
                .setCancelable(true)
                .setSingleChoiceItems(
                        R.array.numero_passageiro,
                        Integer.parseInt(txtNumPass.getText().toString()) - 1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                txtNumPass.setText(String.valueOf(which + 1));
                                dialog.dismiss();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs validation first and continues only on an empty error. With a destination street set,
     * the confirmation screen is opened with request code 1; the scheduled date and time go along
     * only when scheduling is on. Its result comes back to onActivityResult. Without a
     * destination, the request is sent at once and no estimates are gathered.
     */
    @Override
    protected void doMainButtonPressed() {
        validar(new ICallback() {
            @Override
            public void callback(String erro, Serializable outrosDados) {
                if (Util.ehVazio(erro)) {
                    // Caso escolheu endereço desejado, abre a nova tela
                    if (enderecoDesejado != null && !Util.ehVazio(enderecoDesejado.getLogradouro())) {
                        final Intent i = new Intent(ChamarTaxiActivity.this, ConfirmarCorridaActivity.class);

                        final Date dateAgendada = (Date) txtCorridaAgendada.getTag();
                        if (Boolean.TRUE.equals(imgAgendarCorrida.getTag())) {
                            i.putExtra(AGENDAMENTO_DATA, Util.getSQLDate(dateAgendada));
                            i.putExtra(AGENDAMENTO_HORA, Util.getStrTime(dateAgendada));
                        }

                        i.putExtra(TIPO_PAGAMENTO, pagamentoObj.getTipoPagamento().getTipo());

                        if (pagamentoObj.getDesconto() != null) {
                            i.putExtra(DESCONTO_PERC, pagamentoObj.getDesconto().getPerc_desconto());
                        }

                        if (pagamentoObj.getCupom() != null)
                            i.putExtra(CODIGO_CUPOM, pagamentoObj.getCupom().getCodigo());

                        if (categoria_id != null) i.putExtra(CATEGORIA_ID, categoria_id);

                        startActivityForResult(i, 1);
                    } else {
                        chamarTaxi();
                    }
                }
            }
        });
    }

    /**
     * Only a successful result for request code 1 is handled. Missing string extras become null,
     * which makes chamarTaxi skip the estimate block. The request is sent even when no extras came
     * back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data.getExtras() != null) {
                estimativa_valor_integral = data.getExtras().getString(ESTIMATIVA_VALOR_INTEGRAL);
                diferenca_desconto = data.getExtras().getString(DIFERENCA_DESCONTO);
                estimativa_minutos = data.getExtras().getString(ESTIMATIVA_MINUTOS);
                estimativa_valor = data.getExtras().getString(ESTIMATIVA_VALOR);
                diferenca_cupom = data.getExtras().getString(DIFERENCA_CUPOM);
                estimativa_km = data.getExtras().getString(ESTIMATIVA_KM);

                // The detail list arrives as an ArrayList and is copied into an array. If the
                // extra is absent, the ids left from an earlier confirmation are cleared.
                if (data.hasExtra(ESTIMATIVA_SOLICITACAO_VALOR_DETALHE))
                    solicitacao_pendencias_ids = data.getExtras()
                            .getStringArrayList(ESTIMATIVA_SOLICITACAO_VALOR_DETALHE)
                            .toArray(new String[0]);
                else
                    solicitacao_pendencias_ids = null;

                if (data.hasExtra(TARIFA_CATEGORIA_ID))
                    tarifa_categoria_id = data.getExtras().getInt(TARIFA_CATEGORIA_ID);

                if (data.hasExtra(DESCONTO_ID))
                    data.getExtras().getString(DESCONTO_ID);

            }

            chamarTaxi();
        }
    }

    /**
     * Builds the request from the screen state. Filters are saved first. A scheduled ride takes
     * its date from txtCorridaAgendada's tag and is aborted with a warning, and the schedule
     * cleared, if that moment has already passed. For example, a ride picked for 14:00 and sent at
     * 14:05 fails the getTime() <= now test. A cartão-app payment without a card also aborts
     * before anything is sent.
     */
    private void chamarTaxi() {
        SolicitacaoBaseObj objSolicitacao = new SolicitacaoBaseObj();
        SolicitacaoBaseObj.SolicitacaoObj objSol = objSolicitacao.new SolicitacaoObj();

        filtrosSetup.salvar(this);
        if (Boolean.TRUE.equals(imgAgendarCorrida.getTag())) {
            Date dateAgendada = (Date) txtCorridaAgendada.getTag();
            objSol.setData(Util.getSQLDate(dateAgendada));
            objSol.setHora(Util.getStrTime(dateAgendada));

            // Se a data agendada jahpassou, exibe popup avisando
            if (dateAgendada.getTime() <= System.currentTimeMillis()) {
                Util.showMessageAviso(this, R.string.dataAgendamentoInvalida);
                removeScheduling();
                return;
            }
        } else {
            objSol.setData(null);
            objSol.setHora(null);
        }

        objSol.setCliente_id(clienteObj.getClienteID());
        objSol.setNome_passageiro(clienteObj.getNome());
        objSol.setTelefone_passageiro(clienteObj.getTelefone());
        // Parses the passenger label, which inicializarView starts at "1" and only the passenger
        // dialog changes.
        objSol.setPassageiros(Integer.parseInt(txtNumPass.getText().toString()));
        objSol.setObservacao(edtObs.getText().toString().trim());
        // These three preferences are always sent as false from this screen.
        objSol.setMotorista_mulher(false);
        objSol.setAceita_animais(false);
        objSol.setAceita_encomendas(false);
        objSol.setFiltros_solicitacao(filtrosSetup.getFiltrosAtivos());

        objSol.setVeiculo_a_disposicao(Boolean.TRUE.equals(imgMinhaDisposicao.getTag()));
        objSol.setAceita_cartao_credito(pagamentoObj.isCredito());
        objSol.setAceita_cartao_debito(pagamentoObj.isDebito());
        objSol.setAdaptado_cadeirante(Boolean.TRUE.equals(imgTransCadeirante.getTag()));

        objSol.setIdioma_id(txtIdioma.getTag() == null ? null : txtIdioma.getTag().toString());

        objSol.setEndereco_partida(enderecoOrigem.recuperarLogradouroComNumero());
        if (!Util.ehVazio(enderecoOrigem.getApelido())) {
            objSol.setApelido_endereco_partida(enderecoOrigem.getApelido());
        }
        objSol.setComplemento_partida(enderecoOrigem.getComplemento());

        // An origin without a neighbourhood sends the city name in the neighbourhood field.
        objSol.setBairro_partida(Util.ehVazio(enderecoOrigem.getBairro()) ? enderecoOrigem.getCidade() : enderecoOrigem.getBairro());
        objSol.setCidade_partida_id(enderecoOrigem.getCidadeID());
        objSol.setNome_cidade_partida(enderecoOrigem.getCidade());
        objSol.setNome_uf_partida(enderecoOrigem.getUf());
        objSol.setLat_partida(enderecoOrigem.getLat());
        objSol.setLng_partida(enderecoOrigem.getLng());
        objSol.setCep_partida(enderecoOrigem.getCep());
        objSol.setEndereco_partida_provider(enderecoOrigem.getProvider());

        objSol.setTaxista_id(taxistaEspecificado);

        // Destination fields are sent only when it has a street. Otherwise the request leaves them
        // unset.
        if (enderecoDesejado != null && !Util.ehVazio(enderecoDesejado.getLogradouro())) {

            objSol.setLat_desejado(enderecoDesejado.getLat());
            objSol.setLng_desejado(enderecoDesejado.getLng());
            objSol.setEndereco_desejado(enderecoDesejado.recuperarLogradouroComNumero());
            if (!Util.ehVazio(enderecoDesejado.getApelido())) {
                objSol.setApelido_endereco_desejado(enderecoDesejado.getApelido());
            }
            objSol.setBairro_desejado(enderecoDesejado.getBairro());
            objSol.setNome_cidade_desejado(enderecoDesejado.getCidade());
            objSol.setNome_uf_desejado(enderecoDesejado.getUf());
            objSol.setEndereco_desejado_provider(enderecoDesejado.getProvider());

        }
        // subList drops the last entry, the destination, so three entries send the first two as
        // stops. The sublist is a view backed by listaEnderecos, not a separate copy.
        if (this.listaEnderecos != null && this.listaEnderecos.size() > 0)
            objSol.setParadas(this.listaEnderecos.subList(0, this.listaEnderecos.size() - 1));

        objSol.setTipo_pagamento(pagamentoObj.getTipoPagamento().getTipo());
        objSol.setPedido_via_ticket(pagamentoObj.isETicket());
        objSol.setPedido_via_voucher(pagamentoObj.isVoucher());
        objSol.setBandeira_voucher_pedido_id(pagamentoObj.getBandeira_voucher_id());
        objSol.setSerie_voucher_pedido(pagamentoObj.getSerie());
        objSol.setNumero_voucher_pedido(pagamentoObj.getNumero());

        if (pagamentoObj.isCartaoApp()) {
            ClienteCartoesObj.CartaoObj cartao = pagamentoObj.getCartao();

            if (cartao == null) {
                Util.showMessageAviso(this, R.string.cartaoAppInvalido);
                return;
            } else {
                objSol.setCc_id(cartao.getId());
            }
        }

        // Estimates are attached only when the client shows estimates and km, minutes and value
        // all came back from the confirmation screen.
        if (clienteObj.getExibir_estimativa_corrida() && (estimativa_km != null && estimativa_minutos != null && estimativa_valor != null)) {
            objSol.setEstimativa_valor(estimativa_valor);
            objSol.setEstimativa_valor_integral(estimativa_valor_integral);
            objSol.setDiferenca_desconto(diferenca_desconto);
            objSol.setDiferenca_cupom(diferenca_cupom);
            objSol.setEstimativa_minutos(estimativa_minutos);
            objSol.setEstimativa_km(estimativa_km);
        }

        if (solicitacao_pendencias_ids != null && solicitacao_pendencias_ids.length > 0) {
            objSol.setSolicitacao_pendencias_ids(solicitacao_pendencias_ids);
        }

        if (categoria_id != null) objSol.setCategoria_id(categoria_id);

        if (tarifa_categoria_id != null) objSol.setTarifa_categoria_id(tarifa_categoria_id);

        // With no discount chosen, 0 percent is sent explicitly instead of leaving the field
        // unset.
        if (pagamentoObj.getDesconto() != null) {
            objSol.setPercDesconto(pagamentoObj.getDesconto().getPerc_desconto());
        } else {
            objSol.setPercDesconto(0f);
        }

        if (pagamentoObj.getCupom() != null)
            objSol.setCodigo_cupom(pagamentoObj.getCupom().getCodigo());

        // Logs an analytics event when the origin still comes from GPS, meaning the user kept the
        // detected pickup address.
        if (enderecoOrigem.isFromGPS()) {
            Util.logFAEvent(mFirebaseAnalytics, getString(R.string.fa_solicitacao), getString(R.string.fa_n_alterou_endereco_origem), null, null);
        }

        // The schedule tag picks the endpoint. Both services are created lazily once and then
        // reused, with the token and app version added to the request.
        if (Boolean.TRUE.equals(imgAgendarCorrida.getTag())) {
            // Agendamento do táxi
            criarServicoAgendamentoTaxi();

            AgendarTaxiObj objAgendamento = new AgendarTaxiObj();
            objAgendamento.setUser_id(configObj.getToken());
            objAgendamento.setVersao(ManagerUtil.getAppVersion(this));
            objAgendamento.setSolicitacao(objSol);

            serviceAgendamento.enviar(objAgendamento);
        } else {
            // Chamada do táxi
            criarServicoChamadaTaxi();

            SolicitarTaxiObj objSolicitarTaxi = new SolicitarTaxiObj();
            objSolicitarTaxi.setUser_id(configObj.getToken());
            objSolicitarTaxi.setVersao(ManagerUtil.getAppVersion(this));
            objSolicitarTaxi.setSolicitacao(objSol);


            service.enviar(objSolicitarTaxi);
        }
    }


    private void mostrarProgressDialog() {
        String texto1 = getResources().getString(R.string.tituloEnviando);
        String texto2 = getResources().getString(R.string.verificandoEndereco);

        pd = new ProgressDialog(this);
        pd.setTitle(texto1);
        pd.setMessage(texto2);
        pd.setCancelable(true);
        pd.setIndeterminate(true);
        pd.show();
    }

    /**
     * Realiza as validações que se darão na solicitação
     *
     * @return False caso haja alguma falha
     */
    private boolean validar(final ICallback callback) {
        if(pd != null) return false;

        // The origin fails when its city is empty, its displayed text is empty, or its position is
        // invalid. Only the invalid position is also reported as a logged exception.
        if (Util.ehVazio(enderecoOrigem.getCidade()) || Util.ehVazio(txtEnderecoOrigem.getText().toString()) || Util.invalidPosition(enderecoOrigem)) {
            if (Util.invalidPosition(enderecoOrigem)) {
                try {
                    CrashUtil.logException(new Exception("Endereço inválido"));
                } catch (Throwable e) {
                    CrashUtil.logException(new Exception("Erro ao gerar log de endereço inválido"));
                }
            }
            Util.showMessageAviso(this, R.string.enderecoPartidaInvalido);
            return false;
        } else {
            // Se o endereco desejado estiver visivel
            if (clienteObj.getExibir_endereco_desejado()) {
                // Caso o endereco desejado seja exigido ou esteja preenchido
                if (clienteObj.getExigir_endereco_desejado() ||
                        (enderecoDesejado != null && !Util.ehVazio(enderecoDesejado.getLogradouro()))) {
                    // Se o endereco nao estiver preenchido devidamente
                    if (enderecoDesejado == null || Util.ehVazio(enderecoDesejado.getCidade()) ||
                            Util.ehVazio(enderecoDesejado.getLogradouro()) ||
                            Util.invalidPosition(enderecoDesejado)) {
                        if (Util.invalidPosition(enderecoDesejado)) {
                            try {
                                CrashUtil.logException(new Exception("Endereço inválido"));
                            } catch (Throwable e) {
                                CrashUtil.logException(new Exception("Erro ao gerar log de endereço inválido"));
                            }
                        }
                        Util.showMessageAviso(this, R.string.enderecoDestinoInvalido);
                        return false;
                    }
                }

                // Caso ele esteja preenchido
                if (enderecoDesejado != null && !Util.ehVazio(enderecoDesejado.getLogradouro())) {
                    boolean iguais = true;

                    // Verifica se o endereco desejado eh igual ao local de partida. Primeira condicao
                    if (enderecoDesejado.equals(enderecoOrigem)) {
                        for (EnderecoObj entreposto : listaEnderecos) {
                            if (!entreposto.equals(enderecoOrigem)) {
                                iguais = false;
                                break;
                            }
                        }

                        // Condicoes atingidas
                        if (iguais) {
                            Util.showMessageAviso(this, R.string.enderecosIguais);
                            return false;
                        }
                    }

                }
            }

            // Caso a forma de pagamento exija a seleção de um desconto, exibe o modal de descontos
            if (pagamentoObj.getTipoPagamento().hasDesconto() && pagamentoObj.getDesconto() == null) {
                exibirDescontoDialog(true);
                return false;
            }

            // Carrega localizaçao atual, caso tenha
            Location locationPartida = null;
            float distPartida = 0;

            // Measures the distance in metres between the chosen origin and the device, but only
            // when the device position is valid. Otherwise locationPartida is cleared so the
            // far-away check is skipped.
            locationPartida = LocationGooglePlayRetriever.getInstance(this).getCurrentLocation();
            if (locationPartida != null && !Util.invalidPosition(locationPartida.getLongitude(), locationPartida.getLatitude())) {
                distPartida = Util.calcularDistanciaMetrosByLongLat(enderecoOrigem.getLng(),
                        locationPartida.getLongitude(),
                        enderecoOrigem.getLat(),
                        locationPartida.getLatitude()).floatValue();
            } else {
                locationPartida = null;
            }

            if (enderecoOrigem.getLatLng() == null) {
                CrashUtil.setDouble("Lat", enderecoOrigem.getLat());
                CrashUtil.setDouble("Lng", enderecoOrigem.getLng());
                CrashUtil.setString("Endereço", enderecoOrigem.getEnderecoNumero());
                CrashUtil.logException(new Exception("Endereço de partida inválido"));

                Util.showMessageAviso(this, getString(R.string.enderecoPartidaInvalido), new ICallback() {
                    @Override
                    public void callback(String erro, Serializable outrosDados) {
                        Intent i = new Intent(ChamarTaxiActivity.this, BuscarEnderecoActivity.class);
                        i.putExtra(BuscarEnderecoActivity.EXTRA_ENDERECO_PARADA_INTERNAL_ID, enderecoOrigem.getInternal_id());
                        startActivity(i);
                        ChamarTaxiActivity.this.overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_no_slide);
                    }
                });
            } else if (locationPartida != null && distPartida / 1000 >= 2) {
                // A distancia foi calculada em metros, então deve ser divida por 1000
                Util.showMessageAviso(ChamarTaxiActivity.this, String.format(getResources().getString(R.string.novoEnderecoLonge),
                        Math.round(distPartida / 1000), enderecoOrigem.getEndereco()), true,
                        new ICallback() {
                            @Override
                            public void callback(String erro, Serializable outrosDados) {
                                callback.callback(null, null);
                            }
                        }, new ICallback() {
                            @Override
                            public void callback(String erro, Serializable outrosDados) {
                                callback.callback("erro", null);
                            }
                        });
            } else {
                callback.callback(null, null);
            }

            return true;
        }
    }

    /**
     * Refreshes the payment label and the discount row from pagamentoObj. The "at my disposal" row
     * is shown only for e-ticket and voucher. For other types, the row is hidden and its tag is
     * set to true and passed to Util.atualizarCheckbox to recompute the checkbox. The discount row
     * shows the chosen discount, a prompt when the type requires one, or is hidden.
     */
    private void changeTxtPayment() {
        layFicarMinhaDisposicao.setVisibility(View.GONE);

        TipoPagamentoObj formaPagamento = pagamentoObj.getTipoPagamento();

        String res = "";
        String submessage = null;

        if (pagamentoObj.isETicket() || pagamentoObj.isVoucher()) {
            layFicarMinhaDisposicao.setVisibility(View.VISIBLE);

            if (pagamentoObj.isETicket()) {
                res = getResources().getString(R.string.ticket);
            } else if (pagamentoObj.isVoucher()) {
                res = getResources().getString(R.string.voucher);
            }

        } else {
            imgMinhaDisposicao.setTag(true);
            Util.atualizarCheckbox(ChamarTaxiActivity.this, imgMinhaDisposicao);

            if (pagamentoObj.isCredito()) {
                res = getResources().getString(R.string.aceitaCartaoCredito);
            } else if (pagamentoObj.isDebito()) {
                res = getResources().getString(R.string.aceitaCartaoDebito);
            } else if (pagamentoObj.isCartaoApp()) {
                res = getResources().getString(R.string.cartao_app);

                if (pagamentoObj.getCartao() != null) {
                    // An app card is summarised as brand plus "****" plus its last digits on a
                    // second line under the type name.
                    submessage = pagamentoObj.getCartao().getOperadora() + " **** " + pagamentoObj.getCartao().getUltimos_digitos();
                } else {
                    // When the card is missing, the user is warned and the principal card id and
                    // stored card ids are written to the crash log before an exception is
                    // recorded, to help diagnose it.
                    Util.showMessageAviso(this, R.string.cartaoAppInvalido);

                    ClienteCartoesObj cartoesObj = ClienteCartoesObj.getInstance(this);
                    if (cartoesObj.getCartaoPrincipal() != null) {
                        CrashUtil.log("Cartão principal: " + cartoesObj.getCartaoPrincipal().getId());
                    } else {
                        CrashUtil.log("Cartão principal: Null");
                    }

                    if (cartoesObj.getCartoes() != null) {
                        ClienteCartoesObj.CartaoObj[] cartoes = cartoesObj.getCartoes();
                        CrashUtil.log("Qtd cartões: " + cartoes.length);
                        String ids = "";
                        for (ClienteCartoesObj.CartaoObj cartao : cartoes) {
                            ids += (ids.length() > 0 ? ", " : "") + cartao.getId();
                        }

                        CrashUtil.log("Cartões: [" + ids + "]");
                    } else {
                        CrashUtil.log("Cartões: Null");
                    }

                    CrashUtil.logException(new Exception("Alerta de Cartão inválido"));
                }
            } else if (pagamentoObj.isDinheiro()) {
                res = getResources().getString(R.string.aceitaDinheiro);
            } else {
                res = formaPagamento.getNome();
            }
        }

        if (submessage != null)
            res += "\n" + submessage;

        txtFormaPagamento.setText(res);

        // A chosen discount of 0 percent shows "none" in the secondary colour. A positive one
        // shows the formatted percentage in the theme colour.
        View viewDivider = findViewById(R.id.divider_desconto);

        if (pagamentoObj.getDesconto() != null) {
            layDesconto.setVisibility(View.VISIBLE);

            if (pagamentoObj.getDesconto().getPerc_desconto() == 0) {
                txtDesconto.setText(getString(R.string.nenhum));
                txtDesconto.setTextColor(ContextCompat.getColor(this, R.color.font_color_two));
            } else {
                txtDesconto.setText(getString(R.string.porcentoDeDesconto, pagamentoObj.getDesconto().getDescontoString(this)));
                txtDesconto.setTextColor(StyleUtil.getThemeColorPrimary(this));
            }

        } else if (formaPagamento.hasDesconto()) {
            layDesconto.setVisibility(View.VISIBLE);
            viewDivider.setVisibility(View.VISIBLE);

            txtDesconto.setText(getString(R.string.escolhaUmDesconto));
            txtDesconto.setTextColor(ContextCompat.getColor(this, R.color.font_color_two));
        } else {
            layDesconto.setVisibility(View.GONE);
            viewDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the labels of the active filters with ", ". When more than one label is joined, the
     * row is widened to full width; with none, it shows "no filter" and gets the original params
     * back. For example, two active filters "A" and "B" give "A, B", which splits into 2 parts and
     * widens the row. A label that itself contains a comma also counts as more than one.
     */
    private void changeTxtFiltro() {
        String filtros = "";
        for (int i = 0; i < clienteObj.getFiltros_solicitacao().length; i++) {
            BandeiraConfiguracaoObj.FiltroSolicitacao filtro = clienteObj.getFiltros_solicitacao()[i];

            String key = filtro.getStringIdentifier();
            boolean valor = filtrosSetup.getValue(key);

            if (valor) {
                if (filtros.length() > 0)
                    filtros += ", ";
                filtros += filtro.getLabel();
            }
        }

        if (!Util.ehVazio(filtros)) {
            txtFiltroEscolhido.setText(filtros.trim());
            txtFiltroEscolhido.setTextColor(StyleUtil.getThemeColorPrimary(this));
            if (filtros.trim().split(",").length > 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layFiltros.setLayoutParams(params);
            }

        } else {
            txtFiltroEscolhido.setText(R.string.nenhumFiltro);
            txtFiltroEscolhido.setTextColor(ContextCompat.getColor(this, R.color.font_color_two));
            layFiltros.setLayoutParams(mLayoutParams);
        }


    }


    /**
     * Cria serviço responsável por agendar o táxi,
     * caso ele ainda não esteja instanciado
     */
    private void criarServicoAgendamentoTaxi() {
        if (serviceAgendamento == null) {
            serviceAgendamento = new AgendarTaxiService(ChamarTaxiActivity.this, new ICallback() {
                @Override
                public void callback(final String erro, final Serializable resposta) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resposta != null) {
                                final AgendarTaxiObj obj = (AgendarTaxiObj) resposta;
                                solObj.apagar(ChamarTaxiActivity.this);
                                solObj.getEndereco().apagar(ChamarTaxiActivity.this);

                                if (obj.isSuccess()) {
                                    String message = String.format(getResources().getString(R.string.agendamentoConfirmado),
                                            txtCorridaAgendada.getText().toString());

                                    Util.showMessage(ChamarTaxiActivity.this, getResources().getString(R.string.aviso), 0, message, new ICallback() {
                                        @Override
                                        public void callback(String erro, Serializable outrosDados) {
                                            Intent i = new Intent(ChamarTaxiActivity.this, MainPassageiroActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }
                                    });
                                } else {
                                    if (!Util.ehVazio(erro))
                                        Util.showMessageAviso(ChamarTaxiActivity.this, erro);
                                    removeScheduling();
                                }
                            } else {
                                if (!Util.ehVazio(erro))
                                    Util.showMessageAviso(ChamarTaxiActivity.this, erro);
                                removeScheduling();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Cria serviço responsável por solicitar o táxi,
     * caso ele ainda não esteja instanciado
     */
    private void criarServicoChamadaTaxi() {
        if (service == null) {
            service = new SolicitarTaxiService(ChamarTaxiActivity.this, new ICallbackIncompletePost() {
                @Override
                public void onIncompletePost(Throwable throwable) {
                    // Verifica se a corrida ja foi enviada sem o usuario ficar sabendo

                    ObterCorridaAtivaClienteService.checkStatusSolicitacao(ChamarTaxiActivity.this, new ICallback() {
                        @SuppressLint("NewApi")
                        @Override
                        public void callback(String erro, Serializable outrosDados) {
                            try {
                                // Se o status foi diferente, redireciona o usuario
                                if (outrosDados == ErrConnStatusEnum.DIFF_STATUS) {
                                    Intent i = new Intent(ChamarTaxiActivity.this, MainPassageiroActivity.class);
                                    i.putExtra(Intent.EXTRA_INTENT, Boolean.TRUE);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    startActivity(i);
                                    finish();

                                    overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
                                } else {
                                    chamarTaxi();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }

                @Override
                public void callback(final String erro, final Serializable resposta) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resposta != null) {
                                SolicitarTaxiObj obj = (SolicitarTaxiObj) resposta;
                                solObj.apagar(ChamarTaxiActivity.this);
                                solObj.getEndereco().apagar(ChamarTaxiActivity.this);

                                if (obj.isSuccess()) {
                                    clienteObj.salvarDadosNova(ChamarTaxiActivity.this, pagamentoObj.getTipoPagamento().getTipo(), categoria_id);

                                    ClienteHistoricoObj historicoObj = ClienteHistoricoObj.getInstance(ChamarTaxiActivity.this);
                                    historicoObj.addHistoricoPartida(ChamarTaxiActivity.this,
                                            enderecoOrigem.getLat(),
                                            enderecoOrigem.getLng(),
                                            enderecoOrigem.recuperarLogradouroComNumero(),
                                            enderecoOrigem.getBairro(),
                                            enderecoOrigem.getCidade(),
                                            enderecoOrigem.getUf(),
                                            enderecoOrigem.getApelido());
                                    if (enderecoDesejado != null && !Util.ehVazio(enderecoDesejado.getLogradouro())) {
                                        historicoObj.addHistoricoDesejado(ChamarTaxiActivity.this,
                                                enderecoDesejado.getLat(),
                                                enderecoDesejado.getLng(),
                                                enderecoDesejado.recuperarLogradouroComNumero(),
                                                enderecoDesejado.getBairro(),
                                                enderecoDesejado.getCidade(),
                                                enderecoDesejado.getUf(),
                                                enderecoDesejado.getApelido());
                                    }

                                    if (Boolean.TRUE.equals(imgAgendarCorrida.getTag())) {
                                        String message = String.format(getResources().getString(R.string.agendamentoConfirmado),
                                                txtCorridaAgendada.getText().toString());

                                        Util.showMessage(ChamarTaxiActivity.this, getResources().getString(R.string.aviso), 0, message, new ICallback() {
                                            @Override
                                            public void callback(String erro, Serializable outrosDados) {
                                                Intent i = new Intent(ChamarTaxiActivity.this, MainPassageiroActivity.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(i);
                                            }
                                        });
                                    } else {
                                        // For an immediate ride, the server response, client id,
                                        // timestamp and origin address are all stored in solObj
                                        // before salvar, and the payment choices are saved too.
                                        // The main screen then opens with CLEAR_TOP on top of that
                                        // saved state.
                                        solObj.setSolicitacao(obj.getResponse());

                                        Util.log("STATUS CORRIDA CHAMADA = " + obj.getResponse().getStatusSolicitacao().getStatus());

                                        solObj.setClienteID(clienteObj.getClienteID());
                                        solObj.setTimestampSolicitacao(System.currentTimeMillis());
                                        solObj.setEndereco(preencherEndereco());

                                        solObj.salvar(ChamarTaxiActivity.this);
                                        pagamentoObj.salvar(ChamarTaxiActivity.this);

                                        enderecoOrigem.setNovo(true);

                                        // Clears all of this app's notifications once the new
                                        // request is confirmed.
                                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.cancelAll();

                                        Intent i = new Intent(ChamarTaxiActivity.this, MainPassageiroActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                    }
                                } else {
                                    if (!Util.ehVazio(erro))
                                        Util.showMessageAviso(ChamarTaxiActivity.this, erro);
                                }
                            } else {
                                if (!Util.ehVazio(erro))
                                    Util.showMessageAviso(ChamarTaxiActivity.this, erro);
                            }
                        }
                    });
                }

                // Copies the origin into the stored solicitation address. The address text is the
                // one shown on screen, so a nickname is stored in place of the street when one is
                // set.
                private EnderecoSolicitacaoSetupObj preencherEndereco() {
                    EnderecoSolicitacaoSetupObj endereco = EnderecoSolicitacaoSetupObj.carregar(ChamarTaxiActivity.this);

                    endereco.setBairro(enderecoOrigem.getBairro());
                    endereco.setCep(enderecoOrigem.getCep());
                    endereco.setEndereco(txtEnderecoOrigem.getText().toString());
                    endereco.setComplemento(enderecoOrigem.getComplemento());
                    endereco.setCidade(enderecoOrigem.getCidade());
                    endereco.setCidadeID(enderecoOrigem.getCidadeID());
                    endereco.setLat(enderecoOrigem.getLat());
                    endereco.setLng(enderecoOrigem.getLng());
                    endereco.setApelido(enderecoOrigem.getApelido());

                    return endereco;
                }
            });
        }
    }

    /**
     * The click is handled in a posted runnable. A saved address is deleted from favourites. An
     * unsaved address with coordinates is added. An empty address is ignored. The listener keeps
     * the EnderecoObj it was built with, which is why onResume builds a new one for the origin.
     */
    private View.OnClickListener favoriteListener(final EnderecoObj enderecoObj) {
        return view -> handler.post(() -> {


            if (isFavorite(enderecoObj)) {
                excluirEnderecoFavorito(enderecoObj, new ICallback() {
                    @Override
                    public void callback(String erro, Serializable outrosDados) {
                        if (outrosDados != null) {
                            updateIconesFavoritos();
                        }
                    }
                });
            } else if (!isAddressEmpty(enderecoObj)) {
                favoritarEndereco(enderecoObj, new ICallback() {
                    @Override
                    public void callback(String erro, Serializable outrosDados) {
                        updateIconesFavoritos();
                    }
                });
            }
        });
    }

    /**
     * Returns without calling back when the address is not among the saved ones. The id sent is
     * the text before the first '#' in the lookup result, so "12#x" sends "12". A new service is
     * built for each deletion. On failure with a message, the message is shown and passed as a
     * non-null value, so the caller refreshes the stars in that case too.
     */
    private void excluirEnderecoFavorito(EnderecoObj endereco, final ICallback callback) {

        String resMeuEndereco = EnderecoUtil.isMeuEndereco(this, endereco);

        if (Util.ehVazio(resMeuEndereco)) return;

        excluirMeuEnderecoService = new ExcluirEnderecoService(this, new ICallback() {
            @Override
            public void callback(final String erro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean sucess = false;
                        if (resposta != null) {
                            ExcluirEnderecoObj obj = (ExcluirEnderecoObj) resposta;
                            sucess = obj.isSuccess();
                        }

                        if (sucess) {
                            callback.callback(null, true);
                        } else if (!Util.ehVazio(erro)) {
                            Util.showMessageAviso(ChamarTaxiActivity.this, erro);
                            callback.callback(null, erro);
                        }
                    }
                });
            }
        });

        final String tempID = resMeuEndereco.split("#")[0];

        final ExcluirEnderecoObj obj = new ExcluirEnderecoObj(configObj.getToken(), clienteObj.getClienteID(), tempID);

        handler.post(new Runnable() {
            @Override
            public void run() {
                excluirMeuEnderecoService.enviar(obj);
            }
        });
    }

    /**
     * Sends the address as a new favourite, with id and nickname null, and its street shortened by
     * addressCompressor to 60 characters. The city id is resolved on a background thread, from the
     * address itself or by name and UF. A resolved id is written back into the EnderecoObj. The
     * request is then posted back through the handler for sending, and any lookup failure leaves
     * those fields unset.
     */
    private void favoritarEndereco(final EnderecoObj endereco, final ICallback callback) {
        TratarEnderecoObj objTxmEndereco = new TratarEnderecoObj();
        final TratarEnderecoObj.MeuEnderecoObj meuEndereco = objTxmEndereco.new MeuEnderecoObj();


        tratarMeuEnderecoService = new TratarEnderecoService(this, new ICallback() {
            @Override
            public void callback(final String erro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean sucess = false;
                        if (resposta != null) {
                            TratarEnderecoObj obj = (TratarEnderecoObj) resposta;
                            sucess = obj.isSuccess();
                        }

                        // Success passes true. Failure shows the error and passes null, and the
                        // caller refreshes the star icons either way.
                        if (sucess) {
                            callback.callback(null, true);
                        } else {
                            Util.showMessageAviso(ChamarTaxiActivity.this, erro);
                            callback.callback(null, null);
                        }
                    }
                });
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                final TratarEnderecoObj obj = new TratarEnderecoObj();
                obj.setUser_id(configObj.getToken());

                meuEndereco.setApelido(null);
                meuEndereco.setId(null);
                meuEndereco.setBairro(endereco.getBairro());
                meuEndereco.setCep(endereco.getCep());
                meuEndereco.setCliente_id(clienteObj.getClienteID());
                meuEndereco.setComplemento(endereco.getComplemento());
                meuEndereco.setEndereco(Util.addressCompressor(endereco.recuperarLogradouroComNumero(), 60));
                meuEndereco.setLat(endereco.getLat());
                meuEndereco.setLng(endereco.getLng());

                TratarEnderecoObj objMeuEndereco = new TratarEnderecoObj();
                final TratarEnderecoObj.Cidade cidade = objMeuEndereco.new Cidade();
                cidade.setNome_cidade(endereco.getCidade());

                try {


                    if (endereco.getCidadeID() != null && endereco.getCidadeID() != 0) {
                        cidade.setId(String.valueOf(endereco.getCidadeID()));
                    } else {
                        String idCidade = EnderecoUtil.getCidadeIDFromTextos(ChamarTaxiActivity.this, endereco.getCidade(), endereco.getUf());
                        cidade.setId(idCidade);

                        endereco.setCidadeID(Integer.parseInt(cidade.getId()));
                    }

                    cidade.setUf_id(Integer.parseInt(EnderecoUtil.getIdFromUF(endereco.getUf())));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        meuEndereco.setCidade(cidade);
                        obj.setEndereco(meuEndereco);

                        tratarMeuEnderecoService.enviar(obj);
                    }
                });

            }
        }).start();
    }

    /**
     * An address is a favourite exactly when EnderecoUtil.isMeuEndereco returns a non-empty
     * string.
     */
    private boolean isFavorite(EnderecoObj enderecoObj) {
        String resMeuEndereco = EnderecoUtil.isMeuEndereco(this, enderecoObj);
        return !Util.ehVazio(resMeuEndereco);
    }

    /**
     * Recomputes every star. Each stop row's tag holds its internal id, which is used to fetch the
     * current stop from novaSetupObj, so rows match even after a removal.
     */
    private void updateIconesFavoritos() {
        verificarEnderecoFavorito(enderecoOrigem, imgEstrelaOrigem);

        for (int i = 0; i < layEnderecosParada.getChildCount(); i++) {
            View v = layEnderecosParada.getChildAt(i);
            int tag = (int) v.getTag();
            ImageView imgEstrela = (ImageView) v.findViewById(R.id.imgEnderecoFavorito);
            EnderecoObj endereco = novaSetupObj.getParada(tag);
            verificarEnderecoFavorito(endereco, imgEstrela);
        }
    }

    private void verificarEnderecoFavorito(EnderecoObj endereco, ImageView img) {
        if (this.isFavorite(endereco)) img.setImageResource(R.drawable.ic_favorite_full);
        else img.setImageResource(R.drawable.ic_favorite);
    }

    /**
     * Undoes a schedule. It clears the selection guard, updates the checkbox, sets the tag to
     * null, hides the date row, restores the label and original layout params, and resets the
     * picker to the current time. The add-destination button is then re-evaluated, because it
     * depends on whether a schedule is active.
     */
    private void removeScheduling() {
        mIsDateSelected = false;
        Util.atualizarCheckbox(ChamarTaxiActivity.this, imgAgendarCorrida);
        imgAgendarCorrida.setTag(null);
        layCorridaAgendada.setVisibility(View.GONE);
        this.txtCorridaAgendada.setText("");
        txtAgendarCorridaLabel.setText(R.string.agendarCorrida);
        layAgendarCorrida.setLayoutParams(mLayoutParams);
        mTimePickerDialog.setDefaultDate(Calendar.getInstance().getTime());

        updateBotaoAddDestino();
    }

    /**
     * Empty means null, both coordinates null, or both exactly 0. An address at latitude 0 and
     * longitude -46 is not empty.
     */
    private boolean isAddressEmpty(EnderecoObj endereco) {
        return endereco == null || (endereco.getLat() == null && endereco.getLng() == null)
                || (endereco.getLat() == 0 && endereco.getLng() == 0);
    }

    /**
     * Builds the picker once as a bottom sheet in theme colours, with minutes and hours shown. Its
     * height is half of the screen height plus 110dp; for example, 1920 px plus 289 px gives 1104
     * px. The minimum date is the moment the picker was built, so chamarTaxi still checks for a
     * past time before sending.
     */
    private void setupTimePickerDialog() {
        Resources resources = getResources();
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels + resources.getDimensionPixelSize(R.dimen.dimen_110dp);
        Date date = Calendar.getInstance().getTime();

        mTimePickerDialog = new SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .curved()
                .mainColor(StyleUtil.getThemeColorPrimary(this))
                .titleTextColor(StyleUtil.getThemeColorPrimary(this))
                .bottomSheetHeight(height / 2)
                .title(getString(R.string.data_hora_agendamento))
                .defaultDate(date)
                .minDateRange(date)
                .displayMinutes(true)
                .displayHours(true)
                .listener(timePickerListener)
                .build();
    }

    /**
     * Accepts only the first selection until mIsDateSelected is reset. It moves the picker's
     * default to the chosen date, sets the checkbox tag to false and passes it to
     * Util.atualizarCheckbox, and widens the scheduling row. The chosen Date is kept in
     * txtCorridaAgendada's tag, where chamarTaxi and doMainButtonPressed read it.
     */
    private SingleDateAndTimePickerDialog.Listener timePickerListener = new SingleDateAndTimePickerDialog.Listener() {
        @Override
        public void onDateSelected(Date date) {
            if (!mIsDateSelected) {
                mIsDateSelected = true;
            } else return;

            mTimePickerDialog.setDefaultDate(date);

            imgAgendarCorrida.setTag(false);
            Util.atualizarCheckbox(ChamarTaxiActivity.this, imgAgendarCorrida);

            String dataHoraAgendada = Util.getStrDataHora(date);

            LinearLayout.LayoutParams lpAgendarCorrida = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layAgendarCorrida.setLayoutParams(lpAgendarCorrida);

            // Atualiza o posicionamento dos componentes na tela
            RelativeLayout.LayoutParams params = getRelativeParams(),
                    paramsLabel = getRelativeParams();

            // Já que o params fará apenas
            // os ajustes que afetam o imgCalendar
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            params.height = getDimension(R.dimen.dimen_20dp);
            params.topMargin = getDimension(R.dimen.dimen_12dp);

            paramsLabel.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            paramsLabel.addRule(RelativeLayout.RIGHT_OF, imgCalendar.getId());
            paramsLabel.topMargin = getDimension(R.dimen.dimen_12dp);

            imgCalendar.setLayoutParams(params);
            txtAgendarCorridaLabel.setLayoutParams(paramsLabel);
            txtCorridaAgendada.setTag(date);

            // Removendo a informação dos segundos.
            dataHoraAgendada = dataHoraAgendada.substring(0, dataHoraAgendada.length() - 3);

            txtCorridaAgendada.setText(dataHoraAgendada);
            txtAgendarCorridaLabel.setText(R.string.label_corrida_agendada);

            // The date row slides in, and the add button is re-evaluated because a schedule may
            // now block extra destinations.
            layCorridaAgendada.setVisibility(View.VISIBLE);
            layCorridaAgendada.startAnimation(AnimationUtils.makeInAnimation(ChamarTaxiActivity.this, true));

            updateBotaoAddDestino();
        }
    };
}
