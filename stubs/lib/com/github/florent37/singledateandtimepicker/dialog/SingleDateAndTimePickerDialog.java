/*
 * STAND-IN for com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog (the
 * "SingleDateAndTimePicker" library), which no reachable registry serves. Written from its only caller,
 * ChamarTaxiActivity (the date and time of a scheduled ride), with only the members it calls: the Builder
 * and a dialog with the platform's DatePicker and TimePicker (spinners) inside an AlertDialog. OK calls the
 * listener with the chosen Date (never before the minimum date); Cancel, back and close() call nothing.
 * bottomSheet() and bottomSheetHeight() place the dialog at the bottom, full width, with that height;
 * curved() (the look of the library's wheels) has no equivalent here.
 */
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    private final Context context;
    private final boolean bottomSheet;
    private final int bottomSheetHeight;
    private final Integer mainColor;
    private final Integer titleTextColor;
    private final String title;
    private final Date minDate;
    private final boolean displayHours;
    private final boolean displayMinutes;

    private Listener listener;
    private Date defaultDate;
    private AlertDialog dialog;

    private SingleDateAndTimePickerDialog(Builder builder) {
        this.context = builder.context;
        this.bottomSheet = builder.bottomSheet;
        this.bottomSheetHeight = builder.bottomSheetHeight;
        this.mainColor = builder.mainColor;
        this.titleTextColor = builder.titleTextColor;
        this.title = builder.title;
        this.minDate = builder.minDate;
        this.displayHours = builder.displayHours;
        this.displayMinutes = builder.displayMinutes;
        this.listener = builder.listener;
        this.defaultDate = builder.defaultDate;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDefaultDate(Date defaultDate) {
        this.defaultDate = defaultDate;
    }

    public boolean isDisplaying() {
        return dialog != null && dialog.isShowing();
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void display() {
        Calendar inicial = Calendar.getInstance();
        if (defaultDate != null) {
            inicial.setTime(defaultDate);
        }

        // Sem estilo do tema, os seletores da plataforma ficam no modo de rolagem (spinner)
        final DatePicker datePicker = new DatePicker(context, null, 0, 0);
        datePicker.setCalendarViewShown(false);
        if (minDate != null) {
            datePicker.setMinDate(Math.min(minDate.getTime(), inicial.getTimeInMillis()));
        }
        datePicker.updateDate(inicial.get(Calendar.YEAR), inicial.get(Calendar.MONTH), inicial.get(Calendar.DAY_OF_MONTH));

        final TimePicker timePicker = new TimePicker(context, null, 0, 0);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        timePicker.setCurrentHour(inicial.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(displayMinutes ? inicial.get(Calendar.MINUTE) : 0);
        timePicker.setVisibility(displayHours ? TimePicker.VISIBLE : TimePicker.GONE);

        LinearLayout conteudo = new LinearLayout(context);
        conteudo.setOrientation(LinearLayout.VERTICAL);
        conteudo.setGravity(Gravity.CENTER_HORIZONTAL);
        conteudo.addView(datePicker);
        conteudo.addView(timePicker);

        ScrollView rolagem = new ScrollView(context);
        rolagem.addView(conteudo);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(rolagem)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Calendar escolhida = Calendar.getInstance();
                        escolhida.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                displayHours ? timePicker.getCurrentHour() : 0,
                                displayHours && displayMinutes ? timePicker.getCurrentMinute() : 0, 0);
                        escolhida.set(Calendar.MILLISECOND, 0);

                        Date data = escolhida.getTime();
                        if (minDate != null && data.before(minDate)) {
                            data = minDate;
                        }
                        dialog = null;
                        if (listener != null) {
                            listener.onDateSelected(data);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        if (dialog == d) {
                            dialog = null;
                        }
                    }
                });

        if (title != null) {
            TextView txtTitulo = new TextView(context);
            int margem = (int) (20 * context.getResources().getDisplayMetrics().density);
            txtTitulo.setPadding(margem, margem, margem, 0);
            txtTitulo.setTextSize(18);
            txtTitulo.setText(title);
            if (titleTextColor != null) {
                txtTitulo.setTextColor(titleTextColor);
            }
            builder.setCustomTitle(txtTitulo);
        }

        dialog = builder.create();
        dialog.show();

        // Como a folha inferior da biblioteca: toda a largura, na parte de baixo, com a altura pedida
        if (bottomSheet && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    bottomSheetHeight > 0 ? bottomSheetHeight : WindowManager.LayoutParams.WRAP_CONTENT);
        }
        if (mainColor != null) {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button cancelar = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (ok != null) ok.setTextColor(mainColor);
            if (cancelar != null) cancelar.setTextColor(mainColor);
        }
    }

    public static class Builder {

        private final Context context;
        private boolean bottomSheet;
        private int bottomSheetHeight;
        private Integer mainColor;
        private Integer titleTextColor;
        private String title;
        private Date defaultDate;
        private Date minDate;
        private boolean displayHours = true;
        private boolean displayMinutes = true;
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        // Diálogo junto à parte de baixo da tela
        public Builder bottomSheet() {
            this.bottomSheet = true;
            return this;
        }

        // Rodas curvas da biblioteca original: sem equivalente nos seletores da plataforma
        public Builder curved() {
            return this;
        }

        // Cor dos botões
        public Builder mainColor(int mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        public Builder titleTextColor(int titleTextColor) {
            this.titleTextColor = titleTextColor;
            return this;
        }

        public Builder bottomSheetHeight(int bottomSheetHeight) {
            this.bottomSheetHeight = bottomSheetHeight;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder minDateRange(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder displayMinutes(boolean displayMinutes) {
            this.displayMinutes = displayMinutes;
            return this;
        }

        public Builder displayHours(boolean displayHours) {
            this.displayHours = displayHours;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public SingleDateAndTimePickerDialog build() {
            return new SingleDateAndTimePickerDialog(this);
        }
    }
}
