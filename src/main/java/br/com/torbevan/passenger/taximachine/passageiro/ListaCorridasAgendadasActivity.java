/*
 * Lists the passenger's scheduled rides and lets each one be deleted. Each onResume calls
 * buscarAgendamentos, which posts the client id and token to CorridasAgendadasService. On success
 * the rows are rebuilt in preencherTela. A trash icon on each row carries its appointment in the
 * view tag. The shared clickListenerExcluir asks for confirmation and then sends
 * ExcluirAgendamentoService a request. A successful delete reloads the whole list from the server
 * rather than removing the row locally.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.BaseFragmentActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.json.ExcluirAgendamentoObj;
import br.com.torbevan.passenger.taximachine.obj.json.ListaCorridasAgendadasObj;
import br.com.torbevan.passenger.taximachine.obj.json.ListaCorridasAgendadasObj.CorridaAgendadaJson;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.servico.CorridasAgendadasService;
import br.com.torbevan.passenger.taximachine.servico.ExcluirAgendamentoService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.Util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Corridas agendadas do passageiro; a lixeira exclui o agendamento, depois de confirmar.
 */
public class ListaCorridasAgendadasActivity extends BaseFragmentActivity {
    private LayoutInflater mInflater;

    /**
     * Loaded once in onCreate. Its token is sent as user_id in both the list request and the
     * delete request.
     */
    private FcmConfigObj fcmObj;

    /**
     * Loaded once in onCreate. Its client id is sent as cliente_id in both requests.
     */
    private ClienteSetupObj clienteObj;

    /**
     * Replaced on every buscarAgendamentos call, so onPause only hides the progress of the latest
     * instance.
     */
    private CorridasAgendadasService service;

    /**
     * Built once in inicializarView and reused for every delete, so it is non-null whenever a
     * trash icon can be tapped.
     */
    private ExcluirAgendamentoService excluirService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_corridas_agendadas);

        mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fcmObj = FcmConfigObj.carregar(this);
        clienteObj = ClienteSetupObj.carregar(this);

        inicializarView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both services can still be null here if the activity pauses before they are built.
        if (service != null)
            service.hideProgress();
        if (excluirService != null)
            excluirService.hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched here, not in onCreate, so the first load and every return to the
        // screen both hit the server.
        buscarAgendamentos();
    }

    private void inicializarView() {
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(R.string.corridas_agendadas);
        Button btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }
        });

        excluirService = new ExcluirAgendamentoService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                // Response handling is posted to handler before touching any views, as in the list
                // callback below.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null response or success == false falls through to the error branch.
                        // An empty msgErro shows nothing and leaves the rows as they were.
                        if (resposta != null && ((ExcluirAgendamentoObj) resposta).isSuccess()) {
                            buscarAgendamentos();
                        } else if (!Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(ListaCorridasAgendadasActivity.this, msgErro);
                        }
                    }
                });
            }
        });
    }

    private void buscarAgendamentos() {
        // A fresh service and callback are made per load. On failure the previously drawn rows
        // stay on screen.
        service = new CorridasAgendadasService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resposta != null && ((ListaCorridasAgendadasObj) resposta).isSuccess()) {
                            preencherTela(((ListaCorridasAgendadasObj) resposta).getResponse());
                        } else if (!Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(ListaCorridasAgendadasActivity.this, msgErro);
                        }
                    }
                });
            }
        });

        // The request carries only the client id and the token. The server decides which
        // appointments come back.
        ListaCorridasAgendadasObj dados = new ListaCorridasAgendadasObj();
        dados.setCliente_id(clienteObj.getClienteID());
        dados.setUser_id(fcmObj.getToken());

        service.enviar(dados);
    }

    private void preencherTela(CorridaAgendadaJson[] agendamentos) {
        TextView txtMensagem = findViewById(R.id.txtMensagem);
        ViewGroup layAgendamentos = findViewById(R.id.layAgendamentos);

        // Clearing first keeps repeated loads (each resume, each successful delete) from stacking
        // duplicate rows.
        layAgendamentos.removeAllViews();

        // With zero appointments only the message is visible and the loop adds nothing.
        txtMensagem.setVisibility(agendamentos.length < 1 ? View.VISIBLE : View.GONE);

        for (CorridaAgendadaJson agendamento : agendamentos) {
            View v = mInflater.inflate(R.layout.corridas_agendadas_row, layAgendamentos, false);

            TextView txt = v.findViewById(R.id.txtDataAgendamento);
            txt.setTypeface(Util.getCustomFontMedium(this));
            txt.setText(getQuando(agendamento));

            ((TextView) v.findViewById(R.id.txtPartida)).setText(agendamento.getEndereco_partida());

            txt = v.findViewById(R.id.txtDestino);
            // A null or empty destination shows the "address not informed" text instead of a blank
            // line.
            if (Util.ehVazio(agendamento.getEndereco_desejado()))
                txt.setText(R.string.enderecoNaoInformado);
            else
                txt.setText(agendamento.getEndereco_desejado());

            View imgExcluir = v.findViewById(R.id.imgExcluir);
            // The appointment rides in the view tag so the single shared listener knows which row
            // was tapped.
            imgExcluir.setTag(agendamento);
            imgExcluir.setOnClickListener(clickListenerExcluir);

            layAgendamentos.addView(v);
        }
    }

    // Data (yyyy-MM-dd) e hora (HH:mm) do agendamento -> dd/MM/yyyy HH:mm
    private String getQuando(CorridaAgendadaJson agendamento) {
        // If the date or time is null, the joined text contains "null" and parsing fails. The
        // exception is swallowed and the raw joined text is returned, so the row still shows
        // something.
        String quando = agendamento.getData() + " " + agendamento.getHora();
        try {
            // Locale.US keeps the digit parsing independent of the device language.
            quando = Util.getStrDataHora(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(quando));
        } catch (Exception e) {
        }
        return quando;
    }

    private View.OnClickListener clickListenerExcluir = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The confirmation text reuses getQuando, so it shows the same date and time as the
            // row.
            final CorridaAgendadaJson agendamento = (CorridaAgendadaJson) view.getTag();

            Util.showMessageAviso(ListaCorridasAgendadasActivity.this,
                    getString(R.string.excluir_agendamento_confirmacao, getQuando(agendamento)), true,
                    new ICallback() {
                        @Override
                        public void callback(String erro, Serializable obj) {
                            // The callback sends the delete with token, client id and appointment
                            // id. The list refresh happens in excluirService's callback, not here.
                            excluirService.enviar(new ExcluirAgendamentoObj(fcmObj.getToken(),
                                    clienteObj.getClienteID(), agendamento.getId()));
                        }
                    }, null);
        }
    };
}
