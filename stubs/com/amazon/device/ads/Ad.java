// Stand-in for the Amazon Mobile Ads SDK's ad (not served by a registry).
package com.amazon.device.ads;

public interface Ad {
}
