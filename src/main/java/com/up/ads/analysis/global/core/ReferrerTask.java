/*
 * Sends the install report to the log endpoint with type 2 once a userId exists. On an HTTP 200 it
 * marks the report sent in the key-value store, so later starts do nothing. The same params map is
 * shared with the ServerRequest superclass, and start fills it just before execute.
 */
package com.up.ads.analysis.global.core;

import android.text.TextUtils;

import com.up.ads.analysis.controller.AnalysisController;
import com.up.ads.analysis.util.store.KeyValueStore;
import com.zaltavik.analysis.request.RequestCallback;
import com.zaltavik.analysis.request.ServerRequest;
import com.zaltavik.analysis.upload.UrlConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 安装上报：有 userId 之后把安装信息发给统计服务器（log 接口，type=2），成功一次即止
 */
public class ReferrerTask extends ServerRequest implements RequestCallback {

    private final Map<String, String> params;

    public ReferrerTask() {
        this(new HashMap<String, String>());
    }

    private ReferrerTask(Map<String, String> params) {
        super(UrlConfig.getLogUrl(), params, true, null);
        this.params = params;
        setCallback(this);
    }

    /** 安装还没有上报成功 */
    public boolean canGetReferrer() {
        return !"1".equals(KeyValueStore.getString("is_send_install"));
    }

    public void start(String referrer, String userId) {
        // Nothing is sent when there is no userId, the report was already sent, or a request is
        // still running; restart can try again later.
        if (TextUtils.isEmpty(userId) || !canGetReferrer() || isRunning()) {
            return;
        }
        params.put("type", "2");
        params.put("userId", userId);
        params.put("pid", AnalysisController.getInstance().getConfig().appKey);
        params.put("referrer", referrer == null ? "" : referrer);
        String gaid = KeyValueStore.getString("gaid");
        params.put("advertising_id", gaid == null ? "" : gaid);
        execute();
    }

    public void restart() {
        start(KeyValueStore.getString("receive_reffer"), AnalysisController.getInstance().getConfig().userId);
    }

    @Override
    public void onComplete(String result, int httpCode) {
        if (httpCode == 200) {
            KeyValueStore.putString("is_send_install", "1");
            // After success the stored referrer becomes "0"; restart would read that value, but
            // the sent flag already stops any resend.
            KeyValueStore.putString("receive_reffer", "0");
        }
    }

    @Override
    public boolean canRetry() {
        // A retry is allowed while fewer than three have been made.
        return getRetryCount() < 3;
    }
}
