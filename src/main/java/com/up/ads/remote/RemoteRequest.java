/*
 * Issues the SDK's remote HTTP calls off the caller's thread and reports every result only through
 * an HttpCallback. Most calls run on Helper's HTTP thread pool. Region lookups run on fresh
 * threads, and the AB config fetch before init runs on its own daemon thread. Config-server
 * requests build a query from TrackingHelper's shared CONFIG_MAP and EXTRA_CONFIG_MAP, pass it
 * through UpDecode.encodeTextForString and POST it to a host chosen by ServerUrls. Several calls
 * first wait briefly for a GAID, user token or SDK init to appear, so calling them early delays
 * them rather than failing them.
 */
package com.up.ads.remote;

import android.content.Context;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.BuildConfig;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.remote.callback.HttpCallback;
import com.up.ads.bean.RankConfig;
import com.up.ads.manager.settings.SettingsManager;
import com.up.ads.tool.DeviceInfoHelper;
import com.up.ads.tool.Helper;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.http.HttpRequestBuilder;
import com.up.ads.tool.http.HttpSender;
import com.up.ads.tool.http.UrlQuery;
import com.up.ads.tool.utils.StringUtils;
import com.up.channel.UpAnalysis;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 网络请求类
 */

public class RemoteRequest {
    /**
     * Holds the daemon thread that getAbtConfig starts before the SDK is initialized; while it is
     * non-null, no other pre-init thread is started. The runnable clears it when it gives up
     * waiting for init, when collecting parameters throws, and in the finally block after the
     * response is handled.
     */
    private static Thread configThread;

    /**
     * 保存Gdpr信息
     *
     * @param status 状态
     */
    public static void saveGdprConfig(final int status) {
        // Posts the user's GDPR consent status to the auth endpoint; the caller gets no result,
        // and failures go only to TrackingHelper.
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    // For the foreign flavor this polls every 100 ms for at most about 2000 ms
                    // until a GAID appears in CONFIG_MAP, so the request carries it if it arrives
                    // in time; after the timeout the request is sent anyway.
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long startTime = System.currentTimeMillis();
                        boolean isGetGaid = !TextUtils.isEmpty(TrackingHelper.CONFIG_MAP.get("__gaid"));
                        while (!isGetGaid && System.currentTimeMillis() - startTime < 2000) {
                            isGetGaid = !TextUtils.isEmpty(TrackingHelper.CONFIG_MAP.get("__gaid"));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // The status travels in the URL as __m_status next to package and SDK version,
                    // while both config maps go in the encoded body.
                    String strUrl = ServerUrls.getGdprAuthUrl()
                            + "/?__pkg=" + TrackingHelper.CONFIG_MAP.get("__pkg")
                            + "&__sdk_ver=" + TrackingHelper.CONFIG_MAP.get("__sdk_ver")
                            + "&__m_status=" + status;
                    String strData = new UrlQuery()
                            .addParams(TrackingHelper.CONFIG_MAP)
                            .addParams(TrackingHelper.EXTRA_CONFIG_MAP)
                            .toString();
                    AdLog.debug("HttpRequest saveGdprConfig url is " + strUrl + "\n request is " + strData);
                    String data = HttpSender.post(strUrl, UpDecode.encodeTextForString(strData, null), null);
                    AdLog.debug("HttpRequest saveGdprConfig body is " + data);
                } catch (Throwable e) {
                    // Every failure, network errors included, stops here and is only reported to
                    // tracking.
                    TrackingHelper.build().error("HttpRequest saveGdprConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 请求竞价回调
     *
     * @param context
     * @param requestId 请求内容
     * @param adType    广告类型
     * @param affName   aff_info
     * @param callback  结果回调
     */
    public static void callAuctionSdk(final Context context, final String requestId, final String adType, final String affName, final HttpCallback<String> callback) {
        // Sends requestId as the raw POST body to the auction callback endpoint and passes back
        // the response's "ret" string; every other outcome ends in onFailed(null), so callers
        // never get exception detail.
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = UpAnalysis.getUserId(context);
                    String pdtid = UpAnalysis.getProductId(context);
                    // If the user token is not ready, the thread sleeps once for 500 ms and reads
                    // it again; a still-empty token fails the call without sending anything.
                    if (TextUtils.isEmpty(token)) {
                        Thread.sleep(500);
                    }
                    // read the token again after waiting for it
                    token = UpAnalysis.getUserId(context);
                    if (!TextUtils.isEmpty(token)) {
                        // Query values are concatenated as given, with no encoding applied here,
                        // so adType and affName appear in the URL exactly as passed.
                        String strUrl = "https://auction.example/cb/?token="
                                + token
                                + "&sdk_ver=" + BuildConfig.VERSION_CODE + "&pdtid=" + pdtid
                                + "&adt=" + adType
                                + "&aff_info=" + affName;
                        String data = HttpSender.postWithType(strUrl, requestId, null, null);
                        AdLog.debug("HttpRequest callAuctionSdk url is " + strUrl + "\n request is " + requestId);
                        AdLog.debug("HttpRequest callAuctionSdk return is " + data);
                        if (!TextUtils.isEmpty(data)) {
                            // A body that is not JSON throws here and is turned into onFailed by
                            // the catch below.
                            JSONObject object = new JSONObject(data);
                            if (object.has("ret")) {
                                callback.onSuccess(object.getString("ret"));
                            } else {
                                callback.onFailed(null);
                            }
                        } else {
                            callback.onFailed(null);
                        }
                    } else {
                        callback.onFailed(null);
                    }
                } catch (Throwable e) {
                    // onSuccess runs inside the same try, so an exception thrown by the callback
                    // also lands here and triggers onFailed after onSuccess.
                    callback.onFailed(null);
                    TrackingHelper.build().error("HttpRequest callAuctionSdk: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 获取AB测试的广告配置
     *
     * @param callback 结果回调
     */
    public static void getAbtConfig(final Context context, final String gameAccountId, final boolean completeTask, final int isPaid, final String promotionChannelName,
                                    final String gender, final int age, final String[] tags, final HttpCallback<String> callback) {
        // Both dispatch paths below share this runnable; it tells that it is on the pre-init path
        // by comparing its thread name with the name set when the thread is created.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isDaemon = false;
                // On the daemon thread it polls UPAdsSdk.isInited every 50 ms for up to about 3000
                // ms; if the SDK is still not initialized, it clears configThread and fails
                // without a request.
                if (Thread.currentThread().getName().equals("ABConfig-Get\u2014Daemon")) {
                    isDaemon = true;
                    long startTime = System.currentTimeMillis();
                    boolean isInited = UPAdsSdk.isInited();
                    while (!isInited && System.currentTimeMillis() - startTime < 3000) {
                        isInited = UPAdsSdk.isInited();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!isInited) {
                        configThread = null;
                        callback.onFailed(null);
                        return;
                    }
                }
                // Device and account fields become a form map; if any helper throws, the request
                // fails, and on the daemon thread configThread is released.
                HashMap<String, String> map = new HashMap<String, String>();
                try {
                    map.put("packageName", context.getPackageName());
                    map.put("platform", "android");
                    map.put("deviceNumber", DeviceInfoHelper.getAndroidId(context));
                    map.put("deviceId", DeviceInfoHelper.getDeviceId(context));
                    map.put("gameAccountId", gameAccountId);
                    // Flags and numbers are sent as strings: completeTask true becomes "1", and
                    // isPaid 2 becomes "2".
                    map.put("completeTask", completeTask ? "1" : "0");
                    map.put("gameVersion", "" + DeviceInfoHelper.getVersionCode(context));
                    map.put("gameVersionName", DeviceInfoHelper.getVersionName(context));
                    map.put("carrier", DeviceInfoHelper.getBuildModel());
                    map.put("network", DeviceInfoHelper.getNetWorkType(context));
                    map.put("isPaid", "" + isPaid);
                    map.put("promotionChannelName", promotionChannelName);
                    map.put("gaid", DeviceInfoHelper.getGaid(context));
                    map.put("openid", UpAnalysis.getOpenId(context));
                    map.put("staToken", UpAnalysis.getUserId(context));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isDaemon) {
                        configThread = null;
                    }
                    callback.onFailed(null);
                    return;
                }
                try {
                    // userInfo is a JSON string nested in the form. An empty gender, an age of 0
                    // or less, and a null or empty tags array are left out, so with none given it
                    // is "{}". For example, gender "m", age 25 and tags {"a"} give gender "m", age
                    // "25" and tags ["a"].
                    JSONObject userInfo = new JSONObject();
                    if (!TextUtils.isEmpty(gender)) {
                        userInfo.put("gender", gender);
                    }
                    if (age > 0) {
                        userInfo.put("age", "" + age);
                    }
                    if (tags != null && tags.length > 0) {
                        JSONArray array = new JSONArray();
                        for (String tag : tags) {
                            array.put(tag);
                        }
                        userInfo.put("tags", array);
                    }
                    // If a JSONException is thrown before this put, userInfo is left out and the
                    // request goes on without it.
                    map.put("userInfo", userInfo.toString());
                } catch (JSONException e) {
                }
                String data = new UrlQuery().addParams(map).toString();
                // The form is posted as plain text without UpDecode encoding, and the body is
                // handed back unparsed.
                String body = HttpSender.post(ServerUrls.getAdConfigUrl(), data, null);
                try {
                    if (!TextUtils.isEmpty(body)) {
                        callback.onSuccess(body);
                    } else {
                        callback.onFailed(null);
                    }
                } catch (Throwable e) {
                    // A callback that throws from onSuccess ends up here. The caller then also
                    // gets onFailed, and up to the first 350 characters of the body plus its
                    // length go with the error report.
                    callback.onFailed(new Exception(e));
                    HashMap<String, String> params = new HashMap<String, String>();
                    if (!TextUtils.isEmpty(body)) {
                        int length = body.length();
                        params.put("__encode_conf", body.substring(0, Math.min(length, 350)));
                        params.put("__encode_len", "" + length);
                    }
                    TrackingHelper.build().addParams(params).error("HttpRequest getAbtConfig: " + e.getMessage());
                } finally {
                    // Only the daemon path owns configThread, so runs on the pool leave it
                    // untouched.
                    if (isDaemon) {
                        configThread = null;
                    }
                }
            }
        };
        // After init the request goes to the shared pool; before init it runs on one daemon thread
        // created under double-checked locking on the class. While that thread is pending, further
        // pre-init calls start nothing and their callbacks are never invoked.
        if (UPAdsSdk.isInited()) {
            Helper.runInHttpThreadPool(runnable);
        } else {
            if (configThread == null) {
                synchronized (RemoteRequest.class) {
                    if (configThread == null) {
                        configThread = new Thread(runnable);
                        // As a daemon, this thread does not keep the JVM from exiting.
                        configThread.setDaemon(true);
                        // This name must match the one compared in the runnable; if they differ,
                        // the thread skips the init wait and never clears configThread.
                        configThread.setName("ABConfig-Get—Daemon");
                        configThread.start();
                    }
                }
            }
        }
    }

    /**
     * 请求竞价
     *
     * @param context
     * @param adParamList 竞价请求参数列表
     * @param callback    结果回调
     */
    public static void callAuction(final Context context, final ArrayList<String> adParamList, final HttpCallback<String> callback) {

        // Joins adParamList into one form field "reqs" and posts it to the auction endpoint,
        // returning the raw body on success.
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = UpAnalysis.getUserId(context);
                    String pdtid = UpAnalysis.getProductId(context);

                    // Same single 500 ms token wait as callAuctionSdk; an empty token after it
                    // fails without a request.
                    if (TextUtils.isEmpty(token)) {
                        Thread.sleep(500);
                    }
                    // read the token again after waiting for it
                    token = UpAnalysis.getUserId(context);
                    if (!TextUtils.isEmpty(token)) {
                        String strUrl = "https://auction.example/auc?token=" + token + "&sdk_ver=" + BuildConfig.VERSION_CODE + "&pdtid=" + pdtid;
                        // Each parameter gets a leading comma, then the first comma becomes
                        // "reqs=". For example, ["a","b"] gives ",a,b" and then "reqs=a,b". An
                        // empty list has no comma to replace, so an empty body is posted.
                        StringBuffer buffer = new StringBuffer();
                        for (String adParam : adParamList) {
                            buffer.append(",").append(adParam);
                        }
                        String reqs = buffer.toString().replaceFirst(",", "reqs=");
                        String body = HttpSender.postWithType(strUrl, reqs, null, "application/x-www-form-urlencoded");
                        AdLog.debug("HttpRequest callAuction url is " + strUrl + "\n request is " + reqs);
                        if (!TextUtils.isEmpty(body)) {
                            callback.onSuccess(body);
                        } else {
                            callback.onFailed(null);
                        }
                    } else {
                        callback.onFailed(null);
                    }
                } catch (Throwable e) {
                    // All failures, including one thrown by the callback after onSuccess, become
                    // onFailed(null), with the message sent to tracking.
                    callback.onFailed(null);
                    TrackingHelper.build().error("HttpRequest callAuction: " + e.getMessage());
                }
            }
        });

    }

    /**
     * 检查在线配置
     */
    public static void checkOnlineConfig(final HttpCallback<String> callback) {
        // Asks the version endpoint for the current config version and returns its "ver" field;
        // the reply is parsed as plain JSON without decoding.
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same up-to-2000 ms GAID wait as saveGdprConfig.
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long startTime = System.currentTimeMillis();
                        boolean isGetGaid = !TextUtils.isEmpty(TrackingHelper.CONFIG_MAP.get("__gaid"));
                        while (!isGetGaid && System.currentTimeMillis() - startTime < 2000) {
                            isGetGaid = !TextUtils.isEmpty(TrackingHelper.CONFIG_MAP.get("__gaid"));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    String data = HttpSender.post(ServerUrls.getVersionUrl()
                            + "?__pkg=" + TrackingHelper.CONFIG_MAP.get("__pkg")
                            + "&__sdk_ver=" + TrackingHelper.CONFIG_MAP.get("__sdk_ver")
                            , UpDecode.encodeTextForString(new UrlQuery()
                                    .addParams(TrackingHelper.CONFIG_MAP)
                                    .addParams(TrackingHelper.EXTRA_CONFIG_MAP)
                                    .toString(), null), null);
                    if (TextUtils.isEmpty(data)) {
                        callback.onFailed(null);
                    } else {
                        JSONObject object = new JSONObject(data);
                        // optInt gives 0 when "status" is missing, so such a reply fails;
                        // optString gives "" for a missing "ver", and that empty string still goes
                        // to onSuccess.
                        int status = object.optInt("status");
                        if (status != 200) {
                            callback.onFailed(null);
                        } else {
                            String config = object.optString("ver");
                            AdLog.debug("HttpRequest check ver: " + config);
                            callback.onSuccess(config);
                        }
                    }
                } catch (Throwable e) {
                    // This path wraps the cause in the Exception passed to onFailed, unlike the
                    // auction calls.
                    callback.onFailed(new Exception(e));
                    TrackingHelper.build().error("HttpRequest checkOnlineConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Requests the given click URL in the background and ignores the response; errors are only
     * logged and sent to tracking.
     */
    public static void sendAdClickEvent(final String clickUrl) {
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    AdLog.debug("HttpRequest click_callback: " + clickUrl);
                    HttpRequestBuilder.create().url(clickUrl).build().execute();
                } catch (Throwable e) {
                    AdLog.error("HttpRequest sendAdClickEvent has error");
                    TrackingHelper.build().error("HttpRequest sendAdClickEvent: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 使用服务端竞价
     *
     * @param adType   配置广告类型
     * @param adList   广告列表
     * @param callback 结果回调
     */
    public static void newBiddingFromServer(final String adType, final String adList, final HttpCallback<String> callback) {
        // Sends the ad type and ad list, plus device identifiers and SettingsManager's location
        // and config version, to the bidding endpoint and returns the "data" field of the decoded
        // reply.
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    String strUrl = ServerUrls.getAdBiddingUrl() + "/?__pkg=" + TrackingHelper.CONFIG_MAP.get("__pkg") +
                            "&__sdk_ver=" + TrackingHelper.CONFIG_MAP.get("__sdk_ver");

                    SettingsManager sManager = SettingsManager.getInstance();
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The inner catch keeps whatever fields were added before an exception, so the
                    // request still goes out with a partial map.
                    try {
                        params.put("__os", TrackingHelper.EXTRA_CONFIG_MAP.get("__os"));
                        params.put("__android_id", TrackingHelper.EXTRA_CONFIG_MAP.get("__android_id"));
                        params.put("__gaid", TrackingHelper.CONFIG_MAP.get("__gaid"));
                        params.put("__sta_token", TrackingHelper.CONFIG_MAP.get("__sta_token"));
                        params.put("__location", sManager.getLocation());
                        params.put("__config_ver", sManager.getConfigVersion());
                        params.put("__ad_type", adType);
                        params.put("__ads", adList);
                    } catch (Exception e) {
                    }
                    String data = HttpSender.post(strUrl, UpDecode.encodeTextForString(new UrlQuery()
                            .addParams(params)
                            .toString(), null), null);
                    // Each failure here carries a descriptive Exception and is not sent to
                    // tracking. Success needs a non-empty reply that decodes, parses as JSON, has
                    // status 200 and has a non-empty "data".
                    if (TextUtils.isEmpty(data)) {
                        callback.onFailed(new Exception("response body is empty"));
                    } else {
                        // The reply goes through UpDecode.decodeTextForString before parsing; an
                        // empty decoded result counts like an empty response.
                        String body = UpDecode.decodeTextForString(data, null);
                        AdLog.debug("HttpRequest newBiddingFromServer body is " + body);
                        if (!TextUtils.isEmpty(body)) {
                            JSONObject object = new JSONObject(body);
                            int status = object.optInt("status");
                            if (status == 200) {
                                String content = object.optString("data");
                                if (!TextUtils.isEmpty(content)) {
                                    callback.onSuccess(content);
                                } else {
                                    callback.onFailed(new Exception("response data is empty"));
                                }
                            } else {
                                callback.onFailed(new Exception("response is not 200"));
                            }
                        } else {
                            callback.onFailed(new Exception("response body is empty"));
                        }
                    }
                } catch (Throwable e) {
                    // Only the message of the caught error is kept in the new Exception, not the
                    // error itself.
                    callback.onFailed(new Exception("HttpRequest newBiddingFromServer: " + e.getMessage()));
                }
            }
        });

    }

    /**
     * 获取在线配置
     *
     * @param callback 结果回调
     */
    public static void getOnlineConfig(final HttpCallback<String> callback) {
        // Fetches the full online config from the base URL and returns the "data" field of the
        // decoded reply.
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same up-to-2000 ms GAID wait as saveGdprConfig.
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long startTime = System.currentTimeMillis();
                        boolean isGetGaid = !TextUtils.isEmpty(TrackingHelper.CONFIG_MAP.get("__gaid"));
                        while (!isGetGaid && System.currentTimeMillis() - startTime < 2000) {
                            isGetGaid = !TextUtils.isEmpty(TrackingHelper.CONFIG_MAP.get("__gaid"));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    String data = HttpSender.post(ServerUrls.getBaseUrl()
                            + "/?__pkg=" + TrackingHelper.CONFIG_MAP.get("__pkg")
                            + "&__sdk_ver=" + TrackingHelper.CONFIG_MAP.get("__sdk_ver")
                            , UpDecode.encodeTextForString(new UrlQuery()
                                    .addParams(TrackingHelper.CONFIG_MAP)
                                    .addParams(TrackingHelper.EXTRA_CONFIG_MAP)
                                    .toString(), null), null);
                    if (TextUtils.isEmpty(data)) {
                        callback.onFailed(null);
                    } else {
                        String body = UpDecode.decodeTextForString(data, null);
                        if (!TextUtils.isEmpty(body)) {
                            JSONObject object = new JSONObject(body);
                            int status = object.optInt("status");
                            if (status != 200) {
                                callback.onFailed(null);
                            } else {
                                // On status 200 the raw reply, as received before decoding, is
                                // written to "online_config" using UPAdsSdk's context before the
                                // callback runs; if onSuccess throws, onFailed follows with the
                                // file already saved.
                                StringUtils.saveStringToFile(UPAdsSdk.getContext(), "online_config", data);
                                String config = object.optString("data");
                                callback.onSuccess(config);
                            }
                        } else {
                            callback.onFailed(null);
                        }
                    }
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                    TrackingHelper.build().error("HttpRequest getOnlineConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 获取在线排名图片
     *
     * @param callback 结果回调
     */
    public static void getRankConfig(final HttpCallback<RankConfig> callback) {
        // Requests the rank endpoint and builds a RankConfig only when the JSON has both "ver" and
        // "img"; anything else ends in onFailed(null).
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = HttpRequestBuilder.create().url("https://stats.example/ranks").build().execute();
                    if (TextUtils.isEmpty(body)) {
                        callback.onFailed(null);
                    } else {
                        JSONObject object = new JSONObject(body);
                        // has() checks only that a key is present, so a key holding an empty
                        // string still passes and yields an empty field.
                        if (object.has("ver") && object.has("img")) {
                            RankConfig rankConfig = new RankConfig();
                            rankConfig.version = object.optString("ver");
                            rankConfig.imageUrl = object.optString("img");
                            callback.onSuccess(rankConfig);
                        } else {
                            callback.onFailed(null);
                        }
                    }
                } catch (Throwable e) {
                    callback.onFailed(null);
                    TrackingHelper.build().error("HttpRequest getRankConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * ip获取是否中国大陆
     *
     * @param callback 结果回调
     */
    public static void checkRegionByIp(final HttpCallback<Boolean> callback) {
        // Wraps the caller's callback so the parallel lookups report at most once: the first
        // success wins, and failure is reported only after every host has failed.
        HttpCallback<Boolean> httpCallback = new HttpCallback<Boolean>() {
            // failedCount and isFinish are guarded by this wrapper's monitor, since complete and
            // onFailed are synchronized on it and lookup threads call them at once.
            int failedCount = 0;
            boolean isFinish = false;

            @Override
            public void onSuccess(Boolean data) {
                complete(data);
            }

            public synchronized void complete(Boolean data) {
                if (!isFinish) {
                    isFinish = true;
                    callback.onSuccess(data);
                }
            }

            @Override
            public synchronized void onFailed(Exception e) {
                failedCount++;
                // With the six hosts now listed, five failures do nothing and the sixth calls
                // onFailed(null), unless a success has already set isFinish.
                if (failedCount >= ServerUrls.countryCodeHosts.length && !isFinish) {
                    isFinish = true;
                    callback.onFailed(null);
                }
            }
        };
        // One plain thread per host, each with 2000 ms connect and read timeouts; these threads do
        // not use the HTTP pool.
        for (final String host : ServerUrls.countryCodeHosts) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String body = HttpRequestBuilder.create().url(host).connectTimeout(2000).readTimeout(2000).build().execute();
                        if (TextUtils.isEmpty(body)) {
                            httpCallback.onFailed(null);
                        } else {
                            // A reply starting with "cn" in any case yields false, and any other
                            // non-empty reply yields true; for example, "CN" gives false and "US"
                            // gives true.
                            if (body.toLowerCase().startsWith("cn")) {
                                httpCallback.onSuccess(false);
                            } else {
                                httpCallback.onSuccess(true);
                            }
                        }
                    } catch (Throwable e) {
                        httpCallback.onFailed(null);
                    }
                }
            }).start();
        }

    }

    /**
     * 请求Gdpr配置
     *
     * @param callback 结果回调
     */
    public static void getGdprConfig(final HttpCallback<String> callback) {
        // Posts the config maps to the GDPR user endpoint and returns the "data" field; the reply
        // is parsed as plain JSON without decoding.
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same up-to-2000 ms GAID wait as saveGdprConfig.
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        long startTime = System.currentTimeMillis();
                        boolean isGetGaid = !TextUtils.isEmpty(TrackingHelper.CONFIG_MAP.get("__gaid"));
                        while (!isGetGaid && System.currentTimeMillis() - startTime < 2000) {
                            isGetGaid = !TextUtils.isEmpty(TrackingHelper.CONFIG_MAP.get("__gaid"));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    String strUrl = ServerUrls.getGdprUserUrl()
                            + "/?__pkg=" + TrackingHelper.CONFIG_MAP.get("__pkg")
                            + "&__sdk_ver=" + TrackingHelper.CONFIG_MAP.get("__sdk_ver");
                    String strData = new UrlQuery()
                            .addParams(TrackingHelper.CONFIG_MAP)
                            .addParams(TrackingHelper.EXTRA_CONFIG_MAP)
                            .toString();
                    AdLog.debug("HttpRequest getGdprConfig url is " + strUrl + "\n request is " + strData);
                    String data = HttpSender.post(strUrl, UpDecode.encodeTextForString(strData, null), null);
                    AdLog.debug("HttpRequest getGdprConfig body is " + data);
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject object = new JSONObject(data);
                        // A missing "status" reads as 0, so it fails like any non-200 status.
                        if (object.optInt("status") != 200) {
                            callback.onFailed(null);
                        } else {
                            String config = object.optString("data");
                            callback.onSuccess(config);
                        }
                    } else {
                        callback.onFailed(new Exception("response body is empty"));
                    }
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                    TrackingHelper.build().error("HttpRequest getGdprConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 检查Gdpr地区
     *
     * @param callback 结果回调
     */
    public static void checkGdprIp(final HttpCallback<String> callback) {
        // Requests the EU check endpoint and returns "data" on status 200; an empty body fails
        // with a message, and caught errors are passed on but not reported to tracking.
        Helper.runInHttpThreadPool(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = HttpSender.get(ServerUrls.getIsEuUrl(), null);
                    AdLog.debug("HttpRequest checkGdprIp body is " + data);
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject object = new JSONObject(data);
                        if (object.optInt("status") != 200) {
                            callback.onFailed(null);
                        } else {
                            String config = object.optString("data");
                            callback.onSuccess(config);
                        }
                    } else {
                        callback.onFailed(new Exception("response body is empty"));
                    }
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                }
            }
        });
    }
}
