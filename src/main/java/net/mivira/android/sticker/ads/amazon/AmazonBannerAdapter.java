/*
 * Gives AdListener default handlers for dismiss, collapse and expand that only write an
 * error-level log entry, leaving the remaining callbacks to subclasses.
 */
package net.mivira.android.sticker.ads.amazon;

import android.util.Log;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdListener;

public abstract class AmazonBannerAdapter implements AdListener {

    @Override
    public void onAdDismissed(Ad ad) {
        Log.e("AmBannerListener", "onAdDismissed");
    }

    @Override
    public void onAdCollapsed(Ad ad) {
        Log.e("AmBannerListener", "onAdCollapsed");
    }

    @Override
    public void onAdExpanded(Ad ad) {
        Log.e("AmBannerListener", "onAdExpanded");
    }
}
