package net.mivira.android.sticker.ads.amazon;

import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.q;

/**
 * Abstract, so subclasses implement the rest of the interface; these three callbacks only log at
 * error level.
 */
public abstract class AmazonBannerAdapter implements q {

    @Override
    public void d(Ad ad) {
        Log.e("AmBannerListener", "onAdDismissed");
    }

    @Override
    public void b(Ad ad) {
        Log.e("AmBannerListener", "onAdCollapsed");
    }

    @Override
    public void c(Ad ad) {
        Log.e("AmBannerListener", "onAdExpanded");
    }
}
