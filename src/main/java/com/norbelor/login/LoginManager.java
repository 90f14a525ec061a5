/*
 * Reports third-party logins by queuing each call onto the analysis controller's handler, building
 * a parameter map of account and device data, and posting it through a retrying request object.
 * Senders are kept in a map keyed by login type, so a later call for the same type first tries the
 * stored sender and builds a fresh one only when that attempt starts nothing. A sender with an
 * empty staToken waits for a user id callback, re-sends when the network reconnects, and retries
 * while under five attempts and connected. When it finishes, a "GIB" event records whether it
 * succeeded.
 */
package com.norbelor.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.network.NetworkCallback;
import com.zaltavik.analysis.network.NetworkMonitor;
import com.zaltavik.analysis.request.BaseRequest;
import com.zaltavik.analysis.request.RequestCallback;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.SdkConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LoginManager {

    private static final String GUEST_TYPE = "guest";
    private static final String TWITTER_TYPE = "twitter";
    private static final String PORTAL_TYPE = "portal";
    private static LoginManager instance;

    private Map<String, LoginSender> senders;

    /**
     * Lazily creates the shared instance on first call, taking the class lock for the creation
     * check.
     */
    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    private static final String FACEBOOK_TYPE = "facebook";

    /**
     * Each login method does its work on the controller's handler thread and drops the call
     * silently when no handler exists yet; guest login sends an empty token.
     */
    public void guestLogin(final String gameAccountId){
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendLogin(GUEST_TYPE, "", gameAccountId);
                }
            });
        }
    }

    public void facebookLogin(final String gameAccountId, String openId, final String openToken) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendLogin(FACEBOOK_TYPE, openToken, gameAccountId);
                }
            });
        }
    }

    /**
     * The Twitter JSON string is sent as the third-party token.
     */
    public void twitterLogin(final String gameAccountId, final String twitterJson) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendLogin(TWITTER_TYPE, twitterJson, gameAccountId);
                }
            });
        }
    }

    /**
     * The portal user id is sent as the third-party token.
     */
    public void portalLogin(final String gameAccountId, final String portalUserId) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendLogin(PORTAL_TYPE, portalUserId, gameAccountId);
                }
            });
        }
    }
    /**
     * Runs on the handler thread and may block it for up to 600 ms while waiting for the gaid.
     */
    private void sendLogin(final String type, String openToken, String gameAccountId) {
        final Context context = AnalysisController.getInstance().getContext();
        if (context == null) {
            Logger.log("context is null, AnalysisSDK is not inited successfully,please init again.");
            return;
        }
        // Stays null until the first sender is built.
        if (senders != null) {
            LoginSender sender = senders.get(type);
            if (sender != null) {
                // A true result means the stored sender is waiting for a user id or has re-sent;
                // otherwise a new sender with fresh parameters replaces it.
                if (trySend(sender)) {
                    return;
                }
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("packageName", context.getPackageName());
        params.put("gameAccountId", gameAccountId);
        params.put("thirdPartyName", type);
        params.put("thirdPartyToken", openToken);
        params.put("platform", "android");
        // May be empty here, in which case trySend registers for the user id instead of sending.
        params.put("staToken", AnalysisController.getInstance().getAppInfo().userId);
        String gaid = DeviceInfo.getGaid(context);
        int retry = 0;
        // gaid 可能尚未获取到，最多再重试 3 次
        while (TextUtils.isEmpty(gaid)) {
            // Trace with no gaid: retry goes 0, 1, 2 through three 200 ms sleeps and re-reads,
            // then 3 >= 3 breaks, so the gaid may still be empty when stored.
            if (retry++ >= 3) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            gaid = DeviceInfo.getGaid(context);
        }
        params.put("gaid", gaid);
        params.put("androidId", DeviceInfo.getAndroidId(context));
        params.put("gameVersion", DeviceInfo.getVersionCode(context) + "");
        params.put("accountKitVersion","0.0");
        // Construction registers the sender for network changes and as its own request callback.
        LoginSender sender = new LoginSender(params, type);
        if (senders == null) {
            senders = new ConcurrentHashMap<>();
        }
        // Overwrites any earlier sender of the same type.
        senders.put(type, sender);
        trySend(sender);
    }
    // 返回 true 表示发送器已在等待 staToken 或已重新发送
    private boolean trySend(LoginSender sender) {
        boolean result = false;
        // A sender already running is left alone and gives false.
        if (sender != null && !sender.isRunning()) {
            // Without a staToken the request is deferred until onSuccess supplies one.
            if (!sender.hasStaToken()) {
                sender.registerUserIdListener();
                result = true;
            } else if (AnalysisController.getInstance().isNetworkConnected()) {
                if (sender.canRetry()) {
                    sender.execute();
                    result = true;
                } else {
                    // Retries are used up, so the sender is dropped and a failure is recorded.
                    senders.remove(sender.thirdPartyName);
                    recordEvent(sender.thirdPartyName, false);
                }
            }
        }
        return result;
    }

    /**
     * Logs "GIB" with the login type under "M" and "1" or "0" under "S".
     */
    private void recordEvent(String type, boolean success) {
        HashMap<String, String> eventMap = new HashMap<>(2);
        eventMap.put("M", type);
        eventMap.put("S", success ? "1" : "0");
        ALYAnalysisApi.logEvent("GIB", eventMap);
    }

    /**
     * One pending login request that also listens for the user id and for network changes so it
     * can send itself again.
     */
    private class LoginSender extends BaseRequest implements RequestCallback, NetworkCallback, GetUerIdListener {


        Map<String, String> requestParams;
        String thirdPartyName;

        LoginSender(Map map, String type) {
            requestParams = map;
            thirdPartyName = type;
            NetworkMonitor.getInstance().addCallback(this);
            setCallback(this);
        }

        /**
         * True only when staToken is present and non-empty.
         */
        boolean hasStaToken() {
            if (requestParams != null && requestParams.containsKey("staToken")) {
                return !TextUtils.isEmpty(requestParams.get("staToken"));
            }
            return false;
        }

        @Override
        public boolean isPost() {
            return true;
        }

        @Override
        public String getUrl() {
            return "https://accounts.service.example/v1.0/account/log";
        }

        @Override
        public Map getParams() {
            return requestParams;
        }

        @Override
        public String getBody() {
            return null;
        }

        /**
         * Allows another attempt while the base request's retry count is below five and the
         * network is up.
         */
        @Override
        public boolean canRetry() {
            return getRetryCount() < 5 &&
                    AnalysisController.getInstance().isNetworkConnected();
        }

        @Override
        public boolean isEncrypted() {
            return false;
        }

        /**
         * Stores the received user id as staToken and stops listening before trying to send again.
         */
        @Override
        public void onSuccess(String userId) {
            if (requestParams != null) {
                requestParams.put("staToken", userId);
                ALYAnalysisApi.unregistGetUserIdListener(this);
                if (SdkConfig.logEnabled) {
                    Logger.log("LoginAccount after userid ok, try do again!");
                }
                trySend(this);
            }
        }

        void registerUserIdListener() {
            ALYAnalysisApi.registGetUserIdListener(this);
        }

        @Override
        public void onNetworkChanged(boolean isConnected, boolean isWifi) {
            // Disconnect events are ignored; only a reconnect triggers another attempt.
            if (isConnected) {
                if (SdkConfig.verboseLogEnabled) {
                    Logger.log("LoginAccount after network ok, try do again!");
                }
                trySend(this);
            }
        }

        @Override
        public void onComplete(String result, int httpCode) {
            if (SdkConfig.logEnabled) {
                Logger.log("LoginAccount onHttpRequestCompleted: " + result);
            }
            // Removed before any retry, so a new login of this type builds a new sender even while
            // this one keeps retrying.
            senders.remove(thirdPartyName);
            // Empty, HTML or "null" responses are retried when possible; otherwise parsing below
            // fails and a failure is recorded.
            if (TextUtils.isEmpty(result) || result.startsWith("<html>") || result.startsWith("<!DOCTYPE") || "null".equals(result)) {
                if (canRetry()) {
                    execute();
                    return;
                }
            }

            boolean sendsuccess = false;
            try {
                JSONObject json = new JSONObject(result);
                int code = json.optInt("code");
                // Success needs both code 200 and message "success".
                if (code == 200) {
                    String message = json.optString("message");
                    if (message != null && message.equals("success")) {
                        sendsuccess = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On failure with retries left the request runs again; otherwise the network callback
            // is removed and the outcome recorded.
            if (!sendsuccess && canRetry()) {
                execute();
            } else {
                NetworkMonitor.getInstance().removeCallback(this);
                recordEvent(thirdPartyName, sendsuccess);
            }
        }
    }


}
