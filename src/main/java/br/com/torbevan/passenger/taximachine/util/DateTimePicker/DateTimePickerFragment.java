package br.com.torbevan.passenger.taximachine.util.DateTimePicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.servico.core.ICallback;

import java.util.Calendar;

/**
 * Escolha da data e da hora (a partir de agora) num diálogo.
 * O callback recebe o Calendar escolhido, ou null se o passageiro desistiu
 */
public class DateTimePickerFragment extends DialogFragment {

    /**
     * Starts at the moment the fragment is created, and is the same instance handed to the
     * callback and returned by getCalendar.
     */
    private final Calendar calendar = Calendar.getInstance();
    private ICallback callback;

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.datetimepicker, null);

        final DatePicker datePicker = view.findViewById(R.id.datePicker);
        // One second before now blocks past days while keeping today selectable.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        // Month is 0-based in both Calendar and DatePicker, so it passes straight through.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        final TimePicker timePicker = view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_hora_agendamento)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Seconds are set to zero here and milliseconds on the next line, so two
                        // picks of the same minute compare equal.
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        if (callback != null) {
                            callback.callback(null, calendar);
                        }
                    }
                })
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // The Cancel button dismisses without calling onCancel, so the
                            // callback gets null only once.
                            callback.callback(null, null);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            // Back button or a touch outside the dialog: the passenger gave up, so the callback
            // gets null.
            callback.callback(null, null);
        }
    }
}
