/*
 * Maps each supported ad network to the lowercase name its config uses; factories such as
 * RewardVideoAdapter compare against these names.
 */
package com.up.ads.adapter.common;

/**
 * 广告联盟：配置中的平台名
 */
public enum AdPlatform {
    ADCOLONY("adcolony"),
    ADMOB("admob"),
    ADMOB_NEW("admob_new"),
    ADMOB_R("admob_r"),
    AMAZON("amazon"),
    APPLOVIN("applovin"),
    CHARTBOOST("chartboost"),
    EXIT_INNER_LIST("exit_inner_list"),
    EXIT_INNER_SINGLE("exit_inner_single"),
    FACEBOOK("facebook"),
    FACEBOOK_R("facebook_r"),
    INNER("inner"),
    IRONSOURCE("ironsource"),
    IRONSOURCE_R("ironsource_r"),
    MAIO("maio"),
    NEND("nend"),
    PLAYABLEADS("playableads"),
    PLAYABLEADS_INNER("playableads_inner"),
    UNITY("unity"),
    VK("vk"),
    VUNGLE("vungle");

    /**
     * Compared with equals against config strings, so a name in different case matches no
     * constant.
     */
    private final String platformName;

    AdPlatform(String platformName) {
        this.platformName = platformName;
    }

    public String getPlatformName() {
        return platformName;
    }
}
