/*
 * Holds one ad network entry from the ad configuration and derives a key that identifies it.
 * getAdKey picks which configured field to append to the platform name, based on the ad type and
 * the platform. equals compares entries by that key alone, so list lookups such as contains match
 * any two entries whose keys agree even when their other fields differ.
 */
package com.up.ads.adapter.common;

import android.text.TextUtils;

public class AffiliateInfo {
    public String name;
    public String bidderId;
    public String instanceKey;
    public String placementId;
    public String appKey;
    public String appId;
    public boolean autoClose;

    public String platformName;
    public String subPlatform;
    public String mediationKey;
    public String iconUrl;
    public String deeplinkUrl;

    public String sourceUrl;
    public int priority;
    public boolean enabled;
    public long timeoutMillis;
    public String fillRate;
    public long expireTimeMillis;

    public String targetUrl;
    public String adId;
    public String quality;
    public String bannerSize;
    public String networkSuffix;
    public String placementSuffix;
    public String nameSuffix;
    public String sessionId;
    public int nendSuffix;
    public String playableSuffix;

    public String extraInfo;
    public int loadTimeout;
    public AdType type;
    public String extraOptions;
    public String chartboostLocation;

    public String admobNewId;

    /**
     * The type is fixed here and decides which branch getAdKey takes; the caller fills in every
     * other field directly.
     */
    public AffiliateInfo(AdType type){
        this.type = type;
    }

    /**
     * platformName must be set before this is called for interstitial and reward video types,
     * because equals is called on it; for other types a null name just gives a null key. A null
     * suffix field is concatenated as the text null, and an unset nendSuffix is 0, giving a
     * trailing _0.
     */
    public String getAdKey(){
        String adKey;
        // Banner, rectangle and exit entries are keyed by platform alone, so two such entries of
        // one type and platform compare equal.
        if(type == AdType.BANNER || type == AdType.RECTANGLE){
            adKey = platformName;

        }else if(type == AdType.EXIT){
            adKey = platformName;

        }else if(type == AdType.INTERSTITIAL){
            if(platformName.equals(AdPlatform.ADMOB.getPlatformName()) || platformName.equals(AdPlatform.FACEBOOK.getPlatformName())
                    || platformName.equals(AdPlatform.INNER.getPlatformName()) || platformName.equals(AdPlatform.VK.getPlatformName())){
                adKey = platformName+"_"+ placementSuffix;

            }else if(platformName.equals(AdPlatform.UNITY.getPlatformName()) || platformName.equals(AdPlatform.VUNGLE.getPlatformName())){
                adKey = platformName+"_"+ placementId ;

            }else if(platformName.equals(AdPlatform.AMAZON.getPlatformName())){
                adKey = platformName;
            }else if(platformName.equals(AdPlatform.CHARTBOOST.getPlatformName())){
                adKey = platformName +"_"+ chartboostLocation;

            }else if( platformName.equals(AdPlatform.MAIO.getPlatformName()) || platformName.equals(AdPlatform.APPLOVIN.getPlatformName()) || platformName.equals(AdPlatform.ADCOLONY.getPlatformName())){
                adKey = platformName+"_"+networkSuffix;

            }else if(platformName.equals(AdPlatform.NEND.getPlatformName())){
                adKey = platformName +"_"+ nendSuffix;
            }else if(platformName.equals(AdPlatform.PLAYABLEADS.getPlatformName()) || platformName.equals(AdPlatform.PLAYABLEADS_INNER.getPlatformName())){
                adKey = platformName+"_"+playableSuffix;
            }else if(platformName.equals(AdPlatform.ADMOB_R.getPlatformName())){
                // This fixed key is the same one an ADMOB reward video entry gets, so the two
                // compare equal; FACEBOOK_R likewise shares the facebook_rd_ prefix with a
                // FACEBOOK reward video entry.
                adKey = "admob_reward_video";
            }else if(platformName.equals(AdPlatform.FACEBOOK_R.getPlatformName())){
                adKey = "facebook_rd_"+placementSuffix;
            }else if(platformName.equals(AdPlatform.IRONSOURCE.getPlatformName())){
                // Writes back into placementId as a side effect, so an empty id also becomes 0 in
                // the object. For example, an empty id gives the IRONSOURCE platform name followed
                // by _i_0.
                if(TextUtils.isEmpty(placementId)) placementId = "0";
                adKey = AdPlatform.IRONSOURCE.getPlatformName() + "_i_"+placementId;
            }else if(platformName.equals(AdPlatform.IRONSOURCE_R.getPlatformName())){
                if(TextUtils.isEmpty(placementId)) placementId = "0";
                // Uses the IRONSOURCE name, not IRONSOURCE_R, so this key equals that of an
                // IRONSOURCE reward video entry with the same placement id.
                adKey = AdPlatform.IRONSOURCE.getPlatformName() + "_r_"+placementId;
            }else{
                adKey = platformName;
            }
        }else if(type == AdType.REWARDVIDEO){
            if(platformName.equals(AdPlatform.PLAYABLEADS.getPlatformName()) || platformName.equals(AdPlatform.PLAYABLEADS_INNER.getPlatformName())){
                adKey = platformName;
            }else if(platformName.equals(AdPlatform.CHARTBOOST.getPlatformName())){
                adKey = platformName +"_"+ chartboostLocation;

            }else if(platformName.equals(AdPlatform.VUNGLE.getPlatformName()) || platformName.equals(AdPlatform.UNITY.getPlatformName())){
                adKey = platformName+"_"+ placementId ;
            }else if(platformName.equals(AdPlatform.IRONSOURCE.getPlatformName())){
                if(TextUtils.isEmpty(placementId)) placementId = "0";
                adKey = platformName + "_r_"+placementId;
            }else if(platformName.equals(AdPlatform.VK.getPlatformName())){
                adKey = platformName+"_"+ placementSuffix;
            }else if(platformName.equals(AdPlatform.NEND.getPlatformName())){
                adKey = platformName +"_"+ nendSuffix;

            }else if( platformName.equals(AdPlatform.MAIO.getPlatformName()) || platformName.equals(AdPlatform.APPLOVIN.getPlatformName()) || platformName.equals(AdPlatform.ADCOLONY.getPlatformName())){
                adKey = platformName+"_"+networkSuffix;
            }else if(platformName.equals(AdPlatform.ADMOB.getPlatformName())){
                adKey = "admob_reward_video";
            }else if(platformName.equals(AdPlatform.ADMOB_NEW.getPlatformName())){
                adKey = "admob_new_"+admobNewId;
            }else if(platformName.equals(AdPlatform.FACEBOOK.getPlatformName())){
                adKey = "facebook_rd_"+placementSuffix;
            }else{
                adKey = platformName;
            }
        }else{
            adKey = platformName;
        }

        return adKey;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof AffiliateInfo){
            AffiliateInfo objInfo = (AffiliateInfo) obj;
            // Only the keys are compared; type and every other field are ignored. A null obj fails
            // instanceof and returns false.
            return getAdKey().equals(objInfo.getAdKey());
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
