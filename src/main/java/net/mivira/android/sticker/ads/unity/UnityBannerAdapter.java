/*
 * Gives IUnityBannerListener empty click, hide and show handlers, so concrete subclasses implement
 * only its remaining callbacks.
 */
package net.mivira.android.sticker.ads.unity;

import com.unity3d.services.banners.IUnityBannerListener;

public abstract class UnityBannerAdapter implements IUnityBannerListener {
    @Override
    public void onUnityBannerClick(String s) {

    }

    @Override
    public void onUnityBannerHide(String s) {

    }

    @Override
    public void onUnityBannerShow(String s) {

    }
}
