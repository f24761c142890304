// Stand-in for the Unity Ads banner listener (not served by a registry): the callbacks this app uses.
package com.unity3d.services.banners;

public interface IUnityBannerListener {
    void onUnityBannerClick(String placementId);

    void onUnityBannerHide(String placementId);

    void onUnityBannerShow(String placementId);
}
