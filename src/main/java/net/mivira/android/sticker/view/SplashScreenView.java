/*
 * Shows a full-view splash that stays up for one second, then plays the slide_left animation on
 * itself. When the animation ends it hides itself with GONE and calls the end listener if one is
 * set. Each constructor inflates view_splash_screen into this layout and loads the animation, so
 * show can be called once construction is done.
 */
package net.mivira.android.sticker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import net.mivira.android.sticker.R;

public class SplashScreenView extends LinearLayout {
    public SplashScreenView(Context context) {
        super(context);
        init(context);
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private Context context;
    private SplashScreenView splashView;
    private Animation slideAnimation;

    public void setListener(OnSplashEndListener listener) {
        this.endListener = listener;
    }

    private OnSplashEndListener endListener;

    public SplashScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The view becomes visible at once, and the animation starts 1000 ms later. clearAnimation
     * first means a repeated show restarts the slide instead of stacking on a running one.
     */
    public void show(){
        setVisibility(View.VISIBLE);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                splashView.clearAnimation();
                splashView.startAnimation(slideAnimation);
            }
        }, 1000);
    }

    /**
     * splashView is this view itself. The animation listener is attached once here, so every run
     * of slideAnimation ends the same way.
     */
    private void init(Context ctx){
        inflate(ctx, R.layout.view_splash_screen, this);
        this.context = ctx;
        this.splashView = this;
        slideAnimation = AnimationUtils.loadAnimation(ctx, R.anim.slide_left);
        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splashView.setVisibility(View.GONE);
                // The listener is read when the animation ends, not when show is called, so
                // setListener may be called after show and still be notified.
                if (endListener !=null)endListener.onSplashEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public interface OnSplashEndListener{
        void onSplashEnd();
    }
}
