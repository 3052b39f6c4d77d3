/*
 * Shows the driver and vehicle of the stored request. On the first resume, buscarDetalhes fills
 * the driver's name from the cached ride in DetalhesCorridaClienteObj when that ride matches the
 * stored request, then asks DetalhesTaxistaService for the driver. If that reply has no vehicle,
 * buscarVeiculo makes a second request by driver ID, and either path ends in mostrarVeiculo. The
 * FCM token loaded in onCreate is sent as user_id with both requests.
 */
package br.com.torbevan.passenger.taximachine.passageiro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.BaseFragmentActivity;
import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.json.DadosVeiculoObj;
import br.com.torbevan.passenger.taximachine.obj.json.DetalhesCorridaClienteObj;
import br.com.torbevan.passenger.taximachine.obj.json.DetalhesTaxistaObj;
import br.com.torbevan.passenger.taximachine.obj.shared.ClienteSetupObj;
import br.com.torbevan.passenger.taximachine.obj.shared.FcmConfigObj;
import br.com.torbevan.passenger.taximachine.obj.shared.SolicitacaoSetupObj;
import br.com.torbevan.passenger.taximachine.servico.DadosVeiculoService;
import br.com.torbevan.passenger.taximachine.servico.DetalhesTaxistaService;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;
import br.com.torbevan.passenger.taximachine.util.Util;

import java.io.Serializable;

/**
 * Taxista e veículo da corrida em curso (aceita ou em andamento), aberta da tela principal.
 */
public class DetalhesTaxistaActivity extends BaseFragmentActivity {
    private TextView txtNomeTaxista;

    private TextView txtPlaca;

    private TextView txtModelo;

    private TextView txtCor;

    private FcmConfigObj fcmObj;

    /**
     * Null until the first onResume; once set, later resumes don't fetch again, and onPause can
     * hide its progress.
     */
    private DetalhesTaxistaService service;

    /**
     * Created only when the driver reply lacks a vehicle.
     */
    private DadosVeiculoService veiculoService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detalhes_taxista);

        fcmObj = FcmConfigObj.carregar(this);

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
        if (service == null)
            buscarDetalhes();
    }

    private void inicializarView() {
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        // Checked in order: moto-taxi first, then executive car, otherwise plain taxi.
        txtHeader.setText(
                (Util.isMotoTaxi(this))
                        ? R.string.moto_condutor
                        : ((Util.isTaxiExecutivo(this))
                        ? R.string.carro_condutor
                        : R.string.taxi_condutor)
        );

        Button btnBackHeader = (Button) findViewById(R.id.btnBackHeader);
        btnBackHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            }
        });

        txtNomeTaxista = (TextView) findViewById(R.id.txtNomeTaxista);
        txtPlaca = (TextView) findViewById(R.id.txtPlaca);
        txtModelo = (TextView) findViewById(R.id.txtModelo);
        txtCor = (TextView) findViewById(R.id.txtCor);

        txtNomeTaxista.setTypeface(Util.getCustomFontMedium(this));
    }

    private void buscarDetalhes() {
        SolicitacaoSetupObj solObj = SolicitacaoSetupObj.carregar(this);

        // O nome vem dos detalhes da corrida ativa, atualizados pela tela principal
        DetalhesCorridaClienteObj.DetalhesCorridaJson corrida = DetalhesCorridaClienteObj.getStaticResponse();
        // The name is shown only when the cached ride exists, has a driver, and its id equals the
        // stored request ID; otherwise the field keeps its layout text.
        if (corrida != null && corrida.getTaxista() != null && solObj.getSolicitacaoID().equals(corrida.getId()))
            txtNomeTaxista.setText(corrida.getTaxista().getNomeReduzido());

        service = new DetalhesTaxistaService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failure without a message is ignored, leaving plate, model and colour
                        // blank.
                        if (resposta != null && ((DetalhesTaxistaObj) resposta).isSuccess()) {
                            DetalhesTaxistaObj.Taxista taxista = ((DetalhesTaxistaObj) resposta).getResponse().getTaxista();

                            // A vehicle in the reply is shown directly; otherwise a second request
                            // uses the driver's ID.
                            if (taxista.getVeiculo() != null)
                                mostrarVeiculo(taxista.getVeiculo());
                            else
                                buscarVeiculo(taxista.getId());
                        } else if (!Util.ehVazio(msgErro)) {
                            Util.showMessageAviso(DetalhesTaxistaActivity.this, msgErro);
                        }
                    }
                });
            }
        });

        DetalhesTaxistaObj dados = new DetalhesTaxistaObj();
        dados.setCliente_id(ClienteSetupObj.carregar(this).getClienteID());
        // The same stored request ID that was compared with the cached ride above.
        dados.setId(solObj.getSolicitacaoID());
        dados.setUser_id(fcmObj.getToken());

        service.enviar(dados);
    }

    // Veículo pelo taxista, quando os detalhes do taxista não o trazem
    private void buscarVeiculo(String taxistaId) {
        veiculoService = new DadosVeiculoService(this, new ICallback() {
            @Override
            public void callback(final String msgErro, final Serializable resposta) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Anything but a successful reply with a response is dropped silently.
                        if (resposta != null && ((DadosVeiculoObj) resposta).isSuccess()
                                && ((DadosVeiculoObj) resposta).getResponse() != null)
                            mostrarVeiculo(((DadosVeiculoObj) resposta).getResponse());
                    }
                });
            }
        });

        DadosVeiculoObj dados = new DadosVeiculoObj();
        dados.setUser_id(fcmObj.getToken());
        dados.setTaxista_id(taxistaId);

        veiculoService.enviar(dados);
    }

    /**
     * Both the driver reply and the vehicle reply end here with the same Veiculo type.
     */
    private void mostrarVeiculo(DetalhesTaxistaObj.Veiculo veiculo) {
        txtPlaca.setText(veiculo.getPlaca());
        txtModelo.setText(veiculo.getModelo());
        txtCor.setText(veiculo.getNome_cor());
    }
}
