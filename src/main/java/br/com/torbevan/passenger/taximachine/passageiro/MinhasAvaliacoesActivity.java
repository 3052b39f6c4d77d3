/*
 * Lists the passenger's ratings, grouped under month-year headers. Every onResume calls
 * buscarAvaliacoes, which sends the client id and push token to ListarAvaliacoesService. The
 * callback is posted through the handler, copies the response into lista and calls preencherTela.
 * Each row's tag is its item's index in lista, and clickListenerAvaliacao uses it to open
 * MinhasAvaliacoesDetalheActivity with that item. onGlobalLayout moves the header title once if
 * the back button overlaps it.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.BaseFragmentActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.json.ListaAvaliacoesObj;
import br.com.torbevan.passenger.taximachine.obj.json.ListaAvaliacoesObj.AvaliacaoJson;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.servico.ListarAvaliacoesService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class MinhasAvaliacoesActivity extends
        BaseFragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Inflates both the month-year header rows and the rating rows.
     */
    private LayoutInflater mInflater;

    /**
     * Replaced with an empty list at the start of each fetch; its indices are the row tags.
     */
    private ArrayList<AvaliacaoJson> lista;

    private TextView txtHeader;

    private Button btnBackHeader;

    private RelativeLayout relativeLayout;
    /**
     * Set after the first onGlobalLayout so the header check runs once. The listener stays
     * registered but returns early afterwards.
     */
    private boolean hitted = false;

    private Handler handler;

    private ListarAvaliacoesService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before inicializarView, whose findViewById calls need it, and the
        // handler is created before any fetch can post to it.
        setContentView(R.layout.minhas_avaliacoes);

        handler = new Handler();
        mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inicializarView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (service != null)
            service.hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the favourites screen, this refetches on every resume, including when returning
        // from the details screen.
        buscarAvaliacoes();
    }

    private void inicializarView() {
        txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(R.string.minhasavaliacoes);
        btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }
        });
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        // Registered here so onGlobalLayout can compare header and button positions once layout
        // has measured them.
        relativeLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(this);
    }

    private void buscarAvaliacoes() {
        lista = new ArrayList<>();

        service = new ListarAvaliacoesService(this, new ICallback() {

            @Override
            public void callback(final String msgErro,
                                 final Serializable resposta) {
                // Posting moves list updates and view changes onto the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean erro = false;

                        if (resposta != null) {
                            ListaAvaliacoesObj dados = (ListaAvaliacoesObj) resposta;

                            // Cleared before refilling so the list holds only this response's
                            // items.
                            lista.clear();

                            if (dados.isSuccess()) {
                                for (AvaliacaoJson d : dados.getResponse()) {
                                    lista.add(d);
                                }

                                preencherTela();
                            } else {
                                erro = true;
                            }
                        } else {
                            erro = true;
                        }

                        // On failure, lista stays the empty list assigned at the start of the
                        // fetch, and the rows are not rebuilt.
                        if (erro && !Util.ehVazio(msgErro))
                            Util.showMessageAviso(MinhasAvaliacoesActivity.this, msgErro);
                    }
                });
            }
        });

        // The request identifies the passenger by the stored client id, and by the FCM token sent
        // as user_id.
        FcmConfigObj fcmObj = FcmConfigObj.carregar(this);
        ClienteSetupObj clienteObj = ClienteSetupObj.carregar(this);

        ListaAvaliacoesObj dados = new ListaAvaliacoesObj();
        dados.setCliente_id(clienteObj.getClienteID());
        dados.setUser_id(fcmObj.getToken());

        service.enviar(dados);
    }

    private void preencherTela() {
        TextView txtMensagem = findViewById(R.id.txtMensagem);
        ViewGroup layAvaliacoes = findViewById(R.id.layAvaliacoes);

        layAvaliacoes.removeAllViews();

        // A null or empty list shows only the "no ratings" message.
        if ((lista == null) || (lista.size() < 1)) {
            txtMensagem.setVisibility(View.VISIBLE);
        } else {
            txtMensagem.setVisibility(View.GONE);

            // Holds the current group key. It starts empty so the first dated item always adds a
            // header.
            String mesAno = "";

            int tag = 0;
            AvaliacaoJson avi;
            View v;

            for (Iterator<AvaliacaoJson> it = lista.iterator(); it.hasNext(); ) {
                avi = it.next();

                // An item with an empty date gets no row, but tag still increments below, so tags
                // stay equal to indices in lista.
                if (!Util.ehVazio(avi.getData_hora_avaliacao())) { //É pra ter sempre algo ai
                    // A header is inserted whenever the first seven characters change. Items are
                    // grouped only when they are adjacent, so the order from the service decides
                    // the sections.
                    if (!mesAno.equals(avi.getData_hora_avaliacao().substring(0, 7))) {
                        mesAno = avi.getData_hora_avaliacao().substring(0, 7);
                        mostrarMesAno(mesAno, layAvaliacoes);
                    }

                    v = mInflater.inflate(R.layout.minhas_avaliacoes_row, layAvaliacoes, false);
                    v.setTag(tag);
                    v.setOnClickListener(clickListenerAvaliacao);

                    layAvaliacoes.addView(alimentarView(avi, v));
                }
                tag++;
            }
        }
    }

    /**
     * Inflates a header row whose text is Util.formataMesAno of the group key, and appends it
     * before that group's rows.
     */
    private void mostrarMesAno(String mesAno, ViewGroup layAvaliacoes) {
        View v = mInflater.inflate(R.layout.mes_ano_row, layAvaliacoes, false);

        TextView txt = v.findViewById(R.id.txtLabelMesAno);
        txt.setTypeface(Util.getCustomFontNextHeavy(this));
        txt.setText(Util.formataMesAno(mesAno));

        layAvaliacoes.addView(v);
    }

    private View alimentarView(AvaliacaoJson avi, View v) {
        TextView txt = v.findViewById(R.id.txtNomeTaxista);
        txt.setTypeface(Util.getCustomFontMedium(this));
        txt.setText(avi.getTaxista().getNome());

        ImageView[] imgs = new ImageView[5];
        imgs[0] = v.findViewById(R.id.imgCoracao1);
        imgs[1] = v.findViewById(R.id.imgCoracao2);
        imgs[2] = v.findViewById(R.id.imgCoracao3);
        imgs[3] = v.findViewById(R.id.imgCoracao4);
        imgs[4] = v.findViewById(R.id.imgCoracao5);

        double vl = 0;

        try {
            vl = Double.parseDouble(avi.getAvaliacao());
        } catch (Exception e) {
        }

        // Trace for 2.7: wl is 2, so i 0 and 1 are full, i 2 is half because 2 - 2.7 < 0, and i 3
        // and 4 are empty. A null or unparseable rating leaves vl at 0, so all hearts are empty.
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
     * The tag is cast back to an index into lista when the click happens.
     */
    private View.OnClickListener clickListenerAvaliacao = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(MinhasAvaliacoesActivity.this,
                    MinhasAvaliacoesDetalheActivity.class);
            i.putExtra(Intent.EXTRA_INTENT,
                    (Serializable) lista.get((int) view.getTag()));
            startActivity(i);
        }
    };

    @Override
    public void onGlobalLayout() {
        if (hitted)
            return;
        // Example: a button with left 0 and width 48 has its right edge at 48. A title whose left
        // is 30 overlaps it, so the title gets new params: right of the button, centred
        // vertically, WRAP_CONTENT both ways, with a 10-pixel left margin. These replace whatever
        // rules the title had in the layout.
        int buttonRight = btnBackHeader.getLeft()
                + btnBackHeader.getWidth();
        if (txtHeader.getLeft() < buttonRight) {
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.btnBackHeader);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.leftMargin = 10;
            txtHeader.setLayoutParams(params);
        }
        hitted = true;
    }
}
