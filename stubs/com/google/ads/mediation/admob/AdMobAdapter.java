// Stand-in for the Google Mobile Ads (AdMob) SDK's AdMobAdapter, the key its network extras are filed under.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
