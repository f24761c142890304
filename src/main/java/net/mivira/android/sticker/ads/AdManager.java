/*
 * Wraps Unity Ads for one BaseActivity: the constructor initialises the SDK with this object as
 * listener, showAd plays the video placement when the SDK reports it ready, and every finish
 * callback is passed back to the activity.
 */
package net.mivira.android.sticker.ads;

import com.unity3d.ads.UnityAds;

import net.mivira.android.sticker.activity.BaseActivity;
import net.mivira.android.sticker.ads.unity.UnityAdsAdapter;

/**
 * Interstitial ads of one activity through Unity Ads; the activity's onAdClosed runs when a shown
 * ad closes.
 */
public class AdManager extends UnityAdsAdapter {

    private static final String GAME_ID = "sticker";
    private static final String PLACEMENT = "video";

    private final BaseActivity activity;
    /**
     * Once disable sets this, nothing clears it for the life of this manager.
     */
    private boolean disabled = false;

    public AdManager(BaseActivity activity) {
        this.activity = activity;
        UnityAds.initialize(activity, GAME_ID, this);
    }

    /**
     * Returns whether an ad was shown; none is while disabled or not ready.
     */
    public boolean showAd() {
        if (disabled || !UnityAds.isReady(PLACEMENT)) {
            return false;
        }
        UnityAds.show(activity, PLACEMENT);
        return true;
    }

    public void disable() {
        disabled = true;
    }

    @Override
    public void onUnityAdsReady(String placementId) {
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // Runs for every finish state, whether the ad completed, was skipped or failed.
        activity.onAdClosed();
    }
}
