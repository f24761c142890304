/*
 * Provides subclasses with animator resource ids chosen by the display width in pixels, read once
 * in onCreate. Every getter uses the same four buckets: up to 720, up to 1080, up to 1440, or
 * wider.
 */
package net.mivira.android.sticker.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;

import net.mivira.android.sticker.R;

public abstract class AnimatedFragment extends Fragment {

    /**
     * Stays 720 until onCreate runs, so getters called earlier get the smallest bucket.
     */
    int screenWidth = 720;

    int getAnimFromLeft() {
        // Example: a width of 1080 fails the first test and gets the 1080 variant, while 1081
        // falls through to the 1440 one.
        if (screenWidth <= 720)
            return R.animator.afl700;
        else if (screenWidth <= 1080)
            return R.animator.afl1080;
        else if (screenWidth <= 1440)
            return R.animator.afl1440;
        else
            return R.animator.afl2000;
    }

    int getAnimFromRight() {
        if (screenWidth <= 720)
            return R.animator.afr700;
        else if (screenWidth <= 1080)
            return R.animator.afr1080;
        else if (screenWidth <= 1440)
            return R.animator.afr1440;
        else
            return R.animator.afr2000;
    }

    int getRotateLeft() {
        if (screenWidth <= 720)
            return R.animator.rl700;
        else if (screenWidth <= 1080)
            return R.animator.rl1080;
        else if (screenWidth <= 1440)
            return R.animator.rl1440;
        else
            return R.animator.rl2000;
    }

    int getRotateRight() {
        if (screenWidth <= 720)
            return R.animator.rr700;
        else if (screenWidth <= 1080)
            return R.animator.rr1080;
        else if (screenWidth <= 1440)
            return R.animator.rr1440;
        else
            return R.animator.rr2000;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = new DisplayMetrics();

        // Needs an attached activity; the width is that of the default display in its current
        // orientation.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
    }
}
