/*
 * STAND-IN for petrov.kristiyan.colorpicker.ColorPicker (the "colorpicker" library), which no reachable
 * registry serves. Written from its only caller, ConfiguracaoActivity (the app colour choice of trial builds),
 * with only the members it calls: a dialog with a grid of colour buttons; OK reports the chosen colour
 * (position -1 if none was chosen), Cancel reports the cancel.
 */
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridLayout;

public class ColorPicker {

    private static final int COLUNAS = 8;
    private static final int TAMANHO_DP = 36;
    private static final int MARGEM_DP = 4;

    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private final Activity activity;
    private int[] colors = new int[0];
    private String title;
    private boolean roundColorButton;
    private OnChooseColorListener listener;

    private int posicaoEscolhida = -1;
    private View[] botoes;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public void setRoundColorButton(boolean roundColorButton) {
        this.roundColorButton = roundColorButton;
    }

    /**
     * If no colours are set, this stub shows an empty grid; the library falls back to its own
     * default palette.
     */
    public void setColors(int... colors) {
        this.colors = colors;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
    }

    public void show() {
        float density = activity.getResources().getDisplayMetrics().density;
        int tamanho = (int) (TAMANHO_DP * density);
        int margem = (int) (MARGEM_DP * density);

        GridLayout grade = new GridLayout(activity);
        grade.setColumnCount(COLUNAS);
        grade.setPadding(margem * 4, margem * 4, margem * 4, 0);

        posicaoEscolhida = -1;
        botoes = new View[colors.length];
        for (int i = 0; i < colors.length; i++) {
            final int posicao = i;
            View botao = new View(activity);
            botao.setBackground(criarFundo(colors[i], false));
            botao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    escolher(posicao);
                }
            });

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = tamanho;
            params.height = tamanho;
            params.setMargins(margem, margem, margem, margem);
            grade.addView(botao, params);
            botoes[i] = botao;
        }

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(grade)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onChooseColor(posicaoEscolhida, posicaoEscolhida < 0 ? 0 : colors[posicaoEscolhida]);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .show();
    }

    // Marca a cor escolhida com uma borda
    private void escolher(int posicao) {
        if (posicaoEscolhida >= 0) {
            botoes[posicaoEscolhida].setBackground(criarFundo(colors[posicaoEscolhida], false));
        }
        posicaoEscolhida = posicao;
        botoes[posicao].setBackground(criarFundo(colors[posicao], true));
    }

    private GradientDrawable criarFundo(int cor, boolean escolhida) {
        GradientDrawable fundo = new GradientDrawable();
        fundo.setShape(roundColorButton ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        fundo.setColor(cor);
        if (escolhida) {
            float density = activity.getResources().getDisplayMetrics().density;
            fundo.setStroke((int) (3 * density), Color.DKGRAY);
        }
        return fundo;
    }
}
