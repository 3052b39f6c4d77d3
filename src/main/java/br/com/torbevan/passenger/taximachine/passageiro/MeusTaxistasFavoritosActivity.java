/*
 * Shows the passenger's favourite drivers in two sections, available and busy. On the first
 * resume, or after a failed load, it sends the client id and push token to
 * ListarTaxistasFavoritosService. The callback is posted through the handler, splits the response
 * by driver status into listaDisponiveis and listaOcupados, and calls preencherTela to inflate one
 * row per driver. Each row's tag is its index in its own list, and the two click listeners use it
 * to pick the driver handed to the details screen. The hardware back key opens the settings
 * screen, while the header back button only finishes this one.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.FooterControllerActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.enumerator.StatusTaxiEnum;
import br.com.torbevan.passenger.taximachine.obj.json.ListaTaxistasFavoritosObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.servico.ListarTaxistasFavoritosService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.CheckApp;
import br.com.torbevan.passenger.taximachine.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class MeusTaxistasFavoritosActivity extends
        FooterControllerActivity {
    /**
     * Built in setContentView and used for every row that preencherTela inflates.
     */
    private LayoutInflater mInflater;

    /**
     * Drivers whose status equals LIVRE's data. It is null until a fetch starts, and set back to
     * null after a failed one, which onResume reads as a signal to fetch again. Its indices are
     * the tags of the rows in layDisponiveis.
     */
    private ArrayList<ListaTaxistasFavoritosObj.TaxistaFavoritoJson> listaDisponiveis;
    /**
     * Every other driver, whatever its status value, with the same null rule and tag role as
     * listaDisponiveis.
     */
    private ArrayList<ListaTaxistasFavoritosObj.TaxistaFavoritoJson> listaOcupados;

    private TextView txtHeader;

    /**
     * The service callback posts to this handler, so list updates and view changes run on the
     * thread that created it.
     */
    private Handler handler;

    /**
     * Kept so onPause can hide its progress indicator while a request may still be running.
     */
    private ListarTaxistasFavoritosService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView() {
        // Handler and inflater are created here, before the layout is set, so both exist for the
        // fetch callback and for row building.
        handler = new Handler();
        mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(R.layout.meus_taxistas);
    }

    protected void doFavoritosPressed() {
        //Já está na Activity
    }

    @Override
    protected void doMainButtonPressed() {
        Intent i = new Intent(this, MainPassageiroActivity.class);
        // Reuse the existing instance, closing the activities above it
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(i);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The CheckApp running flag is cleared on pause and set again on resume.
        CheckApp.setRunning(false);
        if (service != null)
            service.hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        CheckApp.setRunning(true);
        // Fetches only when both lists are null, which means the first resume or a failed load. A
        // successful load leaves them non-null, so coming back from the details screen does not
        // fetch again.
        if (listaDisponiveis == null && listaOcupados == null)
            buscarTaxistas();
    }

    @Override
    public void inicializarView() {
        super.inicializarView();

        txtHeader = (TextView) findViewById(R.id.txtHeader);
        // The moto-taxi check wins over the executive-car check, and the generic title is used
        // when neither applies.
        txtHeader.setText(
                (Util.isMotoTaxi(this))
                        ? R.string.moto_meusTaxistas
                        : ((Util.isTaxiExecutivo(this))
                        ? R.string.carro_meusTaxistas
                        : R.string.meusTaxistas)
        );

        Button btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
        // This button only closes the screen with a fade, unlike the hardware back key, which
        // opens the settings screen through back().
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }
        });
    }

    private void buscarTaxistas() {
        // Fresh lists are assigned before sending. A second resume while this request is pending
        // therefore sees non-null lists and does not start another request.
        listaDisponiveis = new ArrayList<>();
        listaOcupados = new ArrayList<>();
        service = new ListarTaxistasFavoritosService(this, new ICallback() {
            @Override
            public void callback(final String msgErro,
                                 final Serializable resposta) {
                // Posting moves the result handling onto the handler's thread, where views may be
                // touched.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean erro = false;

                        if (resposta != null) {
                            ListaTaxistasFavoritosObj dados = (ListaTaxistasFavoritosObj) resposta;

                            // Cleared before refilling so the sections hold only this response's
                            // drivers.
                            listaDisponiveis.clear();
                            listaOcupados.clear();

                            if (dados.isSuccess()) {
                                for (ListaTaxistasFavoritosObj.TaxistaFavoritoJson d : dados.getResponse()) {
                                    // Only an exact match with LIVRE's data counts as available;
                                    // any other status value goes to the busy list.
                                    if (d.getTaxista().getStatus_taxi().equals(StatusTaxiEnum.LIVRE.getData())) {
                                        listaDisponiveis.add(d);
                                    } else
                                        listaOcupados.add(d);
                                }

                                preencherTela();
                            } else
                                erro = true;
                        } else {
                            erro = true;
                        }

                        // Nulling both lists makes the next onResume retry the fetch.
                        if (erro) {
                            // Sem as listas: o onResume busca de novo
                            listaDisponiveis = null;
                            listaOcupados = null;
                        }

                        // A failure with an empty message is silent, and the screen keeps whatever
                        // rows it already showed.
                        if (erro && !Util.ehVazio(msgErro))
                            Util.showMessageAviso(MeusTaxistasFavoritosActivity.this, msgErro);
                    }
                });
            }
        });

        // The request identifies the passenger by the stored client id, and by the FCM token sent
        // as user_id.
        FcmConfigObj fcmObj = FcmConfigObj.carregar(this);
        ClienteSetupObj clienteObj = ClienteSetupObj.carregar(this);

        ListaTaxistasFavoritosObj dados = new ListaTaxistasFavoritosObj();
        dados.setCliente_id(clienteObj.getClienteID());
        dados.setUser_id(fcmObj.getToken());

        service.enviar(dados);
    }

    /**
     * Rebuilds both sections from scratch: it clears the containers, then either shows only
     * txtMensagem when there are no drivers, or hides each empty section and fills the other one.
     */
    private void preencherTela() {
        TextView txtMensagem = findViewById(R.id.txtMensagem);
        txtMensagem.setTypeface(Util.getCustomFontNextHeavy(this));

        ViewGroup layDisponiveis = findViewById(R.id.layTaxistasDisponiveis);
        ViewGroup layOcupados = findViewById(R.id.layTaxistasOcupados);
        TextView txtLabelDisponiveis = findViewById(R.id.txtLabelTaxistasDisponiveis);
        TextView txtLabelOcupados = findViewById(R.id.txtLabelTaxistasOcupados);

        layDisponiveis.removeAllViews();
        layOcupados.removeAllViews();

        // With both lists null or empty, only the "no drivers" message is visible.
        if ((listaDisponiveis == null || listaDisponiveis.size() < 1)
                && (listaOcupados == null || listaOcupados.size() < 1)) {
            txtMensagem.setVisibility(View.VISIBLE);
            layDisponiveis.setVisibility(View.GONE);
            layOcupados.setVisibility(View.GONE);
            txtLabelDisponiveis.setVisibility(View.GONE);
            txtLabelOcupados.setVisibility(View.GONE);
        } else {
            txtMensagem.setVisibility(View.GONE);

            if (listaDisponiveis.size() < 1) {
                layDisponiveis.setVisibility(View.GONE);
                txtLabelDisponiveis.setVisibility(View.GONE);
            } else {
                txtLabelDisponiveis.setTypeface(Util.getCustomFontNextHeavy(this));
                txtLabelDisponiveis.setText(StatusTaxiEnum.getText(StatusTaxiEnum.LIVRE.getData(), this));

                // The tag counts from 0 in list order, so each row's tag equals its driver's index
                // in listaDisponiveis; showDetalhesActivity relies on this.
                int tag = 0;
                ListaTaxistasFavoritosObj.TaxistaFavoritoJson d;
                View v;
                View divider;

                for (Iterator<ListaTaxistasFavoritosObj.TaxistaFavoritoJson> it =
                        listaDisponiveis.iterator(); it.hasNext();) {
                    d = it.next();

                    v = mInflater.inflate(R.layout.meus_taxistas_row, layDisponiveis, false);
                    v.setTag(tag++);
                    v.setOnClickListener(clickListenerAvaliacaoDisponivel);

                    v = alimentarView(d, v);
                    divider = v.findViewById(R.id.divider);

                    // The divider is hidden only on the last row. For example, with 3 drivers,
                    // rows 0 and 1 show it and row 2 does not. The position comes from indexOf,
                    // which returns the first element equal to d.
                    if (listaDisponiveis.indexOf(d) == (listaDisponiveis.size() - 1)) { //Sem linha de separação
                        divider.setVisibility(View.GONE);
                    } else
                        divider.setVisibility(View.VISIBLE);

                    layDisponiveis.addView(v);
                }
            }

            if (listaOcupados.size() < 1) {
                layOcupados.setVisibility(View.GONE);
                txtLabelOcupados.setVisibility(View.GONE);
            } else {
                txtLabelOcupados.setTypeface(Util.getCustomFontNextHeavy(this));
                txtLabelOcupados.setTypeface(Util.getCustomFontNextHeavy(this));
                // The label text comes from the status enum for OCUPADO, although this section
                // holds every non-LIVRE driver.
                txtLabelOcupados.setText(StatusTaxiEnum.getText(StatusTaxiEnum.OCUPADO.getData(), this));

                int tag = 0;
                ListaTaxistasFavoritosObj.TaxistaFavoritoJson d;
                View v;
                View divider;

                for (Iterator<ListaTaxistasFavoritosObj.TaxistaFavoritoJson> it = listaOcupados.iterator(); it
                        .hasNext(); ) {
                    d = it.next();

                    v = mInflater.inflate(R.layout.meus_taxistas_row, layOcupados, false);
                    // Same index-as-tag scheme as the available section, but counted within
                    // listaOcupados.
                    v.setTag(tag++);
                    v.setOnClickListener(clickListenerAvaliacaoOcupado);

                    v = alimentarView(d, v);
                    divider = v.findViewById(R.id.divider);

                    if (listaOcupados.indexOf(d) == (listaOcupados.size() - 1)) { //Sem linha de separação
                        divider.setVisibility(View.GONE);
                    } else
                        divider.setVisibility(View.VISIBLE);

                    layOcupados.addView(v);
                }
            }
        }
    }

    /**
     * Reads the row tag back as an index into the given list. If the list is null or the index is
     * out of range (for example tag 3 with a list of 3), it shows a generic error instead of
     * opening the details. Otherwise it passes the chosen driver as a Serializable under
     * Intent.EXTRA_INTENT.
     */
    private void showDetalhesActivity(View v, ArrayList<ListaTaxistasFavoritosObj.TaxistaFavoritoJson> lista) {
        if (lista != null && lista.size() > (int) v.getTag()) {
            Intent i = new Intent(MeusTaxistasFavoritosActivity.this,
                    MeusTaxistasFavoritosDetalhesActivity.class);
            i.putExtra(Intent.EXTRA_INTENT,
                    (Serializable) lista.get((int) v.getTag()));
            startActivity(i);
        } else
            Util.showMessageAviso(MeusTaxistasFavoritosActivity.this, R.string.erroinesperado);
    }

    /**
     * Fills the driver name and the five heart icons from the avaliacao string. A null or
     * unparseable rating is swallowed by the catch, leaving vl at 0, so all five hearts are empty.
     */
    private View alimentarView(ListaTaxistasFavoritosObj.TaxistaFavoritoJson d, View v) {
        TextView txt = v.findViewById(R.id.txtNomeTaxista);
        txt.setTypeface(Util.getCustomFontMedium(this));
        txt.setText(d.getTaxista().getNome());

        ImageView[] imgs = new ImageView[5];
        imgs[0] = v.findViewById(R.id.imgCoracao1);
        imgs[1] = v.findViewById(R.id.imgCoracao2);
        imgs[2] = v.findViewById(R.id.imgCoracao3);
        imgs[3] = v.findViewById(R.id.imgCoracao4);
        imgs[4] = v.findViewById(R.id.imgCoracao5);

        double vl = 0;

        try {
            vl = Double.parseDouble(d.getAvaliacao());
        } catch (Exception e) {
        }

        // Trace for 3.5: wl is 3, so i 0 to 2 are full, i 3 is half because 3 - 3.5 < 0, and i 4
        // is empty. Trace for 4.0: four hearts are full, and the fifth is empty because 4 - 4 is
        // not below 0.
        int wl = (int) Math.floor(vl);

        for (int i = 0; i < 5; i++) {
            if (i < wl)
                imgs[i].setImageResource(R.drawable.ic_favorite_full);
            else if ((i - vl) < 0)
                imgs[i].setImageResource(R.drawable.ic_favorite_half);
            else
                imgs[i].setImageResource(R.drawable.ic_favorite);
        }

        return v;
    }

    /**
     * One listener is shared by all available rows, and the list is read when the click happens,
     * not when the row is built.
     */
    private View.OnClickListener clickListenerAvaliacaoDisponivel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDetalhesActivity(view, listaDisponiveis);
        }
    };

    private View.OnClickListener clickListenerAvaliacaoOcupado = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDetalhesActivity(view, listaOcupados);
        }
    };

    /**
     * Consumes the first back press and starts tracking it so onKeyUp can act on it. Repeated
     * presses go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                event.startTracking();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only a tracked, uncancelled press navigates, and super.onKeyUp still runs
            // afterwards.
            if (event.isTracking() && !event.isCanceled()) {
                back();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back goes to ConfiguracaoActivity instead of simply finishing this screen.
     */
    private void back() {
        Intent i = new Intent(this, ConfiguracaoActivity.class);
        // Reuse the existing instance, closing the activities above it
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(i);
    }
}
