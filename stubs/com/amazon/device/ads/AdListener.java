// Stand-in for the Amazon Mobile Ads SDK's ad listener (not served by a registry): the dismissed,
// collapsed and expanded callbacks.
package com.amazon.device.ads;

public interface AdListener {
    void onAdDismissed(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdExpanded(Ad ad);
}
