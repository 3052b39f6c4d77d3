/*
 * Lists the passenger's finished rides, fetched once from the server and grouped under month
 * headers. Tapping a ride opens its detail, and the header button opens the ratings list. The
 * lista field acts as the load state: null means nothing is loaded, so onResume fetches.
 * buscarCorridas sets it to an empty list while the request is pending, and sets it back to null
 * on failure so the next resume tries again.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.BaseFragmentActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.json.HistoricoCorridasFinalizadasObj;
import br.com.torbevan.passenger.taximachine.obj.json.HistoricoCorridasFinalizadasObj.CorridaFinalizadaJson;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.servico.ListarCorridasFinalizadasService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Histórico das corridas do passageiro, por mês; uma corrida abre o seu detalhe
 * (MinhasCorridasDetalhesActivity).
 */
public class MinhasCorridasActivity extends BaseFragmentActivity {
    /**
     * Used to inflate the month headers and ride rows in preencherTela.
     */
    private LayoutInflater mInflater;

    /**
     * Also the lookup table for clicks: each row's tag is its index here.
     */
    private ArrayList<CorridaFinalizadaJson> lista;

    private ClienteSetupObj clienteObj;

    private ListarCorridasFinalizadasService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.minhas_corridas);

        mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        clienteObj = ClienteSetupObj.carregar(this);

        inicializarView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the progress indicator of the pending request is hidden when the screen is left.
        if (service != null)
            service.hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads again only when no list exists, meaning on the first resume or after a failed
        // load.
        if (lista == null)
            buscarCorridas();
    }

    private void inicializarView() {
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(R.string.historico_corridas);
        Button btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }
        });

        // As avaliações que o passageiro deu às suas corridas
        Button btnAvaliacoes = (Button) findViewById(R.id.btnContinueHeader);
        btnAvaliacoes.setText(R.string.minhasavaliacoes);
        btnAvaliacoes.setVisibility(View.VISIBLE);
        btnAvaliacoes.setOnClickListener(v -> startActivity(new Intent(this, MinhasAvaliacoesActivity.class)));
    }

    private void buscarCorridas() {
        // Setting an empty list before sending keeps onResume from starting a second request while
        // this one is pending.
        lista = new ArrayList<>();

        service = new ListarCorridasFinalizadasService(this, new ICallback() {
            @Override
            public void callback(final String msgErro,
                                 final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resposta != null && ((HistoricoCorridasFinalizadasObj) resposta).isSuccess()) {
                            // Cleared before copying, so the rows match the response only.
                            lista.clear();
                            for (CorridaFinalizadaJson c : ((HistoricoCorridasFinalizadasObj) resposta).getResponse()) {
                                lista.add(c);
                            }

                            preencherTela();
                        } else {
                            // Sem a lista: o onResume busca de novo
                            lista = null;
                            if (!Util.ehVazio(msgErro)) {
                                Util.showMessageAviso(MinhasCorridasActivity.this, msgErro);
                            }
                        }
                    }
                });
            }
        });

        HistoricoCorridasFinalizadasObj dados = new HistoricoCorridasFinalizadasObj();
        dados.setCliente_id(clienteObj.getClienteID());
        dados.setUser_id(FcmConfigObj.carregar(this).getToken());

        service.enviar(dados);
    }

    private void preencherTela() {
        TextView txtMensagem = findViewById(R.id.txtMensagem);
        ViewGroup layCorridas = findViewById(R.id.layCorridas);

        // Removes the previous rows so that filling the screen again does not duplicate them.
        layCorridas.removeAllViews();

        // An empty response shows the no-rides message and no rows.
        if (lista.size() < 1) {
            txtMensagem.setVisibility(View.VISIBLE);
            return;
        }

        txtMensagem.setVisibility(View.GONE);

        String mesAno = "";

        // mesAno holds the year-month of the last header added. It starts empty, so the first
        // dated ride always gets a header.
        for (int i = 0; i < lista.size(); i++) {
            CorridaFinalizadaJson corrida = lista.get(i);

            // The first seven characters of a yyyy-MM-dd date are its year and month. A header is
            // added each time that prefix changes from the previous dated ride. A month that
            // appears in two separate runs therefore gets two headers, and a ride with no date
            // joins the current group without a header.
            if (!Util.ehVazio(corrida.getData_hora()) && !mesAno.equals(corrida.getData_hora().substring(0, 7))) {
                mesAno = corrida.getData_hora().substring(0, 7);

                TextView txtMesAno = (TextView) mInflater.inflate(R.layout.mes_ano_row, layCorridas, false);
                txtMesAno.setTypeface(Util.getCustomFontNextHeavy(this));
                txtMesAno.setText(Util.formataMesAno(mesAno));
                layCorridas.addView(txtMesAno);
            }

            View v = mInflater.inflate(R.layout.minhas_corridas_row, layCorridas, false);
            // The tag stores the position in lista, which clickListenerCorrida uses to find the
            // ride.
            v.setTag(i);
            v.setOnClickListener(clickListenerCorrida);

            layCorridas.addView(alimentarView(corrida, v));
        }
    }

    private View alimentarView(CorridaFinalizadaJson corrida, View v) {
        // yyyy-MM-dd HH:mm:ss -> dd/MM/yyyy HH:mm
        String dataHora = corrida.getData_hora();
        try {
            // If parsing fails, the server's raw string is shown unchanged.
            dataHora = Util.getStrDataHora(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dataHora));
        } catch (Exception e) {
        }

        TextView txt = v.findViewById(R.id.txtDataCorrida);
        txt.setTypeface(Util.getCustomFontMedium(this));
        txt.setText(dataHora);

        txt = v.findViewById(R.id.txtValorCorrida);
        txt.setTypeface(Util.getCustomFontBold(this));
        // With no ride value, the field keeps the text from the layout.
        if (corrida.getValor_corrida() != null)
            txt.setText(Util.getCurrencyValue(String.valueOf(corrida.getValor_corrida()), clienteObj.getSiglaMoeda(), false));

        ((TextView) v.findViewById(R.id.txtPartida)).setText(corrida.getEndereco_partida());

        txt = v.findViewById(R.id.txtDestino);
        // A blank destination shows the "address not provided" text instead of an empty line.
        if (Util.ehVazio(corrida.getEndereco_destino()))
            txt.setText(R.string.enderecoNaoInformado);
        else
            txt.setText(corrida.getEndereco_destino());

        return v;
    }

    private View.OnClickListener clickListenerCorrida = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(MinhasCorridasActivity.this,
                    MinhasCorridasDetalhesActivity.class);
            // The ride goes under Intent.EXTRA_INTENT, the key that
            // MinhasAvaliacoesDetalheActivity.setContentView reads and passes to setExternalData.
            i.putExtra(Intent.EXTRA_INTENT,
                    (Serializable) lista.get((int) view.getTag()));
            startActivity(i);
        }
    };
}
