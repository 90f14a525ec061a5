// Stand-in for the Facebook Audience Network SDK's Ad, what its callbacks report on.
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
