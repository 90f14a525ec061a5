// Stand-in for the AppLovin SDK's AppLovinAd, the ad its callbacks report on.
package com.applovin.sdk;

public interface AppLovinAd {
}
