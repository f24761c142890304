/*
 * Shows a title-less, centered color picker whose options must be stored through configure before
 * the dialog is first shown, because onCreate reads them once to set up the ColorPickerView. While
 * the picker changes, an observer keeps the color field and the preview swatch in step. Either
 * button dismisses the dialog, and only the OK button passes the last observed color to the
 * listener.
 */
package net.mivira.android.sticker.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import net.mivira.android.sticker.R;

import top.defaults.colorpicker.ColorObserver;
import top.defaults.colorpicker.ColorPickerView;

public class ColorPickerDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives the chosen color as an int, the same value the preview swatch last showed.
     */
    public interface OnColorSelectedListener {

        void onColorSelected(int color);

    }

    /**
     * Seeds the picker and swatch in onCreate, is overwritten by each observer callback, and is
     * what OK reports; this literal applies only if configure is never called.
     */
    private int color = 0xFFFF00FF;

    private boolean brightnessEnabled, alphaEnabled;
    private boolean onlyUpdateOnTouchEventUp;

    private OnColorSelectedListener listener;

    public ColorPickerDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_color_picker);

        Window window = getWindow();
        if (window != null) {
            // Sizes the window to its content instead of the default dialog width.
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setDimAmount(.5f);
            window.setGravity(Gravity.CENTER);
        }

        ColorPickerView colorPicker = findViewById(R.id.colorPickerView);
        colorPicker.setInitialColor(color);
        colorPicker.setEnabledBrightness(brightnessEnabled);
        colorPicker.setEnabledAlpha(alphaEnabled);
        colorPicker.setOnlyUpdateOnTouchEventUp(onlyUpdateOnTouchEventUp);

        TextView tvCancel = findViewById(R.id.cancel);
        tvCancel.setOnClickListener(this);

        TextView tvOk = findViewById(R.id.ok);
        tvOk.setOnClickListener(this);

        final View colorIndicatorView = findViewById(R.id.colorIndicator);
        colorIndicatorView.setBackgroundColor(color);

        // Each picker change updates both the stored color and the swatch, so OK returns exactly
        // the color on screen.
        colorPicker.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser, boolean shouldPropagate) {
                ColorPickerDialog.this.color = color;
                colorIndicatorView.setBackgroundColor(color);
            }
        });
    }

    public void configure(int color,
                          boolean brightness,
                          boolean alpha,
                          boolean onlyUpdateOnTouchEventUp,
                          OnColorSelectedListener listener) {
        this.color = color;
        this.brightnessEnabled = brightness;
        this.alphaEnabled = alpha;
        this.onlyUpdateOnTouchEventUp = onlyUpdateOnTouchEventUp;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Any click dismisses, including cancel; the listener fires only for the OK id and only if
        // one was configured.
        dismiss();

        if (v.getId() == R.id.ok && listener != null) {
            listener.onColorSelected(color);
        }
    }
}
