/*
 * Registers the device with the analytics server to get a userId, storing the advertising id and
 * open id, then downloads the event switch config. fetch marks the work as pending; once start has
 * run, it does the work on a new thread, and before that it only records the need. register is
 * synchronized and clears pending before sending, so several queued threads send one request
 * between them. It hands off to the network monitor when offline or when the reply cannot be
 * parsed, and onNetworkChanged retries on reconnect.
 */
package com.up.ads.analysis.id;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.up.ads.analysis.config.debug.DebugFlags;
import com.up.ads.analysis.controller.AnalysisConfig;
import com.up.ads.analysis.controller.AnalysisController;
import com.up.ads.analysis.util.store.KeyValueStore;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.network.NetworkCallback;
import com.zaltavik.analysis.network.NetworkMonitor;
import com.zaltavik.analysis.request.RequestCallback;
import com.zaltavik.analysis.request.ServerRequest;
import com.zaltavik.analysis.upload.UrlConfig;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取广告 id，以本 SDK 的 appKey 向统计服务器注册用户（得到 userId），并下载事件开关配置。
 */
public class IdFetcher implements NetworkCallback {

    private boolean started;
    private boolean pending;

    /** 需要（重新）获取 */
    public void fetch() {
        pending = true;
        if (started) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    register();
                }
            }, "up_id_fetcher").start();
        }
    }

    /** 控制器初始化完成，可以开始工作 */
    public void start() {
        started = true;
        // A fetch requested before start runs now.
        if (pending) {
            fetch();
        }
    }

    private synchronized void register() {
        final AnalysisController controller = AnalysisController.getInstance();
        Context context = controller.getContext();
        // Another thread has already sent the request for this pending state.
        if (!pending) {
            return;
        }
        if (!controller.isNetworkConnected()) {
            // pending stays true, so onNetworkChanged can start a fetch on reconnect.
            NetworkMonitor.getInstance().addCallback(this);
            return;
        }
        pending = false;
        AnalysisConfig config = controller.getConfig();
        if (!config.privacyDisabled) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // With ad tracking limited, the stored id is blanked; a lookup failure leaves the
                // previously stored value.
                if (info != null && !info.isLimitAdTrackingEnabled()) {
                    KeyValueStore.putString("gaid", info.getId());
                } else if (info != null) {
                    KeyValueStore.putString("gaid", "");
                }
            } catch (Throwable e) {
                if (DebugFlags.debugEnabled) Logger.log("gaid not available: " + e);
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", config.appKey);
        params.put("vc", String.valueOf(config.versionCode));
        params.put("dk", deviceKey(context));
        String gaid = KeyValueStore.getString("gaid");
        // With privacy disabled, no advertising id is sent, not even one stored earlier.
        params.put("gaid", config.privacyDisabled || gaid == null ? "" : gaid);
        params.put("customerId", config.customerId == null ? "" : config.customerId);
        new ServerRequest(UrlConfig.getRegisterUrl(), params, true, new RequestCallback() {
            @Override
            public void onComplete(String result, int httpCode) {
                try {
                    // openId is stored and the config request starts before setUserId. A reply
                    // without userId then throws after both have happened, and registration is
                    // re-armed.
                    JSONObject json = new JSONObject(result);
                    KeyValueStore.putString("openId", json.optString("openId"));
                    fetchConfig();
                    controller.setUserId(json.getString("userId"));
                } catch (Exception e) {
                    if (DebugFlags.debugEnabled) Logger.log("userRegister failed: " + httpCode + " " + result);
                    // Re-arms the work, which runs only on the monitor's next connect event.
                    pending = true;
                    NetworkMonitor.getInstance().addCallback(IdFetcher.this);
                }
            }
        }).execute();
    }

    /** 设备标识：Android id，没有时生成一个并保存 */
    private static String deviceKey(Context context) {
        // Falls back to a stored random key when the Android id is empty, so the device sends the
        // same key across runs.
        String key = DeviceInfo.getAndroidId(context);
        if (TextUtils.isEmpty(key)) {
            key = KeyValueStore.getString("device_key");
            if (TextUtils.isEmpty(key)) {
                key = DeviceInfo.generateRandomId();
                KeyValueStore.putString("device_key", key);
            }
        }
        return key;
    }

    private void fetchConfig() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", AnalysisController.getInstance().getConfig().appKey);
        new ServerRequest(UrlConfig.getConfigUrl(), params, false, new RequestCallback() {
            @Override
            public void onComplete(String result, int httpCode) {
                // Only a body with HTTP 200 is saved; any other reply keeps the current config.
                if (httpCode == 200) {
                    AnalysisController.getInstance().saveConfig(result);
                }
            }
        }).execute();
    }

    @Override
    public void onNetworkChanged(boolean isConnected, boolean isWifi) {
        if (isConnected && pending) {
            // Unregistered before fetch so one reconnect starts one fetch; a failed registration
            // adds the callback again.
            NetworkMonitor.getInstance().removeCallback(this);
            fetch();
        }
    }
}
