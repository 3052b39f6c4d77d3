/*
 * Builds one radio-button row per cancellation reason from a fixed array. The row at
 * selectedItemPosition is checked, and every other row is unchecked. The selection changes only
 * through the setter, and rows reflect it the next time they are drawn.
 */
package br.com.torbevan.passenger.taximachine.passageiro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.json.MotivoCancelamentoObj;
import br.com.torbevan.passenger.taximachine.util.Util;

/**
 * Motivos do cancelamento da corrida, com o motivo escolhido marcado
 */
public class CancelamentoAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private Context context;

    private MotivoCancelamentoObj.MotivoCancelamento[] lista;

    // Nenhum motivo escolhido: -1
    private int selectedItemPosition = -1;

    public CancelamentoAdapter(Context context, MotivoCancelamentoObj.MotivoCancelamento[] lista) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.lista = lista;
    }

    public void setSelectedItemPosition(int selectedItemPosition) {
        // Rows already on screen keep their old check state until getView runs for them again.
        this.selectedItemPosition = selectedItemPosition;
    }

    @Override
    public int getCount() {
        return lista.length;
    }

    @Override
    public Object getItem(int position) {
        return lista[position];
    }

    // A posição na lista: quem chama usa o id como índice dos motivos
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and only new ones are inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cancelamento_row, parent, false);
        }

        RadioButton radioMotivo = convertView.findViewById(R.id.radioMotivo);
        radioMotivo.setTypeface(Util.getCustomFontMedium(context));
        radioMotivo.setText(lista[position].getMotivo());
        // Set on every call, because a recycled row may carry the check of the row it showed
        // before.
        radioMotivo.setChecked(position == selectedItemPosition);

        return convertView;
    }
}
