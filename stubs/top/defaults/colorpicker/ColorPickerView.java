// Stand-in for the colour picker library's view (not served by a registry): a hue band, left to
// right, darkening downwards when brightness is enabled; a touch picks the colour under it and
// tells the observers.
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends View {

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint paint = new Paint();
    private int color = Color.WHITE;
    private boolean brightnessEnabled = true, alphaEnabled = true, onlyUpdateOnTouchEventUp;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitialColor(int color) {
        this.color = color;
    }

    public void setEnabledBrightness(boolean enabled) {
        brightnessEnabled = enabled;
        invalidate();
    }

    public void setEnabledAlpha(boolean enabled) {
        // Decides only whether a pick keeps the current alpha or is opaque; the library shows an
        // alpha slider.
        alphaEnabled = enabled;
    }

    public void setOnlyUpdateOnTouchEventUp(boolean only) {
        onlyUpdateOnTouchEventUp = only;
    }

    /** Subscribes an observer to the picked colours. */
    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        if (brightnessEnabled) {
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return false;
        }
        if (onlyUpdateOnTouchEventUp && action != MotionEvent.ACTION_UP) {
            return true;
        }
        float x = Math.max(0, Math.min(1, event.getX() / Math.max(1, getWidth())));
        float y = Math.max(0, Math.min(1, event.getY() / Math.max(1, getHeight())));
        // Saturation is always 1, so no pale or grey colour can be picked; in the library's wheel,
        // distance from the centre sets saturation.
        float[] hsv = {x * 359f, 1f, brightnessEnabled ? 1f - y : 1f};
        color = Color.HSVToColor(alphaEnabled ? Color.alpha(color) : 0xFF, hsv);
        for (ColorObserver observer : observers) {
            observer.onColor(color, true, true);
        }
        return true;
    }
}
