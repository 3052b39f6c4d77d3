/*
 * Implements the passenger's chat screen, which switches between a conversation list and the
 * messages of one open conversation. conversaId decides which view is shown and which data a
 * refresh loads. All requests go through five services created once, and each callback is posted
 * to handler before touching views. The first conversation list response triggers at most one
 * automatic opening of the active ride's conversation. Messages are loaded incrementally: newer
 * ones after the last shown id, older ones before the first. They are deduplicated by id. Push
 * notifications from MessageController drive refreshes while the activity is between onResume and
 * onPause.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.torbevan.passenger.taximachine.FooterControllerActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.GCM.IChatReceiver;
import br.com.torbevan.passenger.taximachine.obj.GCM.MessageController;
import br.com.torbevan.passenger.taximachine.obj.GCM.PushPayloadObj;
import br.com.torbevan.passenger.taximachine.obj.enumerator.StatusSolicitacaoEnum;
import br.com.torbevan.passenger.taximachine.obj.json.Conversa;
import br.com.torbevan.passenger.taximachine.obj.json.ConversaSolicitacaoObj;
import br.com.torbevan.passenger.taximachine.obj.json.ListaAnterioresObj;
import br.com.torbevan.passenger.taximachine.obj.json.ListaMensagensObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.SolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.servico.mensageria.ConversaSolicitacaoService;
import br.com.torbevan.passenger.taximachine.servico.mensageria.EnviaMensagemService;
import br.com.torbevan.passenger.taximachine.servico.mensageria.ListaAnterioresService;
import br.com.torbevan.passenger.taximachine.servico.mensageria.ListaMensagensService;
import br.com.torbevan.passenger.taximachine.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Chat com o taxista: lista as conversas do passageiro e mostra, envia e atualiza as mensagens da conversa aberta
 */
public class MensagensActivity extends FooterControllerActivity implements IChatReceiver {

    private TextView txtSemConversas;
    private ListView lstConversas;
    private View layMensagens;
    private Button btnAnteriores;
    private ListView lstMensagens;
    private EditText edtMensagem;
    private Button btnEnviar;

    private ClienteSetupObj clienteObj;
    /**
     * Obtained and registered in onResume and unregistered in onPause, so pushes only arrive while
     * the screen is in front.
     */
    private MessageController mc;

    private ConversaSolicitacaoService conversasService;
    /**
     * A second instance of the same service type keeps the ride-conversation response apart from
     * the plain conversation list. Each callback can then handle its own case.
     */
    private ConversaSolicitacaoService conversaCorridaService;
    private ListaMensagensService listaMensagensService;
    private ListaAnterioresService listaAnterioresService;
    private EnviaMensagemService enviaMensagemService;

    // Conversa aberta (null: lista de conversas) e a conversa da corrida ativa
    private String conversaId;
    /**
     * Set only when the server returns a conversation for the active ride. It is compared with
     * conversaId to clear the unread counter.
     */
    private String conversaCorridaId;
    // A conversa da corrida ativa é aberta uma vez, ao entrar na tela
    private boolean abrirConversaCorrida = true;
    // Mensagem nova chegou enquanto a lista de mensagens era consultada
    private boolean recarregarMensagens = false;
    // Conversas cujas mensagens foram pedidas: a resposta só entra se a conversa aberta ainda for a mesma
    private String conversaMensagensPedidas;
    /**
     * Same role as conversaMensagensPedidas, for the older-messages request.
     */
    private String conversaAnterioresPedidas;

    /**
     * Kept in display order, oldest first. The first and last ids are the cursors for the older
     * and newer requests.
     */
    private final ArrayList<ListaMensagensObj.MensagemJson> mensagens = new ArrayList<>();
    /**
     * Holds every id in mensagens, so a message returned by overlapping requests is shown only
     * once. It is cleared together with mensagens when a conversation opens.
     */
    private final HashSet<String> idsMensagens = new HashSet<>();
    private MensagensAdapter mensagensAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView() {
        setContentView(R.layout.mensagens);
    }

    @Override
    public void inicializarView() {
        super.inicializarView();

        clienteObj = ClienteSetupObj.carregar(this);

        ((TextView) findViewById(R.id.txtHeader)).setText(R.string.conversas);

        Button btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voltar();
            }
        });

        txtSemConversas = (TextView) findViewById(R.id.txtSemConversas);
        lstConversas = (ListView) findViewById(R.id.lstConversas);
        layMensagens = findViewById(R.id.layMensagens);
        btnAnteriores = (Button) findViewById(R.id.btnAnteriores);
        lstMensagens = (ListView) findViewById(R.id.lstMensagens);
        edtMensagem = (EditText) findViewById(R.id.edtMensagem);
        btnEnviar = (Button) findViewById(R.id.btnEnviar);

        lstConversas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each list item is a Conversa, and only its id is needed to open it.
                abrirConversa(((Conversa) parent.getItemAtPosition(position)).getId());
            }
        });

        mensagensAdapter = new MensagensAdapter(this);
        lstMensagens.setAdapter(mensagensAdapter);

        btnAnteriores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carregarAnteriores();
            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarMensagem();
            }
        });

        inicializarServicos();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration happens on every resume and removal on every pause, keeping exactly one
        // registration while visible.
        mc = MessageController.getInstance(this);
        mc.addClientReceiver(this);

        // With a conversation open, only messages newer than the last shown are fetched, so the
        // open chat survives a pause without reloading.
        if (conversaId == null) {
            carregarConversas();
        } else {
            carregarNovasMensagens();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mc != null) {
            mc.removeClientReceiver(this);
        }

        // Each of these services is created in inicializarServicos, so they can be dereferenced
        // without null checks here.
        conversasService.hideProgress();
        conversaCorridaService.hideProgress();
        listaMensagensService.hideProgress();
        listaAnterioresService.hideProgress();
    }

    @Override
    public void onBackPressed() {
        voltar();
    }

    // Mensagem nova do chat (as demais notificações do MessageController não interessam a esta tela)
    @Override
    public void notificationCallback(Object payload) {
        // Only PushPayloadObj carries a conversation id (getCid). Any other payload is ignored.
        if (!(payload instanceof PushPayloadObj)) {
            return;
        }

        final PushPayloadObj push = (PushPayloadObj) payload;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // From the list view, the list is reloaded to refresh it. In the matching open
                // conversation, only the new messages are fetched. Another conversation only gets
                // a short toast, and the user stays where they are.
                if (conversaId == null) {
                    carregarConversas();
                } else if (conversaId.equals(push.getCid())) {
                    carregarNovasMensagens();
                } else {
                    Toast.makeText(MensagensActivity.this, R.string.conversaNovaMensagem, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void inicializarServicos() {
        conversasService = new ConversaSolicitacaoService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConversaSolicitacaoObj dados = (ConversaSolicitacaoObj) resposta;
                        // A null response or success == false shows msgErro, if any, and keeps the
                        // previous adapter.
                        if (dados == null || !dados.isSuccess()) {
                            mostrarErro(msgErro);
                            return;
                        }

                        // A null array is treated as empty, so the adapter and length check never
                        // see null.
                        Conversa[] conversas = dados.getResponse() == null ? new Conversa[0] : dados.getResponse();
                        lstConversas.setAdapter(new ConversasAdapter(MensagensActivity.this, conversas));
                        // The response can arrive while a conversation is already open. The empty
                        // message is then kept hidden, because the list itself is hidden.
                        txtSemConversas.setVisibility(conversas.length == 0 && conversaId == null ? View.VISIBLE : View.GONE);

                        // The flag is cleared before the call, so only the first successful list
                        // response tries to open the ride conversation. Later reloads (after
                        // fecharConversa, or pushes) leave the user on the list.
                        if (abrirConversaCorrida) {
                            abrirConversaCorrida = false;
                            carregarConversaCorrida();
                        }
                    }
                });
            }
        });

        conversaCorridaService = new ConversaSolicitacaoService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ConversaSolicitacaoObj dados = (ConversaSolicitacaoObj) resposta;
                        if (dados == null || !dados.isSuccess()) {
                            mostrarErro(msgErro);
                            return;
                        }

                        // Only the first returned conversation is used. An empty or null array
                        // leaves the user on the conversation list.
                        if (dados.getResponse() != null && dados.getResponse().length > 0) {
                            conversaCorridaId = dados.getResponse()[0].getId();
                            abrirConversa(conversaCorridaId);
                        }
                    }
                });
            }
        });

        listaMensagensService = new ListaMensagensService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ListaMensagensObj dados = (ListaMensagensObj) resposta;
                        if (dados == null || !dados.isSuccess()) {
                            mostrarErro(msgErro);
                        } else if (conversaId != null && conversaId.equals(conversaMensagensPedidas) && dados.getResponse() != null) {
                            adicionarMensagens(dados.getResponse(), false);

                            // Passageiro leu a conversa da corrida: some o aviso da tela principal
                            if (conversaId.equals(conversaCorridaId)) {
                                // The stored unread count is reset only for the active ride's
                                // conversation, and only after its messages were actually added.
                                SolicitacaoSetupObj solObj = SolicitacaoSetupObj.carregar(MensagensActivity.this);
                                solObj.setNaoLidas(0);
                                solObj.salvar(MensagensActivity.this);
                            }
                        }

                        // This runs after success and after failure alike, so a load skipped while
                        // a request was busy always gets one more try.
                        if (recarregarMensagens) {
                            recarregarMensagens = false;
                            carregarNovasMensagens();
                        }
                    }
                });
            }
        });

        listaAnterioresService = new ListaAnterioresService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ListaAnterioresObj dados = (ListaAnterioresObj) resposta;
                        if (dados == null || !dados.isSuccess()) {
                            mostrarErro(msgErro);
                        } else if (conversaId != null && conversaId.equals(conversaAnterioresPedidas)) {
                            // An empty page means the start of the history was reached, so the
                            // button is hidden until abrirConversa shows it again.
                            if (dados.getResponse() == null || dados.getResponse().length == 0) {
                                // Não há mensagens mais antigas
                                btnAnteriores.setVisibility(View.GONE);
                            } else {
                                adicionarMensagens(dados.getResponse(), true);
                            }
                        }
                    }
                });
            }
        });

        enviaMensagemService = new EnviaMensagemService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The button is re-enabled on any response, success or failure, undoing
                        // the disable in enviarMensagem.
                        btnEnviar.setEnabled(true);

                        ListaMensagensObj dados = (ListaMensagensObj) resposta;
                        if (dados == null || !dados.isSuccess()) {
                            mostrarErro(msgErro);
                            return;
                        }

                        // The text is cleared only on success, so a failed send keeps what the
                        // user typed.
                        edtMensagem.setText("");
                        // Traz a mensagem enviada junto com as que chegaram antes dela
                        carregarNovasMensagens();
                    }
                });
            }
        });
    }

    private void carregarConversas() {
        ConversaSolicitacaoObj obj = new ConversaSolicitacaoObj();
        obj.setCliente_id(clienteObj.getClienteID());

        conversasService.enviar(obj);
    }

    // Abre a conversa da corrida em curso (o servidor a cria se ainda não existir)
    private void carregarConversaCorrida() {
        SolicitacaoSetupObj solObj = SolicitacaoSetupObj.carregar(this);
        // Only a request in the accepted or in-progress state has a ride conversation to open.
        // Otherwise this returns without a request.
        if (!StatusSolicitacaoEnum.isAceito(solObj) && !StatusSolicitacaoEnum.isEmAndamento(solObj)) {
            return;
        }

        ConversaSolicitacaoObj obj = new ConversaSolicitacaoObj();
        obj.setCliente_id(clienteObj.getClienteID());
        obj.setSolicitacao_id(solObj.getSolicitacaoID());

        conversaCorridaService.enviar(obj);
    }

    private void abrirConversa(String id) {
        // State is reset before the request, so carregarNovasMensagens sends no ultima. The server
        // then returns the latest page, and no ids from a previous conversation block new ones.
        conversaId = id;
        mensagens.clear();
        idsMensagens.clear();
        mensagensAdapter.notifyDataSetChanged();

        txtSemConversas.setVisibility(View.GONE);
        lstConversas.setVisibility(View.GONE);
        layMensagens.setVisibility(View.VISIBLE);
        // Shown again for every opened conversation, even if a previous conversation had hidden it
        // at the start of its history.
        btnAnteriores.setVisibility(View.VISIBLE);

        carregarNovasMensagens();
    }

    private void fecharConversa() {
        // Clearing conversaId makes any pending message response for the closed conversation be
        // dropped by the callbacks' guard.
        conversaId = null;
        Util.hideKeyboard(edtMensagem);

        layMensagens.setVisibility(View.GONE);
        lstConversas.setVisibility(View.VISIBLE);

        // Atualiza as não lidas
        carregarConversas();
    }

    // Mensagens posteriores à última exibida (sem nenhuma exibida, as mais recentes)
    private void carregarNovasMensagens() {
        ListaMensagensObj obj = new ListaMensagensObj();
        obj.setCliente_id(clienteObj.getClienteID());
        obj.setConversa_id(conversaId);
        // Without messages no cursor is sent. Otherwise the last (newest) id is the cursor. For
        // example, with ids 10, 11, 12 shown, ultima = 12.
        if (!mensagens.isEmpty()) {
            obj.setUltima(mensagens.get(mensagens.size() - 1).getId());
        }

        // A false return from enviar is treated as a request already in flight. The flag makes the
        // message callback issue one more load once that request's response comes back.
        if (!listaMensagensService.enviar(obj)) {
            recarregarMensagens = true;
        } else {
            // The conversation is recorded only when the request was actually sent, so the
            // callback can tell whether the response is still current.
            conversaMensagensPedidas = conversaId;
        }
    }

    private void carregarAnteriores() {
        // With nothing shown there is no first id to page back from, so the latest messages are
        // loaded instead.
        if (mensagens.isEmpty()) {
            carregarNovasMensagens();
            return;
        }

        ListaAnterioresObj obj = new ListaAnterioresObj();
        obj.setCliente_id(clienteObj.getClienteID());
        obj.setConversa_id(conversaId);
        // The oldest shown id is the cursor. For example, with ids 10, 11, 12 shown, primeira =
        // 10.
        obj.setPrimeira(mensagens.get(0).getId());

        if (listaAnterioresService.enviar(obj)) {
            conversaAnterioresPedidas = conversaId;
        }
    }

    private void enviarMensagem() {
        String texto = edtMensagem.getText().toString().trim();
        // Whitespace-only text is trimmed to empty and ignored. Nothing can be sent from the
        // conversation list either.
        if (Util.ehVazio(texto) || conversaId == null) {
            return;
        }

        ListaMensagensObj obj = new ListaMensagensObj();
        obj.setCliente_id(clienteObj.getClienteID());
        obj.setConversa_id(conversaId);
        obj.setTexto(texto);

        // The button is disabled only if the request was actually sent, which blocks double sends
        // until the callback re-enables it.
        if (enviaMensagemService.enviar(obj)) {
            btnEnviar.setEnabled(false);
        }
    }

    // As mensagens chegam da mais antiga para a mais nova
    private void adicionarMensagens(ListaMensagensObj.MensagemJson[] novas, boolean anteriores) {
        ArrayList<ListaMensagensObj.MensagemJson> lista = new ArrayList<>();
        for (ListaMensagensObj.MensagemJson mensagem : novas) {
            // HashSet.add returns false for an id already present, which filters both duplicates
            // against the screen and repeats within the batch.
            if (idsMensagens.add(mensagem.getId())) {
                lista.add(mensagem);
            }
        }

        // Older messages are inserted at the front. Scrolling to lista.size() keeps the previously
        // first message at the same spot: after 5 older ones are prepended, it sits at index 5.
        // Newer messages are appended and the list scrolls to the last one.
        if (anteriores) {
            mensagens.addAll(0, lista);
            mensagensAdapter.notifyDataSetChanged();
            lstMensagens.setSelection(lista.size());
        } else {
            mensagens.addAll(lista);
            mensagensAdapter.notifyDataSetChanged();
            lstMensagens.setSelection(mensagens.size() - 1);
        }
    }

    /**
     * An empty message, such as after a cancelled request, shows no dialog.
     */
    private void mostrarErro(String msgErro) {
        if (!Util.ehVazio(msgErro)) {
            Util.showMessageAviso(this, msgErro);
        }
    }

    private void voltar() {
        // Back from an open conversation returns to the list instead of leaving the screen. Both
        // the header button and onBackPressed go through here.
        if (conversaId != null) {
            fecharConversa();
        } else {
            finish();
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
        }
    }

    /**
     * Reads the activity's mensagens directly. Every change to that list is followed by
     * notifyDataSetChanged.
     */
    private class MensagensAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        MensagensAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mensagens.size();
        }

        @Override
        public Object getItem(int position) {
            return mensagens.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id because the message ids are strings.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. Every field, including gravity, is set on each
            // call, so no old message's state remains.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.mensagens_row, parent, false);
            }

            ListaMensagensObj.MensagemJson mensagem = mensagens.get(position);

            // Enviadas pelo passageiro à direita, do taxista à esquerda
            ((LinearLayout) convertView).setGravity(mensagem.isEnviada_cliente() ? Gravity.END : Gravity.START);
            ((TextView) convertView.findViewById(R.id.txtMensagemTexto)).setText(mensagem.getTexto());
            ((TextView) convertView.findViewById(R.id.txtMensagemDataHora)).setText(mensagem.getData_hora());

            return convertView;
        }
    }
}
