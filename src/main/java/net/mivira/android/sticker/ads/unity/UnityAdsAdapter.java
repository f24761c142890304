/*
 * Supplies empty start and error handlers for IUnityAdsListener, so concrete subclasses implement
 * only its remaining callbacks.
 */
package net.mivira.android.sticker.ads.unity;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public abstract class UnityAdsAdapter implements IUnityAdsListener {
    @Override
    public void onUnityAdsStart(String s) {

    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

    }

}
