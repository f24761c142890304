/*
 * Collects color picker options through a builder and, on each show call, creates a new
 * ColorPickerDialog configured with them and shows it. The builder defaults to brightness and
 * alpha enabled and to onlyUpdateOnTouchEventUp off.
 */
package net.mivira.android.sticker.util;

import android.content.Context;
import android.view.View;

import net.mivira.android.sticker.dialog.ColorPickerDialog;

public class ColorPickerHelper {

    private ColorPickerDialog dialog;
    private int color;
    private boolean brightnessEnabled, alphaEnabled;
    private boolean onlyUpdateOnTouchEventUp;
    private Context context;

    /**
     * configure must come before show, because the dialog reads its options in onCreate, which the
     * first show triggers.
     */
    public void show(View anchor, ColorPickerDialog.OnColorSelectedListener listener) {

        dialog = new ColorPickerDialog(context);

        dialog.configure(color, brightnessEnabled, alphaEnabled, onlyUpdateOnTouchEventUp, listener);
        dialog.show();

    }

    /**
     * Copies the builder's values, so later builder changes do not affect this helper.
     */
    private ColorPickerHelper(ColorPickerBuilder builder) {
        this.context = builder.context;
        this.color = builder.color;
        this.brightnessEnabled = builder.brightnessEnabled;
        this.alphaEnabled = builder.alphaEnabled;
        this.onlyUpdateOnTouchEventUp = builder.onlyUpdateOnTouchEventUp;
    }

    public static class ColorPickerBuilder {
        private Context context;
        /**
         * Initial color used when setColor is not called.
         */
        private int color = 0xFFFF00FF;
        private boolean brightnessEnabled = true, alphaEnabled = true;
        private boolean onlyUpdateOnTouchEventUp = false;

        public ColorPickerBuilder(Context context) {
            this.context = context;
        }

        public ColorPickerBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public ColorPickerBuilder setBrightnessEnabled(boolean brightnessEnabled) {
            this.brightnessEnabled = brightnessEnabled;
            return this;
        }

        public ColorPickerBuilder setAlphaEnabled(boolean alphaEnabled) {
            this.alphaEnabled = alphaEnabled;
            return this;
        }

        public ColorPickerHelper build() {
            return new ColorPickerHelper(this);
        }
    }
}
