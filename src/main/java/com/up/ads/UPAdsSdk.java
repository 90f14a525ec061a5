/*
 * Starts the ad SDK once, after it settles whether the device counts as foreign or domestic. The
 * zone comes from a stored preference if one exists. Otherwise it comes from an IP region request,
 * made at once when the network is up or, if not, when a connectivity broadcast reports it is
 * back; a failed request falls back to foreign. initSdk sets sInitTimestamp as a one-time guard,
 * then loads local and online config. It finishes either in an aff-name callback or on a worker
 * thread, depending on whether dex loading is allowed, and both paths request the A/B test config
 * and may preload. Static fields hold the application context and a weak reference to the current
 * activity, and the privacy consent status is kept through SpHelper.
 */
package com.up.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.debug.AdEventReporter;
import com.up.ads.debug.LogSwitch;
import com.up.ads.loader.AdFlags;
import com.up.ads.loader.AdInitHelper;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.preload.AdPreloader;
import com.up.ads.remote.AbTestManager;
import com.up.ads.remote.PrivacyInfoRequest;
import com.up.ads.remote.RemoteRequest;
import com.up.ads.remote.callback.HttpCallback;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.Helper;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.unity.BaseProxy;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/**
 * @brief SDK主类，负责初始化，管理主Activity等
 */

public class UPAdsSdk {

    /**
     * Combines version code and sub-version, e.g. 3006 and 8 give AdsSdk_3006.8.
     */
    private static String TAG = "AdsSdk_" + BuildConfig.VERSION_CODE + "." + BuildConfig.SUB_VERSION_CODE;

    /**
     * Set by both init overloads; getContext falls back to it when no live activity is held.
     */
    private static Context sContext;
    /**
     * Weak so the SDK does not keep a finished activity alive; init with an Activity or
     * setActivity replaces it.
     */
    private static WeakReference<Activity> mActivity;

    /**
     * Zero until initSdk runs; once positive it blocks a second initSdk and lets isInited,
     * onApplicationResume and onApplicationPause act.
     */
    protected static long sInitTimestamp;
    private static String sManifestPackageName;

    /**
     * Region choice for init: Foreign and Domestic are stored and applied at once, while Auto uses
     * the stored value or an IP lookup.
     */
    public enum UPAdsGlobalZone {
        UPAdsGlobalZoneForeign,
        UPAdsGlobalZoneDomestic,
        UPAdsGlobalZoneAuto,
    }

    /**
     * Preference key holding the resolved zone; if it is present the region is known and no IP
     * request is made.
     */
    private static final String KEY_ADS_GLOBAL_ZONE_FOREIGN = "KEY_ADS_GLOBAL_ZONE_FOREIGN".toLowerCase();

    /**
     * Preference key whose true value turns off both A/B test config requests and lookups.
     */
    public static final String KEY_ADS_ABTEST_DISENALBE     = "KEY_ADS_ABTEST_DISENALBE".toLowerCase();

    private static boolean sIsDebuggable = false;
    /**
     * Last zone passed to initSdk, true until then; it is assigned even by calls that the one-time
     * guard then rejects.
     */
    public static boolean sIsIpForeign = true;

    /**
     * Set only when init(Context, UPAdsGlobalZone) receives an Activity.
     */
    public static boolean sInitWithActivity = false;

    /**
     * Resolves the zone without a caller choice: a stored value starts the SDK at once, an
     * available network triggers the IP lookup, and otherwise a connectivity receiver waits to do
     * the lookup when the network returns.
     */
    public static void init(Context context) {
        // 保存日志TAG
        AdLog.setTag(TAG);
        // Stored before any branch so that getContext has a value when the receiver is registered
        // below.
        sContext = context.getApplicationContext();

        // 根据定位判断国内还是国外
        if (SpHelper.contains(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(context, SpHelper.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN));
        } else {
            // 判断网络环境
            if (Util.isNetworkAvailable(context)) {
                // 网络可用，直接请求
                checkIpLocation(context);
            } else {
                // 监听网络状态改变
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // May fire several times while the lookup is pending; checkIpLocation checks for a
                // stored zone first, and the receiver is unregistered once the lookup answers.
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                            // 当前网络正常，向服务器发送IP定位请求
                            if (Util.isNetworkAvailable(getContext())) {
                                checkIpLocation(context);
                            }
                        }
                    }
                };
                // Registered on the application context; unregistReceiver removes it through the
                // same context after the lookup.
                getContext().getApplicationContext().registerReceiver(mReceiver, filter);
            }
        }
    }

    /**
     * 通过网络请求IP定位，结果保存到Sp，并初始化Sdk
     */
    private static void checkIpLocation(final Context context) {
        // A zone stored by an earlier lookup or an explicit init takes precedence, so this returns
        // without a new request.
        if (SpHelper.contains(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(context, SpHelper.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN));
            return;
        }
        // Both outcomes store a zone and unregister the receiver before starting the SDK, so later
        // launches take the stored-value path in init.
        RemoteRequest.checkRegionByIp(new HttpCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isForeign) {
                SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, isForeign);
                unregistReceiver();
                initSdk(context, isForeign);
            }

            @Override
            public void onFailed(Exception e) {
                // 请求失败，使用默认国外接口
                SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
                // Failure is stored as foreign, so the lookup is not repeated on later init calls.
                unregistReceiver();
                initSdk(context, true);
            }
        });
    }

    /**
     * Caller-chosen zone: Foreign or Domestic overwrite the stored value and start the SDK
     * directly, while Auto runs the lookup path of init(Context).
     */
    public static void init(Context context, UPAdsGlobalZone globalZone) {
        // 保存日志TAG
        AdLog.setTag(TAG);
        // Only an Activity is kept for getContext; any other context just logs a warning.
        if (context instanceof Activity) {
            mActivity = new WeakReference<Activity>((Activity)context);
            sInitWithActivity = true;
        } else {
            Log.w(TAG, "Please init with activity ");
        }
        sContext = context.getApplicationContext();

        // Auto reuses init(Context), which sets the log tag and context again and may finish
        // asynchronously.
        if (globalZone == UPAdsGlobalZone.UPAdsGlobalZoneAuto) {
            init(context);
        }

        if (globalZone == UPAdsGlobalZone.UPAdsGlobalZoneForeign) {
            // Stored so that a later Auto init uses this zone instead of making an IP lookup.
            SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
            initSdk(context, true);
        }
        if (globalZone == UPAdsGlobalZone.UPAdsGlobalZoneDomestic) {
            SpHelper.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, false);
            initSdk(context, false);
        }
    }

    /**
     * IP定位结束以后，初始化Sdk各个模块
     *
     * @param isForeign 是否是海外广告
     */
    private static void initSdk(Context context, boolean isForeign) {

        // Assigned before the guard, so a repeated call still updates the zone flag even though
        // the rest is skipped.
        sIsIpForeign = isForeign;

        // One-time guard: the stored path, the lookup callbacks and an explicit zone can all reach
        // here, and only the first call proceeds.
        if (sInitTimestamp > 0) {
            AdLog.debug("UPAdsSdk已经进行过初始化");
            return;
        }
        AdLog.info("UPAdsSdk init is called");

        UpBaseSdk.init(context, isForeign);

        // Tracking config gets the version code and the version.sub pair, e.g. "3006" and
        // "3006.8".
        TrackingHelper.addToConfigMap("__sdk_ver", String.valueOf(BuildConfig.VERSION_CODE));
        TrackingHelper.addToConfigMap("__sub_ver", String.valueOf(BuildConfig.VERSION_CODE + "." +
                BuildConfig.SUB_VERSION_CODE));
        TrackingHelper.addToExtraConfigMap("__env", "1");

        // Set before config loading, so isInited turns true here and the user-time log below
        // measures from this point.
        sInitTimestamp = System.currentTimeMillis();

        // Decides where initialization ends: when dex loading is allowed the aff-name callback
        // finishes it, otherwise a worker thread does.
        final boolean canLoadDexByConfigAffName = AdConfigManager.getInstance().canLoadDex();
        AdLog.verbose("xxx ====> DEXLOADER : " + BuildConfig.DEXLOADER);
        AdLog.verbose("xxx ====> canLoadDexByConfigAffName   : " + canLoadDexByConfigAffName);

        if(canLoadDexByConfigAffName) {
            // Installed before the config loads that follow, so it is already in place when they
            // run.
            AdConfigManager.AffNameCallback callback = new AdConfigManager.AffNameCallback() {

                @Override
                public void onAffNameReady(List<String> affNames, int loadFrom) {

                    AdInitHelper.prepare(sContext);

                    // A null list skips the dependency insertions below but is still saved and
                    // set.
                    if(null != affNames) {

                        // 有vungle时，把前置的gson加载sdk加回来
                        if (!AdFlags.isGsonDisabled()) {
                            // If any name contains the tested substring and the support entry is
                            // absent, that entry is inserted at index 0 so it comes first; the
                            // contains check prevents a duplicate.
                            boolean hasVungle = false;
                            for (String affName : affNames) {
                                if (affName.contains("vungle")) {
                                    hasVungle = true;
                                    break;
                                }
                            }
                            if(hasVungle && !affNames.contains("support_gson27")) {
                                affNames.add(0, "support_gson27");
                            }
                        }

                        if (!AdFlags.isFacebookExoDisabled()) {
                            for (String affName : affNames) {
                                // The first name with the tested substring puts the player entry
                                // at the front once, and break leaves the loop right after the
                                // list changes, before iteration would continue over the modified
                                // list.
                                if (affName.contains("facebook") && !affNames.contains("facebook_exo_player")) {
                                    affNames.add(0, "facebook_exo_player");
                                    break;
                                }
                            }
                        }

                    }

                    // The adjusted list is both saved through AdInitHelper and set on the config
                    // manager.
                    AdInitHelper.saveAffNames(sContext, affNames);
                    AdConfigManager.getInstance().setAffNames(affNames);

                    // Only a list loaded online goes on to request A/B config and, with dex
                    // loading enabled, to preload; a list from any other source stops after being
                    // saved.
                    if(loadFrom == AdConfigManager.LOAD_FROM_ONLINE) {
                        // Passes an empty account id, no forced refresh, zone 0 and level order -1
                        // through the private overload, which skips the public overload's
                        // non-empty account check.
                        UPAdsSdk.initAbtConfigJson(sContext, "", false, 0, "", "", -1 ,null);
                        //DEX模式才有预加载
                        if(AdConfigManager.getInstance().dexLoadEnabled) AdPreloader.preload();
                    }
                }
            };

            AdConfigManager.getInstance().setAffNameCallback(callback);
        }

        // In dex mode nothing else runs here after these loads; the remaining work happens in the
        // callback registered above.
        AdConfigManager.getInstance().loadLocalConfig();
        AdConfigManager.getInstance().loadOnlineConfig();

        if(!canLoadDexByConfigAffName) {
            // Non-dex mode prepares and loads config off the calling thread. It refreshes when the
            // manager reports new config or a pending preload, then requests A/B config and may
            // preload.
            Helper.runInWorkThreadPool(new Runnable() {
                @Override
                public void run() {

                    AdInitHelper.prepare(sContext);
                    AdInitHelper.loadConfig(sContext);

                    if(AdConfigManager.getInstance().hasNewConfig || AdConfigManager.getInstance().hasPendingPreload) {
                        AdConfigManager.getInstance().refreshConfig();
                    }

                    UPAdsSdk.initAbtConfigJson(sContext, "", false, 0, "", "", -1 ,null);
                    if(AdConfigManager.getInstance().dexLoadEnabled) AdPreloader.preload();

                    // Milliseconds elapsed since sInitTimestamp was set.
                    AdLog.info("====> user time: " + (System.currentTimeMillis() - sInitTimestamp));
                }
            });
        }
    }

    /**
     * Prefers the live activity and falls back to the application context, which is null until an
     * init overload runs.
     */
    public static Context getContext() {
        if (mActivity != null && mActivity.get() != null) {
            return mActivity.get();
        } else {
            return sContext;
        }
    }

    /**
     * 请求初始化AB test
     */
    private static void initAbtConfigJson(Context context, String gameAccountId,
            boolean forceToRefresh, int levelZone, String additionInfoKey,
            String additionInfoValue, int initLevelOrder, String[] necessaryEvents) {

        // The stored disable flag wins over any request; when logging is on, the skip is also
        // recorded for the debug reporter.
        if(SpHelper.getBoolean(context, KEY_ADS_ABTEST_DISENALBE)) {
            AdLog.info("abtest 功能已经被云控关闭");
            if(LogSwitch.isEnabled())
                AdEventReporter.record("ABTest is disable now.");
        } else {
            // The account id both selects the AbTestManager and is passed on with the remaining
            // parameters unchanged.
            AbTestManager.forSource(gameAccountId).requestConfig(context, gameAccountId, forceToRefresh,
                    levelZone, additionInfoKey, additionInfoValue, initLevelOrder ,necessaryEvents);
        }
    }

    /**
     * Public entry for A/B config: it rejects calls made before init or with an empty account id,
     * logging a warning and recording the reason when logging is on.
     */
    public static void initAbtConfigJson(String gameAccountId, boolean forceToRefresh,
            int levelZone, String additionInfoKey, String additionInfoValue,
            int initLevelOrder, String[] necessaryEvents) {

        if(sContext == null) {
            AdLog.warn("adsdk 还未初始化, 请先进行初始化");
            if (LogSwitch.isEnabled()) AdEventReporter.record("AD SDK is not inited.");
            return;
        }
        if(TextUtils.isEmpty(gameAccountId)) {
            AdLog.warn("gameAccountId 请传入用户Id，不能为空");
            if (LogSwitch.isEnabled()) AdEventReporter.record("gameAccountId is null or empty.");
            return;
        }

        initAbtConfigJson(sContext, gameAccountId, forceToRefresh, levelZone, additionInfoKey,
                additionInfoValue, initLevelOrder, necessaryEvents);
    }

    /**
     * Null when getAbtConfig returns null, otherwise the JSON text.
     */
    public static String getAbtConfigString(String placementId) {
        JSONObject json = getAbtConfig(placementId);

        return json == null ? null : json.toString();
    }

    /**
     * Returns null before init, for an empty placement id, or when A/B testing is disabled.
     * Otherwise it fetches from the manager under the fixed source name shown and, when logging is
     * on, reports the result.
     */
    public static JSONObject getAbtConfig(String placementId) {
        JSONObject json = null;
        if(sContext == null) {
            AdLog.warn("adsdk 还未初始化, 请先进行初始化");

            if(LogSwitch.isEnabled()) AdEventReporter.log("AD SDK is not inited.", placementId);

        } else if(TextUtils.isEmpty(placementId)) {
            if(LogSwitch.isEnabled()) AdEventReporter.log("placementId is null or empty.", placementId);
            AdLog.warn("getAbtConfig 请传入正确的广告位，不能为空");
        } else {
            Context ctx = getContext().getApplicationContext();
            // The disable flag is checked before any fetch.
            if(SpHelper.getBoolean(ctx, KEY_ADS_ABTEST_DISENALBE)) {
                AdLog.info("abtest 功能已经被云控关闭");
                if(LogSwitch.isEnabled())
                    AdEventReporter.log("ABTest is disable now.", placementId);
            } else {
                json = AbTestManager.forSource("forcp").fetchConfig(sContext, placementId);
                if(json != null) AdLog.debug("placementId: " + placementId + " and config: " + json.toString());
                if(LogSwitch.isEnabled())
                    AdEventReporter.report("placementId:" + placementId + ", config:"
                            + (json == null? "" : json.toString()), placementId);
            }
        }
        return json;
    }

    /**
     * Non-null only while init waits for connectivity before the IP lookup.
     */
    private static BroadcastReceiver mReceiver = null;

    /**
     * Does nothing once the field is cleared; an unregister failure is ignored and the field is
     * still reset.
     */
    private static void unregistReceiver() {
        // 注销网络变化监听
        if (mReceiver != null) {
            try {
                getContext().getApplicationContext().unregisterReceiver(mReceiver);
            } catch (Throwable ignore) {}
            mReceiver = null;
        }
    }

    /**
     * Caller hook for the outcome of the privacy consent prompt.
     */
    public interface UPAccessPrivacyInfoStatusCallBack {
        void onAccessPrivacyInfoAccepted();

        void onAccessPrivacyInfoDefined();
    }


    /**
     * 更新GDPR权限状态
     */
    public static void updateAccessPrivacyInfoStatus(Context context,
            AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum gdprStatus) {
        // The old status is read before the write so that a change can be detected below.
        int oldGdprStatus = SpHelper.getInt(context, AccessPrivacyInfoManager.KEY_STATUS);
        SpHelper.putInt(context, AccessPrivacyInfoManager.KEY_STATUS, gdprStatus.ordinal());

        Log.i("==> xxx", "updateAccessPrivacyInfoStatus: " + gdprStatus.ordinal());
        // Choosing Defined removes privacy info from tracking and disables it in analytics,
        // whether or not the status changed.
        if (gdprStatus
                == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined) {
            TrackingHelper.removePrivacyInfoConfigDefined();
            UpAnalysis.disableAccessPrivacyInformation();
        }
        // The privacy manager is initialized and the status saved on a worker thread only if the
        // status changed and the SDK has not started; after init, only the stored value and the
        // Defined handling above apply.
        if (oldGdprStatus != gdprStatus.ordinal()) {
            // GDPR 值有改变
            if (sInitTimestamp <= 0) {
                AccessPrivacyInfoManager.init(context);
                Helper.runInWorkThreadPool(new Runnable() {
                    @Override
                    public void run() {
                        PrivacyInfoRequest.saveStatus(context, gdprStatus.ordinal());
                    }
                });
            }
        }
    }

    /**
     * 初始化GDPR权限状态
     */
    public static void initAccessPrivacyInfoStatus(Context context) {
        PrivacyInfoRequest.init(context);
    }

    /**
     * 获取GDPR权限状态
     */
    public static AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum getAccessPrivacyInfoStatus(Context context) {
        // Converts the stored ordinal, written by updateAccessPrivacyInfoStatus, back through the
        // enum's int-taking valueOf.
        return
                AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum
                        .valueOf(SpHelper.getInt(context, AccessPrivacyInfoManager.KEY_STATUS));
    }

    /**
     * 通知GDPR授权状态
     */
    public static void notifyAccessPrivacyInfoStatus(final Context context,
            final UPAccessPrivacyInfoStatusCallBack callback) {
        // Accepted and Defined answer the callback at once, UPAccessPrivacyInfoStatusUnkown opens
        // the consent activity, and any other stored value does nothing.
        final int status = SpHelper.getInt(context, AccessPrivacyInfoManager.KEY_STATUS);
        if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted.ordinal()) {
            if (callback != null) {
                callback.onAccessPrivacyInfoAccepted();
            }
        } else if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined.ordinal()) {
            if (callback != null) {
                callback.onAccessPrivacyInfoDefined();
            }
        } else if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown.ordinal()) {
            // 弹框
            UPAccessPrivacyInfoNotifyActivity.setCallback(new UPAccessPrivacyInfoStatusCallBack() {
                @Override
                public void onAccessPrivacyInfoAccepted() {
                    updateAccessPrivacyInfoStatus(context,
                            AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                    if (callback != null) {
                        callback.onAccessPrivacyInfoAccepted();
                    }
                }

                @Override
                public void onAccessPrivacyInfoDefined() {
                    updateAccessPrivacyInfoStatus(context,
                            AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
                    if (callback != null) {
                        callback.onAccessPrivacyInfoDefined();
                    }
                }
            });

            Intent intent = new Intent(context, UPAccessPrivacyInfoNotifyActivity.class);
            // Required because context may not be an Activity, for example the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Receives the result of the EU user check.
     */
    public interface UPEuropeanUnionUserCheckCallBack {
        void isEuropeanUnionUser(boolean isEu);
    }

    /**
     * 是否是EU用户
     */
    public static void isEuropeanUnionUser(Context context,
            UPEuropeanUnionUserCheckCallBack callBack) {
        PrivacyInfoRequest.checkEuropeanUnion(context, callBack);
    }

    /**
     * 是否开启DEBUG模式
     *
     * @param debug 标识
     */
    public static void setDebuggable(boolean debug) {
        // Kept locally for isDebuggable and passed on to the base SDK.
        sIsDebuggable = debug;
        UpBaseSdk.setDebuggable(debug);
    }

    public static boolean isDebuggable() {
        return sIsDebuggable;
    }

    /**
     * Null is ignored, so the current activity stays; otherwise the old reference is cleared
     * before it is replaced.
     */
    protected static void setActivity(Activity activity) {
        if (activity != null) {
            if (mActivity != null) {
                mActivity.clear();
            }
            mActivity = new WeakReference<Activity>(activity);
        }
    }

    public static boolean isInited() {
        return sInitTimestamp > 0;
    }

    public static void setCustomerId(String customerId) {
        // Null or empty ids are dropped instead of forwarded.
        if (!TextUtils.isEmpty(customerId)) {
            UpAnalysis.setCustomerId(customerId);
        }
    }

    public static void setManifestPackageName(String manifestPackageName) {
        UPAdsSdk.sManifestPackageName = manifestPackageName;
    }

    public static String getManifestPackageName() {
        return sManifestPackageName;
    }

    public static long getInitTimestamp() {
        return sInitTimestamp;
    }

    /**
     * 获取openid
     */
    public static String getOpenId(Context context) {
        return UpAnalysis.getOpenId(context);
    }


    /**
     * Focus changes reach BaseProxy only after init; before that they are dropped.
     */
    public static void onApplicationResume() {
        if (isInited()) {
            BaseProxy.onApplicationFocus(true);
        }
    }

    /**
     * Same guard as onApplicationResume, reporting loss of focus.
     */
    public static void onApplicationPause() {
        if (isInited()) {
            BaseProxy.onApplicationFocus(false);
        }
    }

    public static void loadAvidlyAdsByManual() {
        AdConfigManager.getInstance().loadAvidly();
    }
}
