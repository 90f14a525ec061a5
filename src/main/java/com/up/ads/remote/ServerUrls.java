/*
 * Supplies the endpoint addresses that RemoteRequest uses: a fixed list of country-code lookup
 * hosts that checkRegionByIp queries all at once, and getters that choose between two host sets by
 * ChannelConfig.isForeign. The flag is read on each call, so a request uses whichever set is
 * active when its URL is built.
 */
package com.up.ads.remote;

import com.up.channel.ChannelConfig;

/**
 * @describe 服务器地址
 */

public class ServerUrls {
    /**
     * 获取国家代码的接口
     */
    public static final String[] countryCodeHosts = new String[]{"http://203.0.113.1/get_country_code", "http://203.0.113.2/get_country_code"
            , "http://203.0.113.3/get_country_code", "http://203.0.113.4/get_country_code",
            "http://203.0.113.5/get_country_code", "http://203.0.113.6/get_country_code"};

    /**
     * 广告接口主地址
     */
    public static String getBaseUrl() {
        // This returns a bare host, and getOnlineConfig appends "/?__pkg=..." to it.
        return ChannelConfig.isForeign ? "https://config.example" : "https://config-cn.example";
    }

    /**
     * 检查广告接口版本地址
     */
    public static String getVersionUrl() {
        return ChannelConfig.isForeign ? "https://config.example/ver.php" : "https://config-cn.example/ver.php";
    }

    /**
     * AB广告配置地址
     */
    public static String getAdConfigUrl() {
        return ChannelConfig.isForeign ? "https://config.example/adConfig.php" : "https://config-cn.example/adConfig.php";
    }

    /**
     * RemoteRequest appends "/?__pkg=..." to the GDPR and bidding addresses but uses the adConfig
     * and is_eu addresses as they are.
     */
    public static String getGdprUserUrl() {
        return ChannelConfig.isForeign ? "https://config.example/gdpr_user" : "https://config-cn.example/gdpr_user";
    }

    public static String getGdprAuthUrl() {
        return ChannelConfig.isForeign ? "https://config.example/gdpr_auth" : "https://config-cn.example/gdpr_auth";
    }

    public static String getIsEuUrl() {
        return ChannelConfig.isForeign ? "https://config.example/is_eu" : "https://config-cn.example/is_eu";
    }

    public static String getAdBiddingUrl() {
        return ChannelConfig.isForeign ? "https://config.example/adBidding.php" : "https://config-cn.example/adBidding.php";
    }
}
