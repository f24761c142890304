// Stand-in for the Amazon Mobile Ads SDK's ad listener, under the name this app's code uses
// (not served by a registry): dismissed, collapsed and expanded callbacks.
package com.amazon.device.ads;

public interface q {
    void d(Ad ad);

    void b(Ad ad);

    void c(Ad ad);
}
