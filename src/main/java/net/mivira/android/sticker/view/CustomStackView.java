package net.mivira.android.sticker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.StackView;

/**
 * StackView that reports the item the stack comes to rest on after a swipe, through its own
 * listener interface.
 */
public class CustomStackView extends StackView {
    public interface OnItemSelectedListener {
        public void onItemSelected(CustomStackView parent, View view,
                                   int oldPos, int newPos);
    }

    private int lastDisplayedChild;
    private OnItemSelectedListener itemSelectedListener;
    private SettleRunnable settleRunnable;

    public void setCustomOnItemSelectedListener(final OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    public CustomStackView(final Context ctx) {
        super(ctx);
    }

    public CustomStackView(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
    }

    public CustomStackView(final Context ctx, final AttributeSet attrs,
                           final int defStyle) {
        super(ctx, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (getAdapter() != null) {
                    // Records the child shown when the finger lifts. The runnable compares against
                    // this value on later passes of the message queue until it stops changing.
                    lastDisplayedChild = getDisplayedChild();
                    settleRunnable = new SettleRunnable(this);
                    post(this.settleRunnable);
                }
        }
        return super.onTouchEvent(ev);
    }

    // Re-posts itself until the displayed child stops changing, then notifies the listener.
    private class SettleRunnable implements Runnable {
        CustomStackView stackView;
        // The child shown when the finger lifted, reported as the old position.
        final int startChild = lastDisplayedChild;

        public SettleRunnable(CustomStackView stackView) {
            this.stackView = stackView;
        }

        @Override
        public void run() {
            if (stackView.getAdapter() != null) {
                if (lastDisplayedChild == getDisplayedChild()) {
                    // Reached only when the child is unchanged between two passes. The view comes
                    // from a fresh getView call, not the one on screen. itemSelectedListener must
                    // be set by this point.
                    itemSelectedListener.onItemSelected(stackView,
                            stackView.getAdapter().getView(lastDisplayedChild, null, stackView),
                            startChild,
                            getDisplayedChild());
                } else {
                    lastDisplayedChild = stackView.getDisplayedChild();
                    stackView.post(this);
                }
            }
        }
    }
}
