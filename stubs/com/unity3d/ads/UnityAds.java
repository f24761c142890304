// Stand-in for the Unity Ads SDK (not served by a registry; an ad service is not rebuilt): an ad is
// ready once initialised, and a shown ad starts and closes at once, with no network.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    private static IUnityAdsListener listener;

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
    }

    public static boolean isReady(String placementId) {
        return listener != null;
    }

    /**
     * Reports a start and a skipped finish at once; the real SDK first shows an ad.
     */
    public static void show(Activity activity, String placementId) {
        if (listener == null) {
            return;
        }
        listener.onUnityAdsStart(placementId);
        listener.onUnityAdsFinish(placementId, FinishState.SKIPPED);
    }
}
