/*
 * Maps a platform name to a new banner adapter instance, returning one only when the name matches
 * a platform whose AdFlags switch is on, and null otherwise.
 */
package com.up.ads.adapter.factory;

import android.content.Context;

import com.up.ads.adapter.banner.AdmobBannerAdapter;
import com.up.ads.adapter.banner.AmazonBannerAdapter;
import com.up.ads.adapter.banner.ApplovinBannerAdapter;
import com.up.ads.adapter.banner.BannerAdapter;
import com.up.ads.adapter.banner.FacebookBannerAdapter;
import com.up.ads.adapter.banner.VkBannerAdapter;
import com.up.ads.adapter.common.AdPlatform;
import com.up.ads.loader.AdFlags;

public class AdapterFactory {
    /**
     * Checks run in the order ADMOB, FACEBOOK, VK, APPLOVIN, AMAZON, and the first match wins.
     * platName must be non-null because equals is called on it. Each call returns a fresh adapter
     * with no affInfo or listener set and a BANNER type. The caller must call setAffInfo before
     * loadAd, or the load only logs an error.
     */
    public static BannerAdapter createAdapter(Context context, String platName) {
        if (platName.equals(AdPlatform.ADMOB.getPlatformName()) && AdFlags.isAdmobEnabled()) {
            return new AdmobBannerAdapter();
        }
        if (platName.equals(AdPlatform.FACEBOOK.getPlatformName()) && AdFlags.isFacebookEnabled()) {
            return new FacebookBannerAdapter();
        }
        if (platName.equals(AdPlatform.VK.getPlatformName()) && AdFlags.isVkEnabled()) {
            return new VkBannerAdapter();
        }
        if (platName.equals(AdPlatform.APPLOVIN.getPlatformName()) && AdFlags.isApplovinEnabled()) {
            return new ApplovinBannerAdapter();
        }
        if (platName.equals(AdPlatform.AMAZON.getPlatformName()) && AdFlags.isAmazonEnabled()) {
            return new AmazonBannerAdapter();
        }
        return null;
    }
}
