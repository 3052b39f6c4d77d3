package br.com.torbevan.passenger.taximachine.passageiro;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.enumerator.StatusTaxiEnum;
import br.com.torbevan.passenger.taximachine.obj.json.ListaTaxistasFavoritosObj;

import java.io.Serializable;

/**
 * Reuses the rating detail screen for a favourite driver, hiding the trip-specific fields it has
 * no data for.
 */
public class MeusTaxistasFavoritosDetalhesActivity extends
        MinhasAvaliacoesDetalheActivity {
    private ListaTaxistasFavoritosObj.TaxistaFavoritoJson taxista;
    private View layDadosPagamento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void inicializarView() {
        // taxista must already be set by setExternalData when this runs, since the status check
        // reads it.
        super.inicializarView();

        // Only OCUPADO hides the button; any other status shows it. INVISIBLE keeps its space in
        // the layout.
        if (StatusTaxiEnum.OCUPADO.getData().equals(taxista.getTaxista().getStatus_taxi()))
            btnChamar.setVisibility(View.INVISIBLE);
        else
            btnChamar.setVisibility(View.VISIBLE);

        /*
         * Esses campos das três linhas abaixo não serão usados nessa Activity,
         * pois também são usados em MinhasAvaliacoesDetalheActivity, que é o
         * pai da atual Activity. Como não serão alimentados, esses campos serão
         * omitidos.
         */
        findViewById(R.id.txtLabelMensagem).setVisibility(View.GONE);
        findViewById(R.id.txtMensagem).setVisibility(View.GONE);
        findViewById(R.id.layAvaliacao).setVisibility(View.GONE);

        /*
         * Esses campos percorrido, tempo e mapa não serão usados nessa
         * Activity, pois também são usados em MinhasAvaliacoesDetalheActivity,
         * que é o pai da atual Activity. Como não serão alimentados, esses
         * campos serão omitidos.
         */
        ((TextView) findViewById(R.id.txtLabelPercorrido)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.txtLabelTempo)).setVisibility(View.GONE);
        txtTempo.setVisibility(View.GONE);
        txtPercorrido.setVisibility(View.GONE);

        mapViewFragment.getView().setVisibility(View.GONE);

        /*
         * Esses campos não serão usados nessa Activity, pois também são usados
         * em MinhasAvaliacoesDetalheActivity, que é o pai da atual Activity.
         * Como não serão alimentados, esses campos serão omitidos.
         */
        findViewById(R.id.laySaida).setVisibility(View.GONE);
        findViewById(R.id.layNumOS).setVisibility(View.GONE);

        layDadosPagamento = findViewById(R.id.layDadosPagamento);
        layDadosPagamento.setVisibility(View.GONE);
    }

    @Override
    protected void setExternalData(Serializable data) {
        taxista = (ListaTaxistasFavoritosObj.TaxistaFavoritoJson) data;
    }

    @Override
    protected void mostrarHeader(TextView txtHeader) {
        String nomeTaxista = taxista.getTaxista().getNome();

        // Keeps at most the first two space-separated words, each with a leading space. "A B C"
        // becomes " A B". "A  B" with two spaces becomes " A " because split yields an empty
        // middle token.
        String[] sNomeTaxista = nomeTaxista.split(" ");

        nomeTaxista = "";

        for (int i = 0; i < sNomeTaxista.length; i++) {
            nomeTaxista += " " + sNomeTaxista[i];
            if (i == 1) {
                break;
            }
        }

        txtHeader.setText(nomeTaxista);
    }

    @Override
    protected boolean isMeusTaxistas() {
        return true;
    }

    @Override
    protected String getSolicitacaoId() {
        // The favourite entry's id is what the parent receives as the request id.
        return taxista.getId();
    }
}
