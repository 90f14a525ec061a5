/*
 * Picks an adapter factory by ad type; each subclass then builds a platform adapter from a context
 * and a platform name.
 */
package com.up.ads.adapter.common;

import android.content.Context;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.exit.ExitAdapterFactory;
import com.up.ads.adapter.interstitial.InterstitialAdapter;
import com.up.ads.adapter.rewardvideo.RewardVideoAdapter;

public abstract class AdAdapterFactory{

    public abstract AdAdapter createAdapter(Context ctx, String platformName);

    public static AdAdapterFactory createFactory(AdType adType){
        // Interstitial, exit and reward video each get a new factory on every call; any other
        // type, such as banner, yields null.
        return adType == AdType.INTERSTITIAL ? new InterstitialAdapter() :
                adType == AdType.EXIT ? new ExitAdapterFactory(): adType == AdType.REWARDVIDEO ? new RewardVideoAdapter() : null;
    }

}
