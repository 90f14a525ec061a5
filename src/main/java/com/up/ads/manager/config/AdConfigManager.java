/*
 * Holds the ad placement configs and the global ad switches. They are filled first from the
 * bundled ads_config.json and then from the online config. Both sources go through apply, which
 * parses the JSON, passes the settings block to SettingsManager and copies its flags into the
 * volatile fields. It then rebuilds the placement map and hands the aff_names list either to the
 * registered AffNameCallback or to affNames. An online config that arrives before a callback is
 * set is parked in pendingConfig with hasNewConfig raised, and takes effect only when
 * refreshConfig is called.
 */
package com.up.ads.manager.config;

import android.content.Context;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.BuildConfig;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdType;
import com.up.ads.manager.settings.SettingsManager;
import com.up.ads.preload.AdPreloader;
import com.up.ads.remote.RemoteRequest;
import com.up.ads.remote.callback.HttpCallback;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.tool.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 广告配置：本地默认配置（assets/ads_config.json）与在线配置（版本变化时才重新下载）
 */
public class AdConfigManager {

    /** 加载来源：0 本地，1 在线 */
    public static final int LOAD_FROM_LOCAL = 0;
    /**
     * Passed through apply as loadFrom, where it sets useLocalDefault and is forwarded to the
     * AffNameCallback.
     */
    public static final int LOAD_FROM_ONLINE = 1;

    /**
     * Preference key for the last online config version. loadOnlineConfig compares the fresh
     * version against it and writes it only after a successful download.
     */
    private static final String KEY_ONLINE_VER = "key_online_config_ver";
    private static AdConfigManager instance = new AdConfigManager();

    /** 只有本地默认配置时，退出广告用其 local_default 广告位 */
    public static volatile boolean useLocalDefault = true;

    /**
     * Each flag here is overwritten only when an applied config has a settings object. A config
     * without one leaves the previous values, so these initial values hold until a settings block
     * arrives.
     */
    public volatile boolean dexLoadEnabled = true;
    /**
     * Raised when an online config is parked because no AffNameCallback is registered yet;
     * refreshConfig lowers it.
     */
    public volatile boolean hasNewConfig;
    /**
     * In this class it is only ever cleared, by refreshConfig, together with hasNewConfig.
     */
    public volatile boolean hasPendingPreload;
    public volatile boolean preloadEnabled = true;
    public volatile boolean bootPreloadEnabled;
    public volatile boolean staggeredLoadEnabled;
    public volatile boolean biddingEnabled;
    public volatile boolean interstitialAuctionOpen;
    public volatile boolean interstitialLowerOpen;
    public volatile boolean rewardedAuctionOpen;
    public volatile boolean rewardedLowerOpen;

    /**
     * ConcurrentHashMap lets callers read the placements while apply, holding the instance lock,
     * rebuilds them.
     */
    private final Map<String, AdConfig> configs = new ConcurrentHashMap<String, AdConfig>();
    /**
     * Replaced as a whole rather than edited in place. Readers see either the previous list or the
     * next one.
     */
    private volatile List<String> affNames = new ArrayList<String>();
    /**
     * Online config text waiting for refreshConfig; it is null when nothing is parked.
     */
    private volatile String pendingConfig;
    /**
     * Once set, apply reports aff_names to it instead of storing them, and applyOnline applies
     * configs at once instead of parking them.
     */
    private AffNameCallback affNameCallback;

    public interface AffNameCallback {
        void onAffNameReady(List<String> affNames, int loadFrom);
    }

    public static AdConfigManager getInstance() {
        return instance;
    }

    /**
     * This is a live view of the map's values, so it reflects later applies.
     */
    public java.util.Collection<AdConfig> getConfigs() {
        return configs.values();
    }

    /** 联盟 sdk 按配置中的联盟名加载 */
    public boolean canLoadDex() {
        // Both build flags must be true. The dex_load setting held in dexLoadEnabled is not
        // consulted here.
        return BuildConfig.DEXLOADER && BuildConfig.MONITOR_CONFIG_AFFNAME;
    }

    public void setAffNameCallback(AffNameCallback callback) {
        this.affNameCallback = callback;
    }

    public void setAffNames(List<String> names) {
        // A null list is replaced by an empty one. Since affNames starts non-null and every path
        // ends here, getAffNames never returns null.
        affNames = names == null ? new ArrayList<String>() : names;
    }

    /** 配置的联盟名 */
    public List<String> getAffNames() {
        return affNames;
    }

    /** key：广告类型_广告位名 */
    public AdConfig getConfig(String key) {
        // Returns null for a key the last applied config did not list.
        return configs.get(key);
    }

    public void loadLocalConfig() {
        Context context = UPAdsSdk.getContext();
        // try-with-resources closes the asset stream whether or not reading and applying succeed.
        try (InputStream in = context.getAssets().open("ads_config.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token. An empty asset makes next() throw, and that error, like a missing
            // asset, is only reported through TrackingHelper.
            apply(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), LOAD_FROM_LOCAL);
        } catch (Exception e) {
            TrackingHelper.build().error("AdConfigManager loadLocalConfig: " + e.getMessage());
        }
    }

    /** 先查在线配置的版本：版本未变时用保存的在线配置，否则重新下载 */
    public void loadOnlineConfig() {
        final Context context = UPAdsSdk.getContext();
        // The version check runs first. If it fails, the failure is only logged, no download is
        // attempted, and the current configs stay.
        RemoteRequest.checkOnlineConfig(new HttpCallback<String>() {
            @Override
            public void onSuccess(final String ver) {
                String saved = StringUtils.readStringFromFile(context, "online_config");
                // The saved copy is reused only when the server returned a non-empty version equal
                // to the stored one and a saved file exists. For example, stored 7 and returned 7
                // reuses the file, while 8 or an empty version goes on to download.
                if (!TextUtils.isEmpty(ver) && ver.equals(SpHelper.getString(context, KEY_ONLINE_VER)) && saved != null) {
                    AdLog.debug("online config version unchanged: " + ver);
                    try {
                        // The saved text decodes to a JSON wrapper whose data field holds the
                        // config. Any decode or parse error falls through to a fresh download
                        // instead of returning.
                        applyOnline(new JSONObject(decode(saved)).optString("data"));
                        return;
                    } catch (Exception e) {
                        AdLog.warn("saved online config unreadable: " + e);
                    }
                }
                RemoteRequest.getOnlineConfig(new HttpCallback<String>() {
                    @Override
                    public void onSuccess(String config) {
                        // The version is stored only after the download succeeds. After a failed
                        // download the stored version still differs, so the next check downloads
                        // again.
                        SpHelper.putString(context, KEY_ONLINE_VER, ver);
                        applyOnline(config);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        AdLog.warn("online config not loaded: " + e);
                    }
                });
            }

            @Override
            public void onFailed(Exception e) {
                AdLog.warn("online config version not checked: " + e);
            }
        });
    }

    private static String decode(String saved) {
        return UpDecode.decodeTextForString(saved, null);
    }

    /**
     * Without an AffNameCallback the text is parked. A second arrival before refreshConfig
     * overwrites the first.
     */
    private void applyOnline(String config) {
        if (affNameCallback == null) {
            pendingConfig = config;
            hasNewConfig = true;
        } else {
            apply(config, LOAD_FROM_ONLINE);
        }
    }

    /** 应用下载后还未生效的在线配置 */
    public void refreshConfig() {
        // The parked text is read into a local so the null check and apply use the same value.
        // Both flags are cleared even when nothing was parked.
        String config = pendingConfig;
        hasNewConfig = false;
        hasPendingPreload = false;
        if (config != null) {
            // Cleared before applying so that a later refreshConfig does not apply the same text
            // twice.
            pendingConfig = null;
            apply(config, LOAD_FROM_ONLINE);
        }
    }

    /** 手动开始加载广告 */
    public void loadAvidly() {
        AdPreloader.preload();
    }

    /**
     * synchronized so that a local load and an online apply arriving together run one after the
     * other; the later call's map and flags win.
     */
    private synchronized void apply(String text, int loadFrom) {
        try {
            JSONObject json = new JSONObject(text);
            JSONObject settings = json.optJSONObject("settings");
            // SettingsManager receives the settings even when they are null. optString yields an
            // empty version when ver is absent.
            SettingsManager.getInstance().update(json.optString("ver"), settings);
            if (settings != null) {
                dexLoadEnabled = settings.optBoolean("dex_load", true);
                preloadEnabled = settings.optBoolean("preload", true);
                bootPreloadEnabled = settings.optBoolean("boot_preload", false);
                staggeredLoadEnabled = settings.optBoolean("staggered_load", false);
                biddingEnabled = settings.optBoolean("bidding", false);
                interstitialAuctionOpen = settings.optBoolean("interstitial_auction", false);
                interstitialLowerOpen = settings.optBoolean("interstitial_lower", false);
                rewardedAuctionOpen = settings.optBoolean("rewarded_auction", false);
                rewardedLowerOpen = settings.optBoolean("rewarded_lower", false);
                // Persists abtest_disable through SpHelper. UPAdsSdkTest shows that setting this
                // key to true makes getAbtConfig return null.
                SpHelper.putBoolean(UPAdsSdk.getContext(), UPAdsSdk.KEY_ADS_ABTEST_DISENALBE,
                        settings.optBoolean("abtest_disable", false));
            }
            // Placements are built into a fresh map first. A bad entry throws out of the loop
            // before configs is touched, so the live map keeps its previous content while the
            // flags above are already updated.
            Map<String, AdConfig> loaded = new ConcurrentHashMap<String, AdConfig>();
            JSONArray placements = json.optJSONArray("placements");
            for (int i = 0; placements != null && i < placements.length(); i++) {
                JSONObject placement = placements.getJSONObject(i);
                // Locale.US keeps upper-casing independent of the device language; under Turkish
                // rules i becomes a dotted capital and interstitial would not match the enum name.
                // An unknown or missing type throws and abandons the rest of the apply.
                AdType type = AdType.valueOf(placement.getString("type").toUpperCase(Locale.US));
                // A placement with a scene field becomes a SceneAdConfig. When two placements
                // share a key, the later one replaces the earlier.
                AdConfig config = placement.has("scene") ? new SceneAdConfig(type, placement) : new AdConfig(type, placement);
                loaded.put(config.getKey(), config);
            }
            configs.clear();
            configs.putAll(loaded);
            // Only a local load sets useLocalDefault; any online apply clears it.
            useLocalDefault = loadFrom == LOAD_FROM_LOCAL;

            List<String> names = new ArrayList<String>();
            JSONArray affs = json.optJSONArray("aff_names");
            for (int i = 0; affs != null && i < affs.length(); i++) {
                names.add(affs.getString(i));
            }
            // The names go either to the callback or to affNames, never both. While a callback is
            // registered, getAffNames keeps its old list.
            if (affNameCallback != null) {
                affNameCallback.onAffNameReady(names, loadFrom);
            } else {
                setAffNames(names);
            }
        } catch (Exception e) {
            // Parse failures and a missing or unknown placement type are only reported here, and
            // values set earlier in this call stay set.
            TrackingHelper.build().error("AdConfigManager apply: " + e.getMessage());
        }
    }
}
