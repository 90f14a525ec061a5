/*
 * Registers the device with the stats server to obtain a userId, then downloads the event config.
 * Two flags gate the work: pending marks that a registration is wanted, and loaded marks that load
 * has run, so refresh calls made before load are only remembered. Each fetch is posted to the
 * controller's handler, does nothing when no registration is pending, and waits for a
 * network-monitor callback when offline. A failed or unparsable registration sets pending again
 * and registers once more on the next network change.
 */
package com.zaltavik.analysis.identity;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.AppInfo;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.device.prefs.PreferenceUtil;
import com.zaltavik.analysis.network.NetworkCallback;
import com.zaltavik.analysis.network.NetworkMonitor;
import com.zaltavik.analysis.request.RequestCallback;
import com.zaltavik.analysis.request.ServerRequest;
import com.zaltavik.analysis.sdk.api.SdkConfig;
import com.zaltavik.analysis.upload.UrlConfig;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取广告 id，向统计服务器注册用户（得到 userId），并下载事件开关配置。
 */
public class IdFetcher implements NetworkCallback {

    /**
     * Set by load and never cleared; before it is set, requests are only recorded in pending.
     */
    private boolean loaded;
    /**
     * True while a registration is still needed; cleared just before the request is sent and set
     * again on failure.
     */
    private boolean pending;

    /** 需要重新获取（没有 userId、gaid 或 customerId 改变） */
    public void refresh() {
        pending = true;
        // Before load has run, the request is only remembered and load picks it up.
        if (loaded) {
            post();
        }
    }

    /** 初始化完成，可以开始工作 */
    public void load() {
        loaded = true;
        AppInfo appInfo = AnalysisController.getInstance().getAppInfo();
        // createTime is restored from preferences on each start, before any registration can
        // overwrite it.
        appInfo.createTime = PreferenceUtil.getString("create_time");
        // Registers when a refresh came in earlier or no userId is known yet; otherwise the stored
        // userId is kept.
        if (pending || TextUtils.isEmpty(appInfo.userId)) {
            pending = true;
            post();
        }
    }

    private void post() {
        // Posting puts every fetch on the controller's handler thread, whichever thread called
        // refresh, load or the network callback.
        AnalysisController.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    private void fetch() {
        final AnalysisController controller = AnalysisController.getInstance();
        final Context context = controller.getContext();
        // Repeated posts collapse: the first run clears pending and later runs return here.
        if (!pending) {
            return;
        }
        if (!controller.isNetworkConnected()) {
            // Offline: pending stays true and onNetworkChanged posts a new fetch once connected.
            NetworkMonitor.getInstance().addCallback(this);
            return;
        }
        pending = false;
        final AppInfo appInfo = controller.getAppInfo();
        // With privacy access disabled the advertising id is not looked up at all.
        if (!appInfo.disableAccessPrivacy) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // A limited-tracking or empty id stores an empty gaid; a null info leaves the
                // stored gaid unchanged.
                if (info != null && !info.isLimitAdTrackingEnabled() && !TextUtils.isEmpty(info.getId())) {
                    PreferenceUtil.putString("gaid", info.getId());
                } else if (info != null) {
                    PreferenceUtil.putString("gaid", "");
                }
            } catch (Throwable e) {
                if (SdkConfig.logEnabled) Logger.log("gaid not available: " + e);
            }
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put("pid", appInfo.productId);
        params.put("cid", appInfo.channelId);
        params.put("vc", String.valueOf(appInfo.versionCode));
        params.put("dk", DeviceInfo.getDeviceKey(context));
        // Even a stored gaid is sent as empty while privacy access is disabled.
        params.put("gaid", appInfo.disableAccessPrivacy ? "" : DeviceInfo.getGaid(context));
        params.put("customerId", appInfo.customerId == null ? "" : appInfo.customerId);
        new ServerRequest(UrlConfig.getRegisterUrl(), params, true, new RequestCallback() {
            @Override
            public void onComplete(String result, int httpCode) {
                try {
                    // A null result from a network error or a reply without userId throws here and
                    // takes the retry path below.
                    JSONObject json = new JSONObject(result);
                    String userId = json.getString("userId");
                    PreferenceUtil.putString("create_time", json.optString("createTime"));
                    PreferenceUtil.putString("openId", json.optString("openId"));
                    appInfo.createTime = json.optString("createTime");
                    // The config download starts before the new userId is handed to the
                    // controller.
                    fetchConfig();
                    controller.setUserId(userId);
                } catch (Exception e) {
                    if (SdkConfig.logEnabled) Logger.log("userRegister failed: " + httpCode + " " + result);
                    // Retries only on the next network change, not on a timer.
                    pending = true;
                    NetworkMonitor.getInstance().addCallback(IdFetcher.this);
                }
            }
        }).execute();
    }

    private void fetchConfig() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", AnalysisController.getInstance().getAppInfo().productId);
        new ServerRequest(UrlConfig.getConfigUrl(), params, false, new RequestCallback() {
            @Override
            public void onComplete(String result, int httpCode) {
                // Only a 200 reply is applied; a failed config download is not retried here.
                if (httpCode == 200) {
                    AnalysisController.getInstance().setConfig(result);
                }
            }
        }).execute();
    }

    @Override
    public void onNetworkChanged(boolean isConnected, boolean isWifi) {
        if (isConnected && pending) {
            // Unregisters first so one reconnect leads to one fetch.
            NetworkMonitor.getInstance().removeCallback(this);
            post();
        }
    }
}
