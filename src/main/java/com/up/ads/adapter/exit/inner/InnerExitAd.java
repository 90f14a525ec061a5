/*
 * Shows the app's own exit ads. loadAd finds the exit config and collects JSON ad objects from the
 * extraInfo of every affiliate whose name equals this ad's name, up to maxAds(). It stores them as
 * the current list and posts the outcome to the listener on the main looper. showAd sets this
 * instance as InnerExitActivity.current and starts that screen with the bidder id and the given
 * params as extras. The name must be set before loadAd, since a null or different name matches no
 * affiliate and the load fails with ERROR_NO_ADS.
 */
package com.up.ads.adapter.exit.inner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AffiliateInfo;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.config.AdConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自有退出广告：广告内容来自配置中退出广告位（exit_ads）同名联盟的 ads 列表，展示在 InnerExitActivity
 */
public abstract class InnerExitAd {

    /** 没有可展示的自有广告 */
    public static final int ERROR_NO_ADS = 1;

    protected final Context context;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * calls loadAd.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private ExitInnerListener listener;
    private String name;
    private String bidderId;
    private boolean autoClose;
    /**
     * Starts empty, so isAdReady is false before the first load; loadAd replaces the whole list
     * rather than changing it.
     */
    private List<JSONObject> ads = new ArrayList<JSONObject>();

    protected InnerExitAd(Context context) {
        // Only the application context is kept, which is why showAd adds FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    /** 展示方式：single 或 list */
    public abstract String getDisplayType();

    /** 最多展示几个广告 */
    protected abstract int maxAds();

    public void setListener(ExitInnerListener listener) {
        this.listener = listener;
    }

    public ExitInnerListener getListener() {
        return listener;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBidderId(String bidderId) {
        this.bidderId = bidderId;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public List<JSONObject> getAds() {
        return ads;
    }

    public void loadAd() {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // The key is AdType.EXIT, an underscore, then local_default while
        // AdConfigManager.useLocalDefault is set, otherwise exit_ads.
        String key = AdType.EXIT + "_" + (AdConfigManager.useLocalDefault ? "local_default" : "exit_ads");
        AdConfig config = AdConfigManager.getInstance().getConfig(key);
        if (config != null) {
            for (AffiliateInfo aff : config.getAffInfoList()) {
                // Several affiliates may match; their lists are joined and the cap counts the
                // total. For example, with maxAds 2 and a first list of 3, two are taken and a
                // second list adds none.
                if (aff.name.equals(name) && aff.extraInfo != null) {
                    try {
                        JSONArray list = new JSONArray(aff.extraInfo);
                        for (int i = 0; i < list.length() && found.size() < maxAds(); i++) {
                            found.add(list.getJSONObject(i));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Assigned before posting; the Runnable reads the field when it runs, so a newer loadAd in
        // between changes what it reports.
        ads = found;
        main.post(new Runnable() {
            @Override
            public void run() {
                // With no listener the outcome is dropped, though isAdReady still reflects the new
                // list.
                if (listener == null) return;
                if (ads.isEmpty()) {
                    listener.onAdLoadFailed(ERROR_NO_ADS);
                } else {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isAdReady() {
        return !ads.isEmpty();
    }

    /** 打开退出广告界面；params 随界面带上，供打点 */
    public void showAd(Map<String, String> params) {
        // The static field hands this instance to the screen, because the object itself is not put
        // in the intent.
        InnerExitActivity.current = this;
        Intent intent = new Intent(context, InnerExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bidder_id", bidderId);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Params are added after bidder_id, so a param with that key replaces it.
                intent.putExtra(param.getKey(), param.getValue());
            }
        }
        context.startActivity(intent);
    }
}
