/*
 * Builds a rectangle drawable filled with the given color, with a 3 dp corner radius and a thin
 * black outline.
 */
package net.mivira.android.sticker.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

public class DrawableUtils {
    public static GradientDrawable createBorderedDrawable(Context context, int fillColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(3 * context.getResources().getDisplayMetrics().density);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(fillColor);
        // The stroke is 1 raw pixel and not scaled by density: at density 3 the corner radius
        // becomes 9 px while the stroke stays 1 px.
        gradientDrawable.setStroke(1, Color.BLACK);
        return gradientDrawable;
    }
}
