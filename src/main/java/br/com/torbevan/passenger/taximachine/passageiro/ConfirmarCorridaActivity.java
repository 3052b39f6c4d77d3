/*
 * Shows the ride-confirmation screen for the request stored in NovaSolicitacaoSetupObj. It lists
 * the origin and each stop with a favourite toggle, asks EstimativaCorridaService for a price,
 * distance and time estimate, and when the answer arrives it fills the fare breakdown and draws
 * markers and an animated route on the map. inicializarView drives setup, and the estimate
 * callback stores estimativaJson, which the confirm button needs before it returns the estimate to
 * the caller through the result Intent. Drawing depends on the map controller:
 * desenharMarcadoresMapa defers itself through chamarDesenharMarcadores when the map isn't ready,
 * and onMapReady replays it. Favourite toggles call the address services and then re-read the
 * favourite state of every icon.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import br.com.torbevan.passenger.taximachine.MapControllerActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.gps.GPSDataObj;
import br.com.torbevan.passenger.taximachine.obj.json.EstimativaCorridaObj;
import br.com.torbevan.passenger.taximachine.obj.json.ExcluirEnderecoObj;
import br.com.torbevan.passenger.taximachine.obj.json.TratarEnderecoObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.obj.shared.NovaSolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.obj.telas.EnderecoObj;
import br.com.torbevan.passenger.taximachine.servico.EstimativaCorridaService;
import br.com.torbevan.passenger.taximachine.servico.ExcluirEnderecoService;
import br.com.torbevan.passenger.taximachine.servico.TratarEnderecoService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.EnderecoUtil;
import br.com.torbevan.passenger.taximachine.util.StyleUtil;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.maps.android.SphericalUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

public class ConfirmarCorridaActivity extends MapControllerActivity {
	private EstimativaCorridaService estimativaCorridaService;
	private Button btnConfirmar;
	private EnderecoObj enderecoOrigem;
	/**
	 * Last successful estimate. It stays null until the service answers with success, and the
	 * confirm button does nothing while it is null.
	 */
	private EstimativaCorridaObj.EstimativaCorridaJson estimativaJson;
	private NovaSolicitacaoSetupObj novaSolicitacaoSetupObj;

	private TextView txtEnderecoOrigem, txtEstimativaKm, txtEstimativaMin;

	private AppCompatTextView txtHeader;

	/**
	 * True only when the request has a destination with a non-empty street. When false no estimate
	 * is requested, so estimativaJson stays null and confirming does nothing.
	 */
	private boolean isEnderecoDestinoOK = false;

	private LinearLayout layEnderecosDestinos, layMainView, layEstimativas, layCalculosCorrida;

	private RelativeLayout layDetalhesValoresCorrida, layConfirmar;

	private FcmConfigObj configObj;
	private ClienteSetupObj clienteObj;

	private ViewGroup layOrigem;

	/**
	 * Set when desenharMarcadoresMapa runs before the map controller exists. onMapReady clears it
	 * and draws once.
	 */
	private boolean chamarDesenharMarcadores = false;
	private ImageView imgIconOrigem;
	private TextView txtValorTrajeto, txtTarifaNome, txtValorInicialValue, txtDescontoValue, txtCupomValue, txtValorValue, txtDescontoNota, txtCategoria, txtValorPendenteNota;
	private TextView txtValorLabel;
	private TextView txtDescontoLabel, txtCupomLabel;
	private TextView txtEstimativaNota;
	private LinearLayout layTarifa, layDesconto, layValor, layCategoria, layCupom;

	private ExcluirEnderecoService excluirMeuEnderecoService;
	private TratarEnderecoService tratarMeuEnderecoService;
	/**
	 * Whether layInfo is expanded. Taps on layCalculosCorrida toggle it.
	 */
	private boolean mIsShown;
	/**
	 * Read from the launching Intent in mostrarPrevisaoTarifa, where -1 means no category was
	 * passed and none is sent.
	 */
	Integer categoria_id;
	/**
	 * Coupon code from the launching Intent. The estimate callback reads it to decide whether the
	 * coupon row is shown, so it is assigned before the request is sent.
	 */
	String codigo_cupom;

	@Override
	protected void setContentView(){
		setContentView(R.layout.confirmar_corrida);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Set before super.onCreate so the flag is already false while the inherited onCreate
	    // runs.
	    needGPS = false;

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		super.onMapReady(googleMap);

		// Map padding depends on view positions, so it is recomputed once the map exists.
		refreshMapPaddings();

		// Replays a marker drawing that was requested before the map was ready.
		if (chamarDesenharMarcadores) {
			chamarDesenharMarcadores = false;
			desenharMarcadoresMapa();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloaded on every resume; its token is sent with the favourite add and remove requests.
		configObj = FcmConfigObj.carregar(this);
	}

	@Override
	public void onGlobalLayout() {

	}

	@Override
	public void onPause() {
		super.onPause();

		// The service exists only after mostrarPrevisaoTarifa got past its destination check,
		// hence the null test.
		if (estimativaCorridaService != null)
			estimativaCorridaService.hideProgress();
	}

	protected void inicializarView(){
		super.inicializarView();

		clienteObj = ClienteSetupObj.carregar(this);
		novaSolicitacaoSetupObj = NovaSolicitacaoSetupObj.carregar(this);


		enderecoOrigem = novaSolicitacaoSetupObj.getEnderecoOrigem();

		layMainView = (LinearLayout) findViewById(R.id.layMainView);

		// Without an origin coordinate there is nothing to estimate or draw. Every child of the
		// main view is hidden, a dialog says the request expired, and dismissing it opens
		// MainPassageiroActivity with CLEAR_TOP. The early return leaves the remaining view fields
		// null, which refreshMapPaddings tolerates by looking its views up again.
		if (enderecoOrigem == null || enderecoOrigem.getLatLng() == null) {
			for (int i = 0; i < layMainView.getChildCount(); i++) {
				View child = layMainView.getChildAt(i);
				child.setVisibility(View.GONE);
			}

			Util.showMessage(this, R.string.pedido_expirado_title, 0, R.string.pedido_expirado_message, new ICallback() {
				@Override
				public void callback(String msgErro, Serializable resposta) {
					Intent returnIntent = new Intent(ConfirmarCorridaActivity.this, MainPassageiroActivity.class);
					returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(returnIntent);
				}
			});

			return;
		}

		txtEstimativaKm = (TextView) findViewById(R.id.txtEstimativaKm);
		txtEstimativaMin = (TextView) findViewById(R.id.txtEstimativaMin);

		layDetalhesValoresCorrida = (RelativeLayout) findViewById(R.id.layDetalhesValoresCorrida);
		layConfirmar = (RelativeLayout) findViewById(R.id.layConfirmar);
		layEstimativas = (LinearLayout) findViewById(R.id.layEstimativas);
		layTarifa = (LinearLayout) findViewById(R.id.layTarifa);
		layDesconto = (LinearLayout) findViewById(R.id.layDesconto);
		layCupom = (LinearLayout) findViewById(R.id.layCupom);
		layValor = (LinearLayout) findViewById(R.id.layValor);
		layCategoria = (LinearLayout) findViewById(R.id.layCategoria);
		layCalculosCorrida = (LinearLayout) findViewById(R.id.layCalculosCorrida);

		txtValorTrajeto = (TextView) findViewById(R.id.txtValorTrajeto);
		txtTarifaNome = (TextView) findViewById(R.id.txtTarifaNome);
		txtValorInicialValue = (TextView) findViewById(R.id.txtValorInicialValue);
		txtDescontoLabel = (TextView) findViewById(R.id.txtDescontoLabel);
		txtDescontoValue = (TextView) findViewById(R.id.txtDescontoValue);
		txtCupomLabel = (TextView) findViewById(R.id.txtCupomLabel);
		txtCupomValue = (TextView) findViewById(R.id.txtCupomValue);
		txtValorLabel = (TextView) findViewById(R.id.txtValorLabel);
		txtValorValue = (TextView) findViewById(R.id.txtValorValue);
		txtEstimativaNota = (TextView) findViewById(R.id.txtEstimativaNota);
		txtCategoria = (TextView) findViewById(R.id.txtCategoria);
		txtDescontoNota = (TextView) findViewById(R.id.txtDescontoNota);
		txtValorPendenteNota = (TextView) findViewById(R.id.txtValorPendenteNota);

		imgIconOrigem = (ImageView) findViewById(R.id.imgIconOrigem);

		// Decides whether an estimate is requested at all; a destination without a street counts
		// as missing.
		isEnderecoDestinoOK = novaSolicitacaoSetupObj.getEnderecoDestino() != null && !Util.ehVazio(novaSolicitacaoSetupObj.getEnderecoDestino().getLogradouro());

		Button btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
		txtHeader = (AppCompatTextView) findViewById(R.id.txtHeader);
		txtHeader.setText(R.string.confirmacao);
		btnBackHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back cancels the result, so the caller gets RESULT_CANCELED with no estimate
				// data.
				setResult(RESULT_CANCELED);
				finish();

				overridePendingTransition(R.anim.anim_no_slide, R.anim.anim_fade_out);
			}
		});

		btnConfirmar = (Button) findViewById(R.id.btnConfirmarCorrida);
		btnConfirmar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();

				// Confirming has no effect until a successful estimate is stored.
				if (estimativaJson == null)
					return;

				// Estimate values go back only when the client setup shows estimates; otherwise
				// the result is RESULT_OK with an empty Intent. Money values are sent as strings
				// by concatenation, while minutes and km keep their own types.
				if (clienteObj.getExibir_estimativa_corrida()) {
					returnIntent.putExtra(ChamarTaxiActivity.ESTIMATIVA_VALOR, "" + estimativaJson.getEstimativa_valor_trajeto());
					returnIntent.putExtra(ChamarTaxiActivity.ESTIMATIVA_MINUTOS, estimativaJson.getEstimativa_minutos());
					returnIntent.putExtra(ChamarTaxiActivity.ESTIMATIVA_KM, estimativaJson.getEstimativa_km());

					// The full price goes back only when a discount or coupon actually lowered it.
					// For example, a discount difference of 3.0 and a coupon difference of 0 adds
					// the full value and DIFERENCA_DESCONTO but no DIFERENCA_CUPOM.
					if (estimativaJson.getDiferenca_desconto() > 0f || estimativaJson.getDiferenca_cupom() > 0f) {
						returnIntent.putExtra(ChamarTaxiActivity.ESTIMATIVA_VALOR_INTEGRAL, "" + estimativaJson.getEstimativa_valor_sem_desconto());

						if (estimativaJson.getDiferenca_desconto() > 0f)
							returnIntent.putExtra(ChamarTaxiActivity.DIFERENCA_DESCONTO, "" + estimativaJson.getDiferenca_desconto());

						if (estimativaJson.getDiferenca_cupom() > 0f)
							returnIntent.putExtra(ChamarTaxiActivity.DIFERENCA_CUPOM, "" + estimativaJson.getDiferenca_cupom());
					}

					if (estimativaJson.getTarifa_categoria_id() != null)
						returnIntent.putExtra(ChamarTaxiActivity.TARIFA_CATEGORIA_ID, estimativaJson.getTarifa_categoria_id());

					// Only the ids of the pending value details are returned, as a string list.
					if (estimativaJson.getSolicitacao_valor_detalhes() != null && estimativaJson.getSolicitacao_valor_detalhes().length > 0) {
						ArrayList<String> solicitacao_valor_detalhes = new ArrayList<>();

						for (EstimativaCorridaObj.SolicitacaoValorDetalhe detalhe : estimativaJson.getSolicitacao_valor_detalhes())
							solicitacao_valor_detalhes.add(detalhe.getId());

						returnIntent.putStringArrayListExtra(ChamarTaxiActivity.ESTIMATIVA_SOLICITACAO_VALOR_DETALHE, solicitacao_valor_detalhes);
					}
				}

				setResult(RESULT_OK, returnIntent);

				finish();
			}
		});

		StyleUtil.drawThemeColoredButton(this, btnConfirmar);
		btnConfirmar.setTypeface(Util.getCustomFontBold(this));

		layOrigem = (ViewGroup) findViewById(R.id.layOrigem);
		// Tapping the origin block shows its short address in a dialog titled with the
		// starting-address label.
		layOrigem.setOnClickListener(view -> Util.showMessage(ConfirmarCorridaActivity.this, getString(R.string.enderecoPartida), 0, enderecoOrigem.recuperarEnderecoCurto()));

		layEnderecosDestinos = (LinearLayout) findViewById(R.id.layEnderecosDestinos);

		// GONE removes the breakdown rows from layout when estimates are hidden for this client.
		// INVISIBLE keeps their space reserved while the estimate loads, and the callback later
		// makes them visible.
		if (!clienteObj.getExibir_estimativa_corrida()) {
			layDetalhesValoresCorrida.setVisibility(View.GONE);

			layTarifa.setVisibility(View.GONE);
			layDesconto.setVisibility(View.GONE);
			layCupom.setVisibility(View.GONE);
			layValor.setVisibility(View.GONE);
			layCategoria.setVisibility(View.GONE);
		} else {
			layDetalhesValoresCorrida.setVisibility(View.INVISIBLE);

			layTarifa.setVisibility(View.INVISIBLE);
			layDesconto.setVisibility(View.INVISIBLE);
			layCupom.setVisibility(View.INVISIBLE);
			layValor.setVisibility(View.INVISIBLE);
			layCategoria.setVisibility(View.INVISIBLE);
		}

		// Addresses are shown first. mostrarPrevisaoTarifa then starts the request, whose callback
		// fills the views found above.
		mostrarEnderecos();
		mostrarPrevisaoTarifa();

		imgIconOrigem.setOnClickListener(favoriteListener(enderecoOrigem));

		// Sets the origin icon to full or outline at once, before any toggle.
		verificarEnderecoFavorito(enderecoOrigem, imgIconOrigem);

		final LinearLayout layInfo = (LinearLayout) findViewById(R.id.layInfo);

		layCalculosCorrida.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel opens only when at least one detail row is visible and the panel is
				// closed; any other tap closes it, even when nothing is visible. The discount note
				// appears only when the estimate says the discount was readjusted to a minimum
				// value, which matches the asterisk added to the discount label.
				if ((layCategoria.getVisibility() == View.VISIBLE
						|| layTarifa.getVisibility() == View.VISIBLE
						|| layDesconto.getVisibility() == View.VISIBLE
						|| layCupom.getVisibility() == View.VISIBLE
				) && !mIsShown) {
					mIsShown = true;
					layInfo.setVisibility(View.VISIBLE);

					if (estimativaJson != null && estimativaJson.getDesconto_reajustado_valor_minimo())
						txtDescontoNota.setVisibility(View.VISIBLE);
				} else {
					mIsShown = false;
					layInfo.setVisibility(View.GONE);

					txtDescontoNota.setVisibility(View.GONE);
				}
			}
		});
	}

	private void updateEnderecosDestinos() {
		// Rows are rebuilt from scratch, so repeated calls don't duplicate stops.
		layEnderecosDestinos.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(this);

		LinkedList<EnderecoObj> listaParadas = novaSolicitacaoSetupObj.getListaParadas();

		for (int i = 0; i < listaParadas.size(); i++) {
			final EnderecoObj parada = listaParadas.get(i);

			final View viewRow = inflater.inflate(R.layout.confirmar_endereco_row, null);
			RelativeLayout layEndereco = (RelativeLayout) viewRow.findViewById(R.id.layEndereco);
			TextView txtEndereco = (TextView) viewRow.findViewById(R.id.txtEndereco);

			ImageView imgTipo = (ImageView) viewRow.findViewById(R.id.imgTipoEndereco);
			ImageView imgFavorito = (ImageView) viewRow.findViewById(R.id.imgEnderecoFavorito);

			// A nickname, when present, replaces the short address.
			if (Util.ehVazio(parada.getApelido())) {
				txtEndereco.setText(parada.recuperarEnderecoCurto());
			} else {
				txtEndereco.setText(parada.getApelido());
			}

			// A stop flagged as an origin gets the room icon instead of the layout's default type
			// icon.
			if (parada.isEnderecoOrigem()) {
				imgTipo.setImageDrawable(getResources().getDrawable(R.drawable.ic_room));
			}

			imgFavorito.setOnClickListener(favoriteListener(parada));

			verificarEnderecoFavorito(parada, imgFavorito);

			// The row and its clickable area are both tagged with the stop's internal id.
			// updateIconesFavoritos reads the row tag back as an int to find the stop through
			// getParada.
			viewRow.setTag(parada.getInternal_id());
			layEndereco.setTag(parada.getInternal_id());

			layEndereco.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Posted to the handler rather than shown directly inside the click.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Util.showMessage(ConfirmarCorridaActivity.this, getString(R.string.enderecoPartida), 0, parada.recuperarEnderecoCurto());
						}
					});
				}
			});

			layEnderecosDestinos.addView(viewRow);
		}
	}

	//ESCREVE NA TELA OS ENDEREÇOS ARMAZENADOS
	private void mostrarEnderecos() {

		txtEnderecoOrigem = (TextView) findViewById(R.id.txtEnderecoOrigem);

		if (Util.ehVazio(enderecoOrigem.getApelido())) {
			txtEnderecoOrigem.setText(enderecoOrigem.recuperarEnderecoCurto());
		} else {
			txtEnderecoOrigem.setText(enderecoOrigem.getApelido());
		}

		// Stop rows are built after the origin text, from the current stop list.
		updateEnderecosDestinos();
	}

	private void mostrarPrevisaoTarifa() {
		// Cleared first, so a missing or failed estimate leaves no old numbers on screen.
		txtEstimativaKm.setText("");
		txtEstimativaMin.setText("");

		if (!isEnderecoDestinoOK) {
			return;
		}

		// The callback is built here but runs only after enviar below. It reads codigo_cupom,
		// which is assigned further down from the Intent.
		estimativaCorridaService = new EstimativaCorridaService(this, new ICallback() {
			@Override
			public void callback(String msgErro, Serializable resposta) {
				if (resposta != null) {
					EstimativaCorridaObj estimativaObj = (EstimativaCorridaObj) resposta;

					if (estimativaObj.isSuccess()) {
						final EstimativaCorridaObj.EstimativaCorridaJson response = estimativaObj.getResponse();
						estimativaJson = response;

						// Rows are made visible first and then hidden one by one below when they
						// have nothing to show.
						layTarifa.setVisibility(View.VISIBLE);
						layDesconto.setVisibility(View.VISIBLE);
						layCupom.setVisibility(View.VISIBLE);
						layValor.setVisibility(View.VISIBLE);

						if (clienteObj.getExibir_estimativa_corrida()) {
							layDetalhesValoresCorrida.setVisibility(View.VISIBLE);
							final View divider = findViewById(R.id.divider);

							// A price that isn't prefixed is labelled as an estimate with an
							// explanatory note and divider. A prefixed price is labelled as the
							// price and the note is hidden.
							if (!clienteObj.getEstimativaPrefixada()) {
								txtValorLabel.setText(R.string.confirmarCorridaValorEstimado);

								txtEstimativaNota.setVisibility(View.VISIBLE);
								divider.setVisibility(View.VISIBLE);
							} else {
								txtValorLabel.setText(R.string.confirmarCorridaValor);

								txtEstimativaNota.setVisibility(View.GONE);
							}

							// The pending-value note and divider appear only when the estimate
							// carries value details.
							if (response.getSolicitacao_valor_detalhes() == null || response.getSolicitacao_valor_detalhes().length <= 0) {
								txtValorPendenteNota.setVisibility(View.GONE);
							} else {
								txtValorPendenteNota.setVisibility(View.VISIBLE);
								divider.setVisibility(View.VISIBLE);
							}

							txtCategoria.setText(String.format(getString(R.string.categoria_x), response.getCategoria_nome()));

							// The category row needs both a category name and a client whose
							// categories differ.
							if (!Util.ehVazio(response.getCategoria_nome()) && clienteObj.temCategoriasDiferentes())
								layCategoria.setVisibility(View.VISIBLE);
							else
								layCategoria.setVisibility(View.GONE);

							// Without a tariff name the route label has no tariff wording and the
							// tariff name view is hidden.
							if (!Util.ehVazio(response.getTarifa_categoria_nome())) {
								txtValorTrajeto.setText(R.string.confirmarCorridaValorTrajetoTarifa);
							} else {
								txtValorTrajeto.setText(R.string.confirmarCorridaValorTrajeto);

								txtTarifaNome.setVisibility(View.GONE);
							}

							// These flags record whether anything is subtracted from or added to
							// the initial value.
							boolean mostrar_cupom = false;
							boolean mostrar_desconto = false;
							boolean mostrar_pendente = false;

							// A discount is shown only for a positive percentage. The asterisk
							// ties the label to txtDescontoNota.
							if (response.getPorcentagem_desconto() != null && response.getPorcentagem_desconto() > 0f) {
								mostrar_desconto = true;
								String strNotaDesconto = response.getDesconto_reajustado_valor_minimo() ? "*" : "";

								txtDescontoLabel.setText(getString(R.string.confirmarCorridaDesconto, response.getPorcentagemDescontoString()) + strNotaDesconto);
							} else {
								layDesconto.setVisibility(View.GONE);
							}

							if (!Util.ehVazio(codigo_cupom)) {
								mostrar_cupom = true;
								txtCupomLabel.setText(getString(R.string.confirmarCorridaCupom, codigo_cupom));
							} else {
								layCupom.setVisibility(View.GONE);
							}

							if (response.getSolicitacao_valor_detalhes() != null && response.getSolicitacao_valor_detalhes().length > 0) {
								mostrar_pendente = true;
							}

							// With no coupon, discount or pending item there is nothing to
							// subtract from, so the initial value is hidden. The tariff row is
							// hidden too, unless it carries a tariff name.
							if (!mostrar_cupom && !mostrar_desconto && !mostrar_pendente) {
								txtValorInicialValue.setVisibility(View.GONE);

								if (Util.ehVazio(response.getTarifa_categoria_nome())) {
									layTarifa.setVisibility(View.GONE);
								}
							}

							txtTarifaNome.setText(response.getTarifa_categoria_nome());

							// A zero pre-discount value falls back to the route value. For
							// example, sem_desconto 0 with trajeto 25.0 shows 25.0 as the initial
							// value.
							Float estimativa_valor_sem_desconto = response.getEstimativa_valor_sem_desconto();

							if (estimativa_valor_sem_desconto.floatValue() == 0f)
								estimativa_valor_sem_desconto = response.getEstimativa_valor_trajeto();

							txtValorInicialValue.setText(Util.getCurrencyValue(estimativa_valor_sem_desconto.toString(), clienteObj.getSiglaMoeda(), false));
							// Discount and coupon differences are shown with a leading minus, even
							// when their rows are hidden.
							txtDescontoValue.setText("-" + Util.getCurrencyValue(response.getDiferenca_desconto().toString(), clienteObj.getSiglaMoeda(), false));
							txtCupomValue.setText("-" + Util.getCurrencyValue(response.getDiferenca_cupom().toString(), clienteObj.getSiglaMoeda(), false));
							txtValorValue.setText(Util.getCurrencyValue(response.getEstimativa_valor().toString(), clienteObj.getSiglaMoeda(), false));

							// Fills the pending-value rows; a null array only clears them.
							exibirDetalhesSolicitacao(response.getSolicitacao_valor_detalhes());
						} else {
							// Prices are hidden for this client, but km and minutes below are
							// still shown.
							layTarifa.setVisibility(View.GONE);
							layDesconto.setVisibility(View.GONE);
							layCupom.setVisibility(View.GONE);
							layValor.setVisibility(View.GONE);
							layCategoria.setVisibility(View.GONE);
							txtEstimativaNota.setVisibility(View.GONE);
						}

						// Distance is formatted with one decimal and minutes with none.
						String textoKm = Util.getNumberFormattedValue(response.getEstimativa_km(), 1, false) + " " + getString(R.string.km);
						String textoMin = Util.getNumberFormattedValue(response.getEstimativa_minutos(), 0, true) + " " + getString(R.string.min);

						txtEstimativaKm.setText(textoKm);
						txtEstimativaMin.setText(textoMin);

						// The 300 ms delay lets the rows just made visible be laid out before
						// refreshMapPaddings reads their positions. Markers and the route are
						// drawn after the padding is set.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshMapPaddings();

								desenharMarcadoresMapa();
							}
						}, 300);
					}
					else {
						// With a server message the user sees it and the screen closes on dismiss.
						if (!Util.ehVazio(msgErro)) {
							Util.showMessageAviso(ConfirmarCorridaActivity.this, msgErro, new ICallback() {
								@Override
								public void callback(String msgErro, Serializable resposta) {
									finish();
								}
							});
						} else {
							// Without a message the screen stays open, but confirm is disabled and
							// dimmed to 25% opacity.
							btnConfirmar.setEnabled(false);
							btnConfirmar.setAlpha(0.25f);
						}
					}
				} else {
					// A null answer is handled like an unsuccessful one.
					if (!Util.ehVazio(msgErro)) {
						Util.showMessageAviso(ConfirmarCorridaActivity.this, msgErro, new ICallback() {
							@Override
							public void callback(String msgErro, Serializable resposta) {
								finish();
							}
						});
					} else {
						btnConfirmar.setEnabled(false);
						btnConfirmar.setAlpha(0.25f);
					}
				}
			}
		});

		Intent intent = getIntent();

		String hora = intent.getStringExtra(ChamarTaxiActivity.AGENDAMENTO_HORA);
		String data = intent.getStringExtra(ChamarTaxiActivity.AGENDAMENTO_DATA);
		String tipoPagamento = intent.getStringExtra(ChamarTaxiActivity.TIPO_PAGAMENTO);
		// Defaults to 0 when the caller passed no discount.
		Float percDesconto = intent.getFloatExtra(ChamarTaxiActivity.DESCONTO_PERC, 0f);
		codigo_cupom = intent.getStringExtra(ChamarTaxiActivity.CODIGO_CUPOM);
		// Defaults to -1 when no category was passed; see the check before enviar.
		categoria_id = intent.getIntExtra(ChamarTaxiActivity.CATEGORIA_ID, -1);

		EstimativaCorridaObj dados = new EstimativaCorridaObj();

		dados.setLat_partida(enderecoOrigem.getLat().toString());
		dados.setLng_partida(enderecoOrigem.getLng().toString());
		// The whole ordered stop list is sent as the destinations.
		dados.setLatlng_destinos(novaSolicitacaoSetupObj.getListaParadas());

		dados.setData(data);
		dados.setHora(hora);
		dados.setTipoPagamento(tipoPagamento);
		dados.setPercDesconto(percDesconto);

		dados.setCliente_id(clienteObj.getClienteID());
		dados.setCodigo_cupom(codigo_cupom);

		// A category is sent only for a non-negative id.
		if (categoria_id != null && categoria_id >= 0)
			dados.setCategoria_id(categoria_id);

		// The answer arrives in the callback built above.
		estimativaCorridaService.enviar(dados);
	}

	@Override
	protected void inicializarMapa() {
		super.inicializarMapa();

		if (enderecoOrigem != null) {
			if (enderecoOrigem.getLatLng() == null) {
				return;
			}
		}
	}

	public void desenharMarcadoresMapa() {
		// Deferred until onMapReady when the map controller doesn't exist yet.
		if (!hasGoogleMapController()){
			chamarDesenharMarcadores = true;
			return;
		}

		//marcador de origem
		Drawable d = Util.generateMarker(this, R.layout.item_custom_marker_two);
		Bitmap origemMarkerIcon = ((BitmapDrawable) d).getBitmap();

		// Stops share one icon made from a different layout than the origin. The casts expect
		// generateMarker to return a BitmapDrawable.
		d = Util.generateMarker(this, R.layout.item_custom_marker);
		Bitmap itemMarkerIcon = ((BitmapDrawable) d).getBitmap();

		BitmapDescriptor origemIcon = BitmapDescriptorFactory.fromBitmap(origemMarkerIcon);
		BitmapDescriptor destinosIcon = BitmapDescriptorFactory.fromBitmap(itemMarkerIcon);

		GoogleMap googleMap = getGoogleMapController();

		// The anchor centres the icon horizontally and places the point 86% of the way down the
		// image.
		MarkerOptions optionsOrigem = new MarkerOptions()
				.position(enderecoOrigem.getLatLng())
				.anchor(0.5f, 0.86f)
				.icon(origemIcon);

		googleMap.addMarker(optionsOrigem);

		// Origin followed by each stop, in order; zoomSpan fits the camera to these points.
		LatLng latLngs[] = new LatLng[novaSolicitacaoSetupObj.getListaParadas().size() + 1];
		latLngs[0] = enderecoOrigem.getLatLng();

		LatLng lastLatLng = enderecoOrigem.getLatLng();

		LinkedList<LatLng> polyPoints = new LinkedList<>();

		for (int i = 0; i < novaSolicitacaoSetupObj.getListaParadas().size(); i++) {
			EnderecoObj parada = novaSolicitacaoSetupObj.getListaParadas().get(i);

			MarkerOptions options = new MarkerOptions()
					.position(parada.getLatLng())
					.anchor(0.5f, 0.86f)
					.icon(destinosIcon);

			googleMap.addMarker(options);

			latLngs[i + 1] = parada.getLatLng();

			// Each leg runs from the previous point to this stop. getPolyline returns its points
			// from the stop back to the previous point, and they are prepended, so polyPoints goes
			// from the last stop back to the origin. With stops S1 and S2 that gives [S2…S1,
			// S1…O].
			PolylineOptions poly = getPolyline(lastLatLng, parada.getLatLng());

			polyPoints.addAll(0, poly.getPoints());

			lastLatLng = parada.getLatLng();
		}

		final LinkedList<Polyline> listaPoly = new LinkedList<>();

		PolylineOptions options = new PolylineOptions();

		// Splits the route into short polylines so they can be coloured one by one. Once a chunk
		// holds four points, the fifth closes it and also starts the next chunk, which keeps the
		// pieces joined. For points p0..p9 the chunks are [p0..p4], [p4..p8], [p8, p9].
		for (LatLng point : polyPoints) {
			if (options.getPoints().size() >= 4) {
				options.add(point);

				options.width(15.0f);
				// Pieces start fully transparent, and the animator below paints them in.
				options.color(0x00000000);
				options.startCap(new RoundCap()).endCap(new RoundCap());

				Polyline polyline = googleMap.addPolyline(options);

				listaPoly.add(polyline);

				options = new PolylineOptions();
			}

			options.add(point);
		}

		// The leftover points form the last, possibly shorter, piece.
		options.width(15.0f);
		options.color(0x00000000);
		options.startCap(new RoundCap()).endCap(new RoundCap());

		Polyline polyline = googleMap.addPolyline(options);

		listaPoly.add(polyline);

		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
		// With N stops this plays N+1 passes of N*600 ms after a 600 ms delay; for two stops that
		// is three passes of 1200 ms.
		valueAnimator.setRepeatCount(novaSolicitacaoSetupObj.getListaParadas().size());
		valueAnimator.setDuration(novaSolicitacaoSetupObj.getListaParadas().size() * 600);
		valueAnimator.setStartDelay(600);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			// Kept across frames and repeats, so pieces already coloured aren't walked again from
			// zero.
			public int lastFractionIndex = 0;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float v = animation.getAnimatedFraction();

				// Colours pieces from the end of listaPoly, which holds the origin end, so the
				// route seems to grow from the origin toward the last stop. For example, 20 pieces
				// at fraction 0.5 colour indices 19 down to 10.
				for (int i = lastFractionIndex; i < listaPoly.size() * v; i++) {
					listaPoly.get(listaPoly.size() - 1 - i).setColor(StyleUtil.getThemeColorPrimary(ConfirmarCorridaActivity.this));

					lastFractionIndex = i;
				}
			}
		});

		valueAnimator.start();

		// Starts the first zoom attempt at once; retries follow on failure.
		zoomSpan(0, latLngs);
	}

	private void zoomSpan(int delay, LatLng latLngs[]) {
		// Retries stop once the delay passes 400 ms. Starting at 0, the delays run 100, 110, 121,
		// 133 … 372, and the next value, 409, ends the attempts after 16 tries.
		if (delay > 400) {
			return;
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Keeps half a marker width as margin so edge markers stay inside the view.
					GPSDataObj.zoomSpan(latLngs, getGoogleMapController(), (int) (getResources().getDimension(R.dimen.custom_marker_width) / 2), 0, true, false);
				} catch (Exception ex) {
					// The first retry uses 100 ms, and each later one grows by 10% with the
					// fraction truncated.
					int tempo = (delay == 0 ? 100 : (int) (delay * 1.1));

					zoomSpan(tempo, latLngs);
				}
			}
		}, delay);
	}

	public TextView getTxtCupomLabel() {
		return txtCupomLabel;
	}

	public void setTxtCupomLabel(TextView txtCupomLabel) {
		this.txtCupomLabel = txtCupomLabel;
	}

	private View.OnClickListener favoriteListener(final EnderecoObj endereco) {
		// The icon acts as a toggle: a saved address is removed, otherwise it is saved. In both
		// cases every icon is refreshed when the service reports success or an error message.
		return view -> {
			if (isFavorite(endereco)) {
				excluirEnderecoFavorito(endereco, (msgErro, resposta) -> {
					updateIconesFavoritos();
				});
			} else {
				favoritarEndereco(endereco, (msgErro, resposta) -> {
					updateIconesFavoritos();
				});
			}
		};
	}

	private void excluirEnderecoFavorito(EnderecoObj endereco, ICallback callback) {
		// Returns the saved-address id string, empty when the address isn't saved; nothing is sent
		// in that case.
		String endereco_id = EnderecoUtil.isMeuEndereco(ConfirmarCorridaActivity.this, endereco);

		if (Util.ehVazio(endereco_id))
			return;

		excluirMeuEnderecoService = new ExcluirEnderecoService(this, new ICallback() {
			@Override
			public void callback(String msgErro, Serializable resposta) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null answer counts as failure.
						boolean bSuccess = (resposta != null ? ((ExcluirEnderecoObj) resposta).isSuccess() : false);

						if (bSuccess) {
							callback.callback(null, true);
						} else {
							// Without a message the callback isn't invoked, so the icons aren't
							// refreshed.
							if (!Util.ehVazio(msgErro)) {
								Util.showMessageAviso(ConfirmarCorridaActivity.this, msgErro);

								callback.callback(null, null);
							}
						}
					}
				});
			}
		});

		// Only the part before the first '#' of the saved id is sent.
		String id = endereco_id.split("#")[0];

		final ExcluirEnderecoObj obj = new ExcluirEnderecoObj(configObj.getToken(), clienteObj.getClienteID(), id);

		// The service is created before the send is posted, so the field is set when the Runnable
		// runs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				excluirMeuEnderecoService.enviar(obj);
			}
		});
	}

	private void favoritarEndereco(EnderecoObj endereco, ICallback callback) {
		// meuEndereco is filled on the background thread below and read again in the posted
		// Runnable.
		TratarEnderecoObj obj = new TratarEnderecoObj();
		TratarEnderecoObj.MeuEnderecoObj  meuEndereco = obj.new MeuEnderecoObj();

		tratarMeuEnderecoService = new TratarEnderecoService(this, new ICallback() {
			@Override
			public void callback(String msgErro, Serializable resposta) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						boolean bSuccess = (resposta != null ? ((TratarEnderecoObj) resposta).isSuccess() : false);

						if (bSuccess) {
							callback.callback(null, true);
						} else {
							if (!Util.ehVazio(msgErro)) {
								Util.showMessageAviso(ConfirmarCorridaActivity.this, msgErro);

								callback.callback(null, null);
							}
						}
					}
				});
			}
		});

		// Request building, including the city-id lookups, runs off the UI thread. The send is
		// posted back to the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final TratarEnderecoObj requisicao = new TratarEnderecoObj();
				requisicao.setUser_id(configObj.getToken());

				// The address is saved without a nickname and with no id. The street and number
				// pass through addressCompressor with a limit of 60.
				meuEndereco.setApelido(null);
				meuEndereco.setId(null);
				meuEndereco.setBairro(endereco.getBairro());
				meuEndereco.setCep(endereco.getCep());
				meuEndereco.setCliente_id(clienteObj.getClienteID());
				meuEndereco.setComplemento(endereco.getComplemento());
				meuEndereco.setEndereco(Util.addressCompressor(endereco.recuperarLogradouroComNumero(), 60));
				meuEndereco.setLat(endereco.getLat());
				meuEndereco.setLng(endereco.getLng());

				TratarEnderecoObj.Cidade cidade = (new TratarEnderecoObj()).new Cidade();
				cidade.setNome_cidade(endereco.getCidade());

				try {
					// An existing non-zero city id is reused. Otherwise it is looked up from the
					// city name and UF and parsed back into the address, so later favourites of
					// the same address skip the lookup.
					if (endereco.getCidadeID() != null && endereco.getCidadeID().intValue() != 0) {
						cidade.setId(String.valueOf(endereco.getCidadeID()));
					} else {
						String id = EnderecoUtil.getCidadeIDFromTextos(ConfirmarCorridaActivity.this, endereco.getCidade(), endereco.getUf());
						cidade.setId(id);

						endereco.setCidadeID(Integer.parseInt(id));
					}

					String uf_id = EnderecoUtil.getIdFromUF(endereco.getUf());
					cidade.setUf_id(Integer.parseInt(uf_id));
				} catch (Exception ex) {}

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The request is sent only when a non-zero city id is known; otherwise
						// nothing is sent and the callback never runs.
						if (endereco.getCidadeID() != null && endereco.getCidadeID().intValue() != 0) {
							meuEndereco.setCidade(cidade);

							requisicao.setEndereco(meuEndereco);

							tratarMeuEnderecoService.enviar(requisicao);
						}
					}
				});
			}
		}).start();
	}

	private void updateIconesFavoritos() {
		// The origin icon is refreshed separately, because it isn't one of the destination rows.
		verificarEnderecoFavorito(enderecoOrigem, imgIconOrigem);

		for (int i = 0; i < layEnderecosDestinos.getChildCount(); i++) {
			View rowView = layEnderecosDestinos.getChildAt(i);

			// The row tag set in updateEnderecosDestinos maps each row back to its stop.
			int internal_id = (int) rowView.getTag();

			ImageView imgFavorito = (ImageView) rowView.findViewById(R.id.imgEnderecoFavorito);

			verificarEnderecoFavorito(novaSolicitacaoSetupObj.getParada(internal_id), imgFavorito);
		}
	}

	/**
	 * Favourite state is derived from isMeuEndereco returning a non-empty id.
	 */
	private boolean isFavorite(EnderecoObj endereco) {
		return !Util.ehVazio(EnderecoUtil.isMeuEndereco(this, endereco));
	}

	private void verificarEnderecoFavorito(EnderecoObj endereco, ImageView imgFavorito) {
		if (isFavorite(endereco))
			imgFavorito.setImageResource(R.drawable.ic_favorite_full);
		else
			imgFavorito.setImageResource(R.drawable.ic_favorite);
	}

	private void refreshMapPaddings() {
		// Views are looked up again because this can run from onMapReady before or without a full
		// inicializarView, for example after the expired-request return.
		if (layMainView == null)
			layMainView = (LinearLayout) findViewById(R.id.layMainView);
		if (layConfirmar == null)
			layConfirmar = (RelativeLayout) findViewById(R.id.layConfirmar);
		if (layEstimativas == null)
			layEstimativas = (LinearLayout) findViewById(R.id.layEstimativas);
		if (layDetalhesValoresCorrida == null)
			layDetalhesValoresCorrida = (RelativeLayout) findViewById(R.id.layDetalhesValoresCorrida);

		if (layMainView != null && layConfirmar != null && layEstimativas != null && layDetalhesValoresCorrida != null) {
			float mapHeight = 0;

			// The bottom area is the part of the main view from the details block (or the confirm
			// block when estimates are hidden) down. For example, a main view 1600 px tall at y 0
			// with details at y 1100 gives 500.
			if (clienteObj != null && clienteObj.getExibir_estimativa_corrida()) {
				mapHeight = layMainView.getHeight() - (layDetalhesValoresCorrida.getY() - layMainView.getY());
			} else {
				mapHeight = layMainView.getHeight() - (layConfirmar.getY() - layMainView.getY());
			}

			// The top area covers the estimates bar plus one marker width plus the navbar size, so
			// top markers aren't drawn under the header.
			int topPadding = (int) (layEstimativas.getY() + layEstimativas.getHeight() + getResources().getDimension(R.dimen.custom_marker_width) + getResources().getDimension(R.dimen.navbar_size));

			updateMapPadding(topPadding, (int) mapHeight);
		}
	}

	private void exibirDetalhesSolicitacao(EstimativaCorridaObj.SolicitacaoValorDetalhe... detalhes) {
		// The container is cleared before the null check, so a null argument still removes old
		// rows.
		ViewGroup layAcaoMinhasCorridas = (ViewGroup) findViewById(R.id.layAcaoMinhasCorridas);
		layAcaoMinhasCorridas.removeAllViews();

		String sigla = clienteObj.getSiglaMoeda();

		if (detalhes == null)
			return;

		for (EstimativaCorridaObj.SolicitacaoValorDetalhe detalhe : detalhes) {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Inflated against the container for its layout params, but not attached until
			// addView.
			View rootView = inflater.inflate(R.layout.item_solicitacao_valor_detalhe, layAcaoMinhasCorridas, false);

			TextView txtNome = (TextView) rootView.findViewById(R.id.txtNome);
			TextView txtValor = (TextView) rootView.findViewById(R.id.txtValor);

			txtNome.setText(detalhe.getNome());
			txtValor.setText(Util.getCurrencyValue(detalhe.getValor().toString(), sigla, false));

			layAcaoMinhasCorridas.addView(rootView);
		}
	}

	// O parâmetro curvature representa a quantidade de curvatura
	public PolylineOptions getCurvedPolylineOptions(LatLng a, LatLng b, double curvature) {
		double dist = SphericalUtil.computeDistanceBetween(a, b);

		double heading = SphericalUtil.computeHeading(a, b);

		LatLng midpoint = SphericalUtil.computeOffset(a, dist * 0.5, heading);

		// This is the sagitta relation r = (h² + (d/2)²) / (2h), with h = 0.5·dist·curvature. For
		// dist 1000 m and curvature 0.5, h is 250, the radius is 625 and the centre lies 375 m
		// from the midpoint.
		double midsquare = (0.5 * dist * curvature) * (0.5 * dist * curvature);
		double radius = (midsquare + 0.25 * dist * dist) / (0.5 * dist * curvature) / 2;


		double centerOffsetDist = radius - 0.5 * dist * curvature;
		// The side of the chord on which the centre sits depends on the heading being above 40
		// degrees.
		double cheading = heading > 40 ? heading + 90 : heading - 90;

		LatLng cpoint = SphericalUtil.computeOffset(midpoint, centerOffsetDist, cheading);
		PolylineOptions curvePolyOptions = new PolylineOptions();

		LatLng circAyx = a;

//medir o grau percorrido do ponto de partida ao ponto de destino
		double initialHeading = SphericalUtil.computeHeading(cpoint, circAyx);

		double finalHeading = SphericalUtil.computeHeading(cpoint, b);

		double diff = finalHeading - initialHeading;

		// 1000 evenly spaced points sweep from the start heading toward the end heading around the
		// centre. The loop stops one step short of the end.
		for (int i = 0; i < 1000; i++) {
			circAyx = SphericalUtil.computeOffset(cpoint, radius, initialHeading + i * diff / 1000);
			curvePolyOptions.add(circAyx);
		}

		curvePolyOptions.width(10).color(StyleUtil.getThemeColorPrimary(this)).geodesic(false);

		return curvePolyOptions;
	}

	public PolylineOptions getPolyline(LatLng a, LatLng b) {
		// Builds a quarter-circle arc between a and b. The centre is placed d/2 sideways from the
		// chord's midpoint and the radius is d/√2, so both endpoints lie on the circle 90 degrees
		// apart. For d = 1000 m, the centre is 500 m off the chord and the radius is about 707 m.
		PolylineOptions polyline = new PolylineOptions();

		double distanceAB = SphericalUtil.computeDistanceBetween(a, b);

		double degree = 45d;
		double radians = degree * ( Math.PI / 180d );
		double radiusC = distanceAB / 2d;
		double distanceCD = radiusC / Math.sin(radians);
		double radius = distanceCD * Math.cos(radians);
		double middleAB = SphericalUtil.computeHeading(a, b);
		LatLng midpoint = SphericalUtil.computeOffset(a, radiusC, middleAB);

		// The arc bows to one side or the other depending on whether a lies east of b in
		// longitude.
		int direction = (a.longitude - b.longitude > 0 ? -1 : 1);
		double headingCD = middleAB + direction * 90f;
		LatLng latlngCD = SphericalUtil.computeOffset(midpoint, radius, headingCD);

		// Points run from b to a, which is the order desenharMarcadoresMapa depends on when it
		// prepends each leg.
		polyline.add(b);

		double initialHeading = SphericalUtil.computeHeading(latlngCD, b);
		double stepGrade = 90d / 100;

		// 100 steps of 0.9 degrees cover 0 to 89.1 degrees starting at b; a is appended afterwards
		// to close the arc, giving 102 points per leg.
		for (int i = 0; i < 100; i++) {
			double heading = initialHeading + (direction * -1) * (stepGrade * i);
			LatLng latlng = SphericalUtil.computeOffset(latlngCD, distanceCD, heading);

			polyline.add(latlng);
		}

		polyline.add(a);

		return polyline;
	}
}
