package com.norbelor.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zaltavik.analysis.a.b_2;
import com.zaltavik.analysis.a.c;
import com.zaltavik.analysis.network.b;
import com.zaltavik.analysis.device.e;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;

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

    public void guestLogin(final String gameAccountId){
        Handler handler = com.zaltavik.analysis.d.a.R().getHandler();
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
        Handler handler = com.zaltavik.analysis.d.a.R().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendLogin(FACEBOOK_TYPE, openToken, gameAccountId);
                }
            });
        }
    }

    public void twitterLogin(final String gameAccountId, final String twitterJson) {
        Handler handler = com.zaltavik.analysis.d.a.R().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendLogin(TWITTER_TYPE, twitterJson, gameAccountId);
                }
            });
        }
    }

    public void portalLogin(final String gameAccountId, final String portalUserId) {
        Handler handler = com.zaltavik.analysis.d.a.R().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendLogin(PORTAL_TYPE, portalUserId, gameAccountId);
                }
            });
        }
    }
    private void sendLogin(final String type, String openToken, String gameAccountId) {
        final Context context = com.zaltavik.analysis.d.a.R().getContext();
        if (context == null) {
            throw new IllegalArgumentException("context is null, AnalysisSDK is not inited successfully,please init again.");
        }
        if (senders != null) {
            LoginSender sender = senders.get(type);
            if (sender != null) {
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
        params.put("staToken", com.zaltavik.analysis.d.a.R().S().aU);
        String gaid = e.u(context);
        int retry = 0;
        // gaid 可能尚未获取到，最多再重试 3 次
        while (TextUtils.isEmpty(gaid)) {
            if (retry++ >= 3) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            gaid = e.u(context);
        }
        params.put("gaid", gaid);
        params.put("androidId", e.r(context));
        params.put("gameVersion", e.o(context) + "");
        params.put("accountKitVersion","0.0");
        LoginSender sender = new LoginSender(params, type);
        if (senders == null) {
            senders = new ConcurrentHashMap<>();
        }
        senders.put(type, sender);
        trySend(sender);
    }
    // 返回 true 表示发送器已在等待 staToken 或已重新发送
    private boolean trySend(LoginSender sender) {
        boolean result = false;
        if (sender != null && !sender.isRunning()) {
            if (!sender.hasStaToken()) {
                sender.registerUserIdListener();
                result = true;
            } else if (com.zaltavik.analysis.d.a.R().n()) {
                if (sender.f()) {
                    sender.l();
                    result = true;
                } else {
                    senders.remove(sender.thirdPartyName);
                    recordEvent(sender.thirdPartyName, false);
                }
            }
        }
        return result;
    }

    private void recordEvent(String type, boolean success) {
        HashMap<String, String> eventMap = new HashMap<>(2);
        eventMap.put("M", type);
        eventMap.put("S", success ? "1" : "0");
        ALYAnalysisApi.logEvent("GIB", eventMap);
    }

    private class LoginSender extends b_2 implements c, com.zaltavik.analysis.f.a.a, GetUerIdListener {


        Map<String, String> requestParams;
        String thirdPartyName;

        LoginSender(Map map, String type) {
            requestParams = map;
            thirdPartyName = type;
            b.Y().a(this);
            a(this);
        }

        boolean hasStaToken() {
            if (requestParams != null && requestParams.containsKey("staToken")) {
                return !TextUtils.isEmpty(requestParams.get("staToken"));
            }
            return false;
        }

        @Override
        public boolean e() {
            return true;
        }

        @Override
        public String getUrl() {
            return "https://accounts.service.example/v1.0/account/log";
        }

        @Override
        public Map c() {
            return requestParams;
        }

        @Override
        public String d() {
            return null;
        }

        @Override
        public boolean f() {
            return h() < 5 &&
                    com.zaltavik.analysis.d.a.R().n();
        }

        @Override
        public boolean j() {
            return false;
        }

        @Override
        public void onSuccess(String userId) {
            if (requestParams != null) {
                requestParams.put("staToken", userId);
                ALYAnalysisApi.unregistGetUserIdListener(this);
                if (com.zaltavik.analysis.sdk.api.b.bE) {
                    com.zaltavik.analysis.g.c.l("LoginAccount after userid ok, try do again!");
                }
                trySend(this);
            }
        }

        void registerUserIdListener() {
            ALYAnalysisApi.registGetUserIdListener(this);
        }

        @Override
        public void a(boolean connted, boolean iswifi) {
            if (connted) {
                if (com.zaltavik.analysis.sdk.api.b.bF) {
                    com.zaltavik.analysis.g.c.l("LoginAccount after network ok, try do again!");
                }
                trySend(this);
            }
        }

        @Override
        public void a(String s, int statuCode) {
            if (com.zaltavik.analysis.sdk.api.b.bE) {
                com.zaltavik.analysis.g.c.l("LoginAccount onHttpRequestCompleted: " + s);
            }
            senders.remove(thirdPartyName);
            if (TextUtils.isEmpty(s) || s.startsWith("<html>") || s.startsWith("<!DOCTYPE") || "null".equals(s)) {
                if (f()) {
                    l();
                    return;
                }
            }

            boolean sendsuccess = false;
            try {
                JSONObject jb = new JSONObject(s);
                int httpcode = jb.optInt("code");
                if (httpcode == 200) {
                    String message = jb.optString("message");
                    if (message != null && message.equals("success")) {
                        sendsuccess = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!sendsuccess && f()) {
                l();
            } else {
                b.Y().b(this);
                recordEvent(thirdPartyName, sendsuccess);
            }
        }
    }


}
