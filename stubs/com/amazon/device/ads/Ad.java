// Stand-in for the Amazon Mobile Ads SDK's Ad, what its callbacks report on.
package com.amazon.device.ads;

public interface Ad {
    void setListener(AdListener listener);

    boolean loadAd();

    void destroy();
}
