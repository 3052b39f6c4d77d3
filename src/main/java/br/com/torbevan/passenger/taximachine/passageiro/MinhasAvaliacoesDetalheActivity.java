/*
 * Shows the details of one finished ride: its driver, ride number, start address and a map marker
 * at the start point, and, when opened from the ratings list, the hearts and date of the rating.
 * The data from the previous screen comes in through setExternalData and getSolicitacaoId, which
 * subclasses replace. onResume starts one detail query by id, and its callback fills the screen.
 * The map arrives asynchronously, so the marker is drawn by whichever of the map and the ride is
 * ready last. The optional call-again button sends the same id as a new request and returns to
 * MainPassageiroActivity.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.FooterControllerActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.torbevan.passenger.taximachine.obj.json.DetalhesCorridaClienteObj;
import br.com.torbevan.passenger.taximachine.obj.json.ListaAvaliacoesObj;
import br.com.torbevan.passenger.taximachine.obj.json.SolicitarTaxiNovamenteObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.obj.shared.SolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.servico.DetalhesCorridaClienteService;
import br.com.torbevan.passenger.taximachine.servico.SolicitarTaxiNovamenteService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.ManagerUtil;
import br.com.torbevan.passenger.taximachine.util.StyleUtil;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Detalhe de uma corrida: mapa, taxista e partida (DetalhesCorridaClienteService) e, aberto da lista
 * de avaliações, a nota dada. É a base do detalhe do histórico (MinhasCorridasDetalhesActivity) e do
 * taxista favorito (MeusTaxistasFavoritosDetalhesActivity), que trocam os dados recebidos
 * (setExternalData, getSolicitacaoId) e escondem o que não usam.
 */
public class MinhasAvaliacoesDetalheActivity extends FooterControllerActivity {

    // Zoom do mapa no local de partida
    private static final float ZOOM_MAPA = 15;

    // Chamar de novo, com os dados da corrida (taxista favorito)
    protected Button btnChamar;

    protected TextView txtTempo;

    protected TextView txtPercorrido;

    protected SupportMapFragment mapViewFragment;

    private TextView txtTaxista;

    private TextView txtNumOS;

    private TextView txtEnderecoOrigem;

    private GoogleMap mapa;

    private FcmConfigObj configObj;

    private ClienteSetupObj clienteObj;

    private DetalhesCorridaClienteService detalhesService;

    private SolicitarTaxiNovamenteService chamarService;

    // Avaliação recebida da lista de avaliações (MinhasAvaliacoesActivity)
    private ListaAvaliacoesObj.AvaliacaoJson avaliacao;

    // Corrida recebida do servidor
    private DetalhesCorridaClienteObj.DetalhesCorridaJson corrida;

    @Override
    protected void setContentView() {
        // The extra is read before the layout is set. A missing extra casts to null, which leaves
        // avaliacao null, so getSolicitacaoId returns null and the screen is filled without a
        // query.
        setExternalData(getIntent().getSerializableExtra(Intent.EXTRA_INTENT));
        setContentView(R.layout.minhas_avaliacoes_detalhe);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // buscarCorrida assigns detalhesService on its first line, so the query runs on the first
        // resume only. Later resumes, including after a failed query, do not fetch again.
        if (detalhesService == null)
            buscarCorrida();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the progress indicator of a pending call-again request is hidden when the screen is
        // left.
        if (chamarService != null)
            chamarService.hideProgress();
    }

    @Override
    protected void inicializarView() {
        super.inicializarView();

        // Both requests in this class send the token from configObj and the client id from
        // clienteObj, so these must be loaded before buscarCorrida or chamarNovamente runs.
        configObj = FcmConfigObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);

        mostrarHeader((TextView) findViewById(R.id.txtHeader));

        Button btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }
        });

        TextView txtLabelTaxista = (TextView) findViewById(R.id.txtLabelTaxista);
        // The moto-taxi wording is checked first and wins over the executive-car wording; taxi is
        // the default.
        txtLabelTaxista.setText(
                (Util.isMotoTaxi(this))
                        ? R.string.moto_condutor
                        : ((Util.isTaxiExecutivo(this))
                        ? R.string.carro_condutor
                        : R.string.taxi_condutor)
        );

        txtTaxista = (TextView) findViewById(R.id.txtTaxista);
        txtNumOS = (TextView) findViewById(R.id.txtNumOS);
        txtEnderecoOrigem = (TextView) findViewById(R.id.txtEnderecoOrigem);
        txtTempo = (TextView) findViewById(R.id.txtTempo);
        txtPercorrido = (TextView) findViewById(R.id.txtPercorrido);

        btnChamar = (Button) findViewById(R.id.btnChamar);
        btnChamar.setText(
                (Util.isMotoTaxi(this))
                        ? R.string.moto_chamartaxi
                        : ((Util.isTaxiExecutivo(this))
                        ? R.string.carro_chamartaxi
                        : R.string.chamartaxi)
        );
        // The button shows only when isMeusTaxistas returns true, which never happens in this
        // class.
        btnChamar.setVisibility(isMeusTaxistas() ? View.VISIBLE : View.GONE);
        StyleUtil.drawThemeColoredButton(this, btnChamar);
        btnChamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chamarNovamente();
            }
        });

        mapViewFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapDetalhe);
        // The map may be ready before or after the ride query returns. Both paths call
        // mostrarPartidaNoMapa, which returns until the map and the ride are both set, so only the
        // later of the two draws the marker.
        mapViewFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapa = googleMap;
                mostrarPartidaNoMapa();
            }
        });
    }

    /**
     * Dados recebidos da tela anterior (Intent.EXTRA_INTENT): aqui, a avaliação.
     */
    protected void setExternalData(Serializable data) {
        // Subclasses override this to cast the extra to their own type. This class expects a
        // rating object.
        avaliacao = (ListaAvaliacoesObj.AvaliacaoJson) data;
    }

    protected void mostrarHeader(TextView txtHeader) {
        txtHeader.setText(R.string.detalhes_corrida);
    }

    /**
     * Hook that subclasses override to show the call-again button.
     */
    protected boolean isMeusTaxistas() {
        return false;
    }

    /**
     * Id da corrida mostrada: a corrida avaliada.
     */
    protected String getSolicitacaoId() {
        // The rating id doubles as the ride id. It is null when no rating was received, which
        // skips the query.
        return avaliacao == null ? null : avaliacao.getId();
    }

    /**
     * Preenche a tela com a corrida recebida do servidor (ou só com os dados da tela anterior,
     * se a corrida não veio). Chamado uma vez, quando a consulta da corrida termina.
     */
    public void preencherTela() {
        // corrida stays null when the query failed or never ran. In that case only the ride number
        // and the rating are filled.
        if (corrida != null) {
            if (corrida.getTaxista() != null)
                txtTaxista.setText(corrida.getTaxista().getNomeReduzido());

            txtEnderecoOrigem.setText(corrida.getEndereco_partida());
            mostrarPartidaNoMapa();
        }

        // An empty or null id hides the whole ride-number row instead of showing a blank value.
        if (Util.ehVazio(getSolicitacaoId()))
            findViewById(R.id.layNumOS).setVisibility(View.GONE);
        else
            txtNumOS.setText(getSolicitacaoId());

        // The rating section and the payment section are mutually exclusive. A rating hides
        // payment data and the favourite star on the origin address, and no rating hides the
        // rating block.
        if (avaliacao != null) {
            preencherAvaliacao();

            // Sem os valores da corrida nem o favoritar dos endereços (do histórico)
            findViewById(R.id.layDadosPagamento).setVisibility(View.GONE);
            findViewById(R.id.imgEstrelaOrigem).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layAvaliacao).setVisibility(View.GONE);
        }
    }

    private void preencherAvaliacao() {
        // The five heart views are indexed 0 to 4 so the loop below can fill them in order.
        ImageView[] imgs = new ImageView[5];
        imgs[0] = findViewById(R.id.imgCoracao1);
        imgs[1] = findViewById(R.id.imgCoracao2);
        imgs[2] = findViewById(R.id.imgCoracao3);
        imgs[3] = findViewById(R.id.imgCoracao4);
        imgs[4] = findViewById(R.id.imgCoracao5);

        double vl = 0;

        try {
            // A null or non-numeric rating throws, which is swallowed and leaves vl at 0, so all
            // hearts show empty.
            vl = Double.parseDouble(avaliacao.getAvaliacao());
        } catch (Exception e) {
        }

        // Whole part of the rating, which gives the number of full hearts.
        int wl = (int) Math.floor(vl);

        // Heart i is full when i is below the whole part, half when i is still below the exact
        // value, and empty otherwise. For 3.5: wl=3, hearts 0 to 2 are full, heart 3 is half
        // (3-3.5<0), and heart 4 is empty (4-3.5=0.5). For 4: four full hearts and one empty
        // heart, since 4-4 is not below 0.
        for (int i = 0; i < 5; i++) {
            if (i < wl)
                imgs[i].setImageResource(R.drawable.ic_favorite_full);
            else if ((i - vl) < 0)
                imgs[i].setImageResource(R.drawable.ic_favorite_half);
            else
                imgs[i].setImageResource(R.drawable.ic_favorite);
        }

        // yyyy-MM-dd HH:mm:ss -> dd/MM/yyyy HH:mm
        String dataHora = avaliacao.getData_hora_avaliacao();
        try {
            // If parsing fails, the server's raw string is shown unchanged.
            dataHora = Util.getStrDataHora(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dataHora));
        } catch (Exception e) {
        }
        ((TextView) findViewById(R.id.txtCheckAval)).setText(getString(R.string.avaliada_em, dataHora));
    }

    // Marca a partida no mapa quando o mapa e a corrida estiverem prontos
    private void mostrarPartidaNoMapa() {
        // Called from both onMapReady and preencherTela. It does nothing until both the map and
        // the start coordinates exist.
        if (mapa == null || corrida == null || corrida.getLat_partida() == null || corrida.getLng_partida() == null)
            return;

        LatLng partida = new LatLng(corrida.getLat_partida(), corrida.getLng_partida());
        // Each call adds a new marker and never removes earlier ones.
        mapa.addMarker(new MarkerOptions().position(partida).icon(ManagerUtil.getUserPinMarkerIcon(this)));
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(partida, ZOOM_MAPA));
    }

    private void buscarCorrida() {
        // A resposta estática é a da corrida ativa (MainPassageiroActivity): é devolvida depois
        final DetalhesCorridaClienteObj.DetalhesCorridaJson corridaAtiva = DetalhesCorridaClienteObj.getStaticResponse();

        // The callback restores the saved static response first on every outcome, success or
        // failure, so the active-ride value is back to what it was before this query.
        detalhesService = new DetalhesCorridaClienteService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                // The callback's work is posted through handler before any view is touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DetalhesCorridaClienteObj.setStaticResponse(corridaAtiva);

                        // preencherTela runs after success and failure alike. A failure shows its
                        // message, if any, and leaves corrida null.
                        if (resposta != null && ((DetalhesCorridaClienteObj) resposta).isSuccess()) {
                            corrida = ((DetalhesCorridaClienteObj) resposta).getResponse();
                        } else if (!Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(MinhasAvaliacoesDetalheActivity.this, msgErro);
                        }

                        preencherTela();
                    }
                });
            }
        });

        // The service is created before this check so detalhesService is already non-null and
        // onResume will not retry. Without an id, the screen is filled from the local data only.
        if (Util.ehVazio(getSolicitacaoId())) {
            preencherTela();
            return;
        }

        DetalhesCorridaClienteObj dados = new DetalhesCorridaClienteObj();
        dados.setUser_id(configObj.getToken());
        dados.setCliente_id(clienteObj.getClienteID());
        dados.setId(getSolicitacaoId());

        detalhesService.enviar(dados);
    }

    /**
     * Pede uma nova corrida igual a esta (mesmo taxista e endereços) e volta à tela principal,
     * que acompanha a nova corrida.
     */
    private void chamarNovamente() {
        // A new request is refused while another request is still active.
        if (StatusSolicitacaoEnum.isSolicitacaoAtiva(this)) {
            Util.showMessageAviso(this, R.string.solicitacaoAtiva);
            return;
        }

        chamarService = new SolicitarTaxiNovamenteService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On success, the stored request and its address are erased first. The
                        // same object then takes the new request, the client id and the current
                        // time in milliseconds, and is saved before the main screen is opened.
                        if (resposta != null && ((SolicitarTaxiNovamenteObj) resposta).isSuccess()) {
                            SolicitacaoSetupObj solObj = SolicitacaoSetupObj.carregar(MinhasAvaliacoesDetalheActivity.this);
                            solObj.apagar(MinhasAvaliacoesDetalheActivity.this);
                            solObj.getEndereco().apagar(MinhasAvaliacoesDetalheActivity.this);
                            solObj.setSolicitacao(((SolicitarTaxiNovamenteObj) resposta).getResponse());
                            solObj.setClienteID(clienteObj.getClienteID());
                            solObj.setTimestampSolicitacao(System.currentTimeMillis());
                            solObj.salvar(MinhasAvaliacoesDetalheActivity.this);

                            Intent i = new Intent(MinhasAvaliacoesDetalheActivity.this, MainPassageiroActivity.class);
                            // CLEAR_TOP closes the activities stacked above an existing
                            // MainPassageiroActivity, so the main screen that follows the new ride
                            // comes to the front.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        } else if (!Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(MinhasAvaliacoesDetalheActivity.this, msgErro);
                        }
                    }
                });
            }
        });

        SolicitarTaxiNovamenteObj dados = new SolicitarTaxiNovamenteObj();
        dados.setUser_id(configObj.getToken());
        dados.setCliente_id(clienteObj.getClienteID());
        // The new request is identified by the id of the ride shown here.
        dados.setId(getSolicitacaoId());

        chamarService.enviar(dados);
    }
}
