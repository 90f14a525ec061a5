/*
 * Wraps one interstitial placement for the host app. The constructor looks up the placement's
 * AdConfig through AdConfigManager, builds a RequestStrategy and may start auto-loading. isReady,
 * load and show each re-run initConfig and rebuild the strategy, then peek an adapter into
 * mInterstitialAdapter. show plays that adapter after a random delay, sometimes after a privacy
 * consent activity. Adapter events come back through one shared AdShowListener, which forwards
 * them to the app's UPInterstitialAdListener, sends tracking events and, on close, destroys the
 * adapter and schedules a new request.
 */
package com.up.ads.wrapper.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.AdShowListener;
import com.up.ads.adapter.common.AdType;
import com.up.ads.debug.AdEventReporter;
import com.up.ads.debug.LogSwitch;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.manager.trigger.AdShowLimiter;
import com.up.ads.manager.trigger.AdTriggerConfig;
import com.up.ads.manager.settings.SettingsManager;
import com.up.ads.manager.strategy.RequestStrategy;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.Helper;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.TrackingHelper;
import com.up.ads.unity.PolyProxy;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.ads.wrapper.activity.UPInterstitialDialogActivity;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UPInterstitialWrapper {
    /**
     * Set by load and read by the retry handler; a null callback makes load return before any
     * readiness check.
     */
    protected UPInterstitialLoadCallback mAdsCallback;
    /**
     * Holds the Activity, or the SDK context in the deprecated constructor; each request path
     * checks that the reference has not been cleared.
     */
    private WeakReference<Context> mContext;
    /**
     * Reassigned by every initConfig call, so it is null whenever the most recent placement lookup
     * failed.
     */
    private AdConfig mConfig;
    /**
     * Rebuilt from mConfig by isReady and isReadyNotBoot; used for peek, requestAd, onAdShown and
     * the ready-network list.
     */
    private RequestStrategy<AdAdapter> mRequest;

    /**
     * Built once by getBaseAdListener and attached to every adapter that playAd shows.
     */
    private AdShowListener mBaseAdListener;
    private UPInterstitialAdListener mUPInterstitialAdListener;

    private String mPlacement;
    /**
     * Adapter from the latest peek, stored even when it is not ready; playAd and the listener
     * callbacks read it, and onAdClosed nulls it.
     */
    private AdAdapter mInterstitialAdapter;
    /**
     * Main-looper handler for load retries; while it is non-null, load starts no second retry
     * chain.
     */
    private Handler mHandler;
    /**
     * Request id captured in show just before playing; close and click tracking send it after the
     * adapter field has been cleared or replaced.
     */
    private String mShownRequestId;

    /**
     * SpHelper key storing when the remove-ad dialog last appeared; DateUtils.isToday on it limits
     * the dialog to once per calendar day.
     */
    private static final String KEY_SHOW_AD_REMOVE_MSG_MILLS = "show_ad_remove_msg";

    /**
     * Times of the last logged false and true isReady events; logIsReadyResult throttles each
     * outcome separately to one event per 3000 ms.
     */
    private long mReadyFalseMills;
    private long mReadyTrueMills;

    /**
     * Throws on a null activity. If the config lookup fails, mRequest stays null and auto-load is
     * skipped. Auto-load starts only when preloading (or boot preloading) is enabled, the app is
     * not a Unity game and a strategy was created.
     */
    public UPInterstitialWrapper(Activity activity, String placement) {
        if (activity == null)
            throw new IllegalArgumentException("activity is null");
        mContext = new WeakReference<>(activity);
        this.mPlacement = placement;
        if (initConfig()) {
            mRequest = RequestStrategyFactory.create(mConfig);
            if ((AdConfigManager.getInstance().preloadEnabled || AdConfigManager.getInstance().bootPreloadEnabled) && !PolyProxy.isUnityGame() && mRequest != null) {
                mRequest.startAutoLoad(activity);
            }
        }
    }

    /**
     * A non-Activity context is replaced by the SDK context. Auto-load starts only if the stored
     * context is an Activity. Unlike the Activity constructor, this path does not check for a
     * Unity game.
     */
    @Deprecated
    public UPInterstitialWrapper(Context context, String placement) {
        if (context == null)
            throw new IllegalArgumentException("context is null");
        if (!(context instanceof Activity)) {
            context = UPAdsSdk.getContext();
        }
        mContext = new WeakReference<>(context);
        this.mPlacement = placement;
        if (initConfig()) {
            mRequest = RequestStrategyFactory.create(mConfig);
            if ((AdConfigManager.getInstance().preloadEnabled || AdConfigManager.getInstance().bootPreloadEnabled) && context instanceof Activity && mRequest != null) {
                mRequest.startAutoLoad(context);
            }
        }
    }

    /**
     * Created lazily and reused, so an adapter shown later reports to the same listener. Each
     * callback reads mUPInterstitialAdListener and mInterstitialAdapter at call time, not at
     * creation.
     */
    private AdShowListener getBaseAdListener() {
        if (mBaseAdListener == null) {
            mBaseAdListener = new AdShowListener() {
                @Override
                public void onAdOpened() {
                    // The app listener is notified before the debug report, and the report records
                    // whether a listener was set.
                    AdLog.info("UPInterstitialWrapper onAdOpened: " + mPlacement);
                    if (mUPInterstitialAdListener != null) {
                        mUPInterstitialAdListener.onDisplayed();
                    }
                    if (LogSwitch.isEnabled()) {
                        String affInfo = null;
                        String requestId = null;
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null) {
                            affInfo = mInterstitialAdapter.getAdInfo().affInfo;
                            requestId = mInterstitialAdapter.getRequestId();
                        }
                        AdEventReporter.reportDisplayed(mPlacement, affInfo,
                            "InterstitialAd onDisplayed() is called: "
                                + (mUPInterstitialAdListener != null), requestId);
                    }
                }

                @Override
                public void onAdClosed() {
                    // Steps run in order: notify the app, send the debug report, maybe open the
                    // remove-ad dialog, send close tracking, destroy the adapter, then schedule a
                    // new request. The outer catch discards any Throwable, so a failure at one
                    // step skips all the steps after it.
                    AdLog.info("UPInterstitialWrapper onAdClosed: " + mPlacement);
                    Context context = UPAdsSdk.getContext().getApplicationContext();
                    try {
                        if (mUPInterstitialAdListener != null) {
                            mUPInterstitialAdListener.onClosed();
                        }
                        if (LogSwitch.isEnabled()) {
                            String affInfo = null;
                            String requestId = null;
                            if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null) {
                                affInfo = mInterstitialAdapter.getAdInfo().affInfo;
                                requestId = mInterstitialAdapter.getRequestId();
                            }
                            AdEventReporter.reportClosed(mPlacement, affInfo,
                                "InterstitialAd onClosed() is called: "
                                    + (mUPInterstitialAdListener != null), requestId);
                        }
                        // The dialog opens only when mConfig enables it and the stored time is not
                        // today. For example, a last display yesterday at 23:00 gives isToday
                        // false, so the dialog opens and today's time is written first, which
                        // makes a second close on the same day skip it.
                        if (mContext == null || mConfig == null || !mConfig.isShowRemoveAdMsg() ||
                            DateUtils.isToday(SpHelper.getLong(context, KEY_SHOW_AD_REMOVE_MSG_MILLS))) {

                        } else {
                            SpHelper.putLong(context, KEY_SHOW_AD_REMOVE_MSG_MILLS, System.currentTimeMillis());
                            Intent intent = new Intent(context, UPInterstitialDialogActivity.class);
                            // The activity is started from the application context, so it needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        try {
                            HashMap<String, String> map = new HashMap<>();
                            if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null && mInterstitialAdapter.getAdInfo().affInfo != null) {
                                // affInfo is URL-encoded as UTF-8 before it is sent as a tracking
                                // parameter.
                                map.put("__aff_info", URLEncoder.encode(mInterstitialAdapter.getAdInfo().affInfo, "utf-8"));
                            }
                            // Close and click tracking use the config's ad id, while show and
                            // isReady tracking use mPlacement.
                            map.put("__ad_id", mConfig.getAdId());
                            map.put("__req_id", mShownRequestId);
                            TrackingHelper.build().setKey("_NEW_IL_CLOSE").addParams(map).log();
                        } catch (Throwable e) {
                            AdLog.error(e.getMessage());
                            TrackingHelper.build().error("UPInterstitialWrapper onAdClosed: " + e.getMessage());
                        }
                        if (mInterstitialAdapter != null) {
                            try {
                                // The field is nulled only if destroy returns normally. Once it is
                                // null, later callbacks report no affInfo and the next readiness
                                // check peeks a new adapter.
                                mInterstitialAdapter.destroy();
                                mInterstitialAdapter = null;
                            } catch (Throwable e) {
                            }
                        }
                        //延迟1分钟重新请求广告
                        if (mRequest != null && mContext != null && mContext.get() != null)
                            Helper.runOnWorkThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The context is read again when the task runs on the work
                                    // thread, 60,000 ms after the close.
                                    mRequest.requestAd(mContext.get());
                                }
                            }, 1000 * 60);
                    } catch (Throwable e) {
                    }
                }

                @Override
                public void onAdClicked() {
                    // Forwards the click, sends the debug report and then sends _NEW_IL_CLICK with
                    // the id captured at show time.
                    AdLog.info("UPInterstitialWrapper onAdClicked: " + mPlacement);
                    if (mUPInterstitialAdListener != null) {
                        mUPInterstitialAdListener.onClicked();
                    }
                    if (LogSwitch.isEnabled()) {
                        String affInfo = null;
                        String requestId = null;
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null) {
                            affInfo = mInterstitialAdapter.getAdInfo().affInfo;
                            requestId = mInterstitialAdapter.getRequestId();
                        }
                        AdEventReporter.reportClicked(mPlacement, affInfo,
                            "InterstitialAd onClicked() is called: "
                                + (mUPInterstitialAdListener != null), requestId);
                    }
                    try {
                        HashMap<String, String> map = new HashMap<>();
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null && mInterstitialAdapter.getAdInfo().affInfo != null) {
                            map.put("__aff_info", URLEncoder.encode(mInterstitialAdapter.getAdInfo().affInfo, "utf-8"));
                        }
                        map.put("__ad_id", mConfig.getAdId());
                        map.put("__req_id", mShownRequestId);
                        TrackingHelper.build().setKey("_NEW_IL_CLICK").addParams(map).log();
                    } catch (Throwable e) {
                        AdLog.error(e.getMessage());
                        TrackingHelper.build().error("UPInterstitialWrapper onAdClicked: " + e.getMessage());
                    }
                }

                // Completion events are ignored for interstitials.
                @Override
                public void onAdCompleted() {
                }
            };
        }
        return mBaseAdListener;
    }

    /**
     * Joins the strategy's ready network names with "|||" by prefixing each name and then dropping
     * the leading separator. For example, {a, b} builds "|||a|||b" and returns "a|||b". HashSet
     * order is unspecified, so the name order can vary. mRequest must be non-null here.
     */
    private String getReadyAffNames() {
        HashSet<String> set = mRequest.getReadyAffNames();
        StringBuffer aff = new StringBuffer();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            aff.append("|||").append(iterator.next());
        }
        // The buffer is shorter than 3 characters only when the set was empty, which returns "".
        return aff.length() < 3 ? "" : aff.substring(3);
    }

    /**
     * Builds the lookup key from AdType.INTERSTITIAL, "_" and the placement. In local-default mode
     * it overwrites mPlacement with "local_default", so all later logs and tracking use that name.
     * On a miss it sends _NEW_NT_FOUND_ADID, sets mConfig to null and returns false.
     */
    private boolean initConfig() {
        AdLog.info("UPInterstitialWrapper 传入的广告位: " + mPlacement);
        if (AdConfigManager.useLocalDefault) {
            mConfig = AdConfigManager.getInstance().getConfig(AdType.INTERSTITIAL + "_" + "local_default");
            this.mPlacement = "local_default";
        } else {
            mConfig = AdConfigManager.getInstance().getConfig(AdType.INTERSTITIAL + "_" + mPlacement);
        }
        if (mConfig == null) {
            HashMap<String, String> map = new HashMap<>();
            map.put("__ad_type", "interstitial");
            map.put("__ad_id", mPlacement);
            TrackingHelper.build().setKey("_NEW_NT_FOUND_ADID")
                .addParams(map).log();
            AdLog.devError("插屏广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
            if (LogSwitch.isEnabled()) {
                AdEventReporter.reportLoadResult(false, mPlacement, null, mPlacement
                    + " is not exist, can't load any ad.", mShownRequestId);
            }
            return false;
        }
        return true;
    }

    /**
     * Checks in order: the config, a live context, the delay after SDK init, a peek with the
     * configured show order, then the adapter's readiness. fromLoad skips the show limiter and
     * isReady tracking. lazyFetch is passed straight to peek.
     */
    private boolean isReadyNotBoot(boolean fromLoad, boolean lazyFetch) {
        try {
            if (!initConfig()) {
                logIsReadyResult(fromLoad, false, "config init failed");
                return false;
            }
            if (mContext == null || mContext.get() == null) {
                logIsReadyResult(fromLoad, false, "context is null");
                return false;
            }
            AdTriggerConfig config = mConfig.getTriggerConfig();

            // The delay is compared against elapsed milliseconds. For example, with
            // showDelayAfterInit at 30000 and init 10000 ms ago, 10000 < 30000, so it returns
            // false.
            if ((config != null) && ((System.currentTimeMillis() - UPAdsSdk.getInitTimestamp()) < config.getShowDelayAfterInit())) {
                AdLog.warn("UPInterstitialWrapper: " + mPlacement + " is not time to show, isReady return false");
                AdLog.devResult("插屏广告" + mPlacement + " isReady return false");
                logIsReadyResult(fromLoad, false, "trigger not time to show");
                return false;
            }
            String showOrder = null;
            if (config != null) {
                showOrder = config.getShowOrder();
                AdLog.info("UPInterstitialWrapper: " + mPlacement + " show_order配置的展示联盟：" + showOrder);
            }
            AdLog.info("UPInterstitialWrapper: " + mPlacement + " peek");
            // The strategy is rebuilt from the current config before each peek. The peek result is
            // stored even when it is not ready, so later callbacks and destroy act on it.
            mRequest = RequestStrategyFactory.create(mConfig);
            mInterstitialAdapter = mRequest.peek(mContext.get(), showOrder, lazyFetch);
            if (mInterstitialAdapter != null) {
                AdLog.info("UPInterstitialWrapper: " + mPlacement + " peek成功， 联盟: " + mInterstitialAdapter.getType());
            } else {
                AdLog.info("UPInterstitialWrapper: " + mPlacement + " peek失败");
            }
            // Ready requires a peeked adapter that reports both isLoaded and isReady.
            boolean ready = mInterstitialAdapter != null && mInterstitialAdapter.isLoaded() && mInterstitialAdapter.isReady();
            if (!fromLoad) {
                // Load-originated checks skip AdShowLimiter, so load can report success while show
                // still refuses to play.
                ready = ready && AdShowLimiter.canShow(mConfig);
            }
            AdLog.devResult("插屏广告" + mPlacement + " isReady return " + ready);
            logIsReadyResult(fromLoad, ready, "load result");
            return ready;
        } catch (Throwable e) {
            // Any Throwable falls through to a false result logged with "exception happened".
            AdLog.error(e.getMessage());
            TrackingHelper.build().error("UPInterstitialWrapper isReadyNotBoot: " + e.getMessage());
        }
        AdLog.devResult("插屏广告" + mPlacement + " isReady return false");
        logIsReadyResult(fromLoad, false, "exception happened");
        return false;
    }

    private void logIsReadyResult(boolean fromLoad, boolean ready, String msg) {
        // Checks that come from load or show(fromLoad true) never log. For the rest, each outcome
        // is throttled on its own. Example: false logged at t=0, false at t=2000 dropped, true at
        // t=2500 logged, because it uses the other timestamp.
        if (fromLoad || SettingsManager.getInstance().isReadyTrackingEnabled() == false) {
            return;
        }
        if (!ready && System.currentTimeMillis() - mReadyFalseMills < 3000) {
            return;
        }
        if (ready && System.currentTimeMillis() - mReadyTrueMills < 3000) {
            return;
        }
        if (!ready) {
            mReadyFalseMills = System.currentTimeMillis();
        } else {
            mReadyTrueMills = System.currentTimeMillis();
        }
        try {
            HashMap<String, String> map = new HashMap<>();
            map.put("__ad_id", mPlacement);
            map.put("__ad_status", ready ? "1" : "0");
            // Network info and request id are attached only for a ready result.
            if (ready && mInterstitialAdapter != null) {
                if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null && mInterstitialAdapter.getAdInfo().affInfo != null) {
                    map.put("__aff_info", URLEncoder.encode(mInterstitialAdapter.getAdInfo().affInfo, "utf-8"));
                }
                map.put("__req_id", mInterstitialAdapter.getRequestId());
            }
            map.put("__msg", msg);
            TrackingHelper.build().setKey("_NEW_IL_ISREADY").addParams(map).log();
        } catch (Throwable e) {
        }
    }

    /**
     * The listener is attached before show() so callbacks fired during display reach the wrapper.
     * The show is recorded in AdShowLimiter, and the strategy is told about it, even when no
     * adapter is set.
     */
    private void playAd() {
        if (mInterstitialAdapter != null) {
            mInterstitialAdapter.beforeShow();
            mInterstitialAdapter.setAdListener(getBaseAdListener());
            mInterstitialAdapter.show();
            if (LogSwitch.isEnabled()) {
                String affInfo = null;
                String requestId = null;
                if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null) {
                    affInfo = mInterstitialAdapter.getAdInfo().affInfo;
                    requestId = mInterstitialAdapter.getRequestId();
                }
                AdEventReporter.reportWillShow(mPlacement, affInfo, "will show the interstitial AD.", requestId);
            }
        }
        AdShowLimiter.recordShow(mConfig);
        if (mRequest != null)
            mRequest.onAdShown(mInterstitialAdapter, mShownRequestId);
    }

    public void destroy() {
        // Removing pending messages and nulling the handler cancels the load retry chain and lets
        // a later load start a new one.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mInterstitialAdapter != null) {
            // The adapter is destroyed but the field keeps pointing at it.
            mInterstitialAdapter.destroy();
        }
    }

    /**
     * Public check: isReady tracking and the show limiter apply, and peek uses lazy fetching.
     */
    public boolean isReady() {
        return isReady(false, true);
    }

    /**
     * For a "boot" condition it fires a request and returns true without inspecting any adapter.
     * Every other condition goes to isReadyNotBoot, which runs initConfig again.
     */
    public boolean isReady(boolean fromSdkLoad, boolean lazyFetch) {
        try {
            if (!initConfig()) {
                logIsReadyResult(fromSdkLoad, false, "config init failed");
                return false;
            }
            mRequest = RequestStrategyFactory.create(mConfig);
            if (mConfig.getCondition().equals("boot")) {
                if (mRequest != null && mContext != null && mContext.get() != null) {
                    mRequest.requestAd(mContext.get());
                }
                logIsReadyResult(fromSdkLoad, true, "ad_type is boot");
                return true;
            }
        } catch (Throwable e) {
            AdLog.error(e.getMessage());
            TrackingHelper.build().error("UPInterstitialWrapper isReady: " + e.getMessage());
            AdLog.devResult("插屏广告" + mPlacement + " isReady return false");
            logIsReadyResult(fromSdkLoad, false, "exception happened");
            return false;
        }
        return isReadyNotBoot(fromSdkLoad, lazyFetch);
    }

    public void load(UPInterstitialLoadCallback callback) {
        // The callback is stored before the null check, so passing null also clears the callback a
        // pending retry chain would use.
        this.mAdsCallback = callback;

        if (mAdsCallback == null) {
            AdLog.devError("UPInterstitialLoadCallback， 不要传入null");
            return;
        }
        // The first check is immediate with lazyFetch true; later retries use lazyFetch false.
        if (isReadyNotBoot(true, true)) {
            if (mAdsCallback != null) {
                mAdsCallback.onLoadSuccessed(mPlacement);
            }
        } else {
            if (mHandler == null) {
                // Runs on the main looper, so retries and callbacks arrive on the main thread.
                // retryCount belongs to this handler. Trace: checks run at 5 s, 10 s and so on up
                // to 65 s. The 13th check finds retryCount at 12 and reports onLoadFailed.
                mHandler = new Handler(Looper.getMainLooper()) {
                    int retryCount = 0;

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        if (isReadyNotBoot(true, false) && mAdsCallback != null) {
                            mAdsCallback.onLoadSuccessed(mPlacement);
                            // Clearing the handler on success or failure lets a later load start a
                            // new chain with its count reset.
                            mHandler = null;
                        } else {
                            if (retryCount < 12) {
                                retryCount++;
                                // destroy nulls mHandler, and this check then stops the chain from
                                // re-posting.
                                if (mHandler != null)
                                    mHandler.sendEmptyMessageDelayed(0, 5000);
                            } else {
                                if (mAdsCallback != null) {
                                    mAdsCallback.onLoadFailed(mPlacement);
                                }
                                mHandler = null;
                            }
                        }
                    }
                };

                // Only the first call that finds mHandler null schedules a chain. Later calls only
                // replace mAdsCallback, which the running chain then notifies.
                mHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    }

    /**
     * These three report methods pass the caller's text to the debug reporter together with the
     * current adapter's affInfo and request id, or nulls when no adapter is held.
     */
    public void reportILDidClick(String reportParam) {
        String affInfo = null;
        String requestId = null;
        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null) {
            affInfo = mInterstitialAdapter.getAdInfo().affInfo;
            requestId = mInterstitialAdapter.getRequestId();
        }
        AdEventReporter.reportDidClick(mPlacement, affInfo, reportParam, requestId);
    }

    public void reportILDidClose(String reportParam) {
        String affInfo = null;
        String requestId = null;
        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null) {
            affInfo = mInterstitialAdapter.getAdInfo().affInfo;
            requestId = mInterstitialAdapter.getRequestId();
        }
        AdEventReporter.reportDidClose(mPlacement, affInfo, reportParam, requestId);
    }

    public void reportILDidShow(String reportParam) {
        String affInfo = null;
        String requestId = null;
        if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null) {
            affInfo = mInterstitialAdapter.getAdInfo().affInfo;
            requestId = mInterstitialAdapter.getRequestId();
        }
        AdEventReporter.reportDidShow(mPlacement, affInfo, reportParam, requestId);
    }

    /**
     * The listener is read when each callback fires, so it can be set or replaced after show has
     * been called.
     */
    public void setUpInterstitialAdListener(UPInterstitialAdListener mUPInterstitialAdListener) {
        this.mUPInterstitialAdListener = mUPInterstitialAdListener;
    }

    /**
     * For "boot" placements a request is fired right away using the existing strategy. Playback
     * itself is posted to the main thread after the random delay and checked again there.
     */
    public void show() {
        if (initConfig()) {
            AdLog.info("UPInterstitialWrapper 插屏广告" + mPlacement + "展示被调用");
            if (mConfig.getCondition().equals("boot") && mRequest != null && mContext != null && mContext.get() != null) {
                mRequest.requestAd(mContext.get());
            }
            // 在配置的最小与最大延迟之间随机取一个展示延迟
            final long minDelay = mConfig.getShowDelayMin();
            // Math.random lies in [0,1), so the delay is at least min and below max. For example,
            // min 1000, max 3000 and random 0.5 give 2000 ms.
            final long randomInterval = minDelay + (long) ((mConfig.getShowDelayMax() - minDelay) * Math.random());
            Helper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // isReadyNotBoot is called with fromLoad true, which skips the limiter, so
                        // canShow is checked here explicitly. Boot placements also need a loaded
                        // adapter to pass.
                        if (isReadyNotBoot(true, false) && AdShowLimiter.canShow(mConfig) && mInterstitialAdapter != null) {
                            // Captured before playAd so close and click tracking match this show.
                            mShownRequestId = mInterstitialAdapter.getRequestId();
                            AdLog.info("UPInterstitialWrapper 插屏广告" + mPlacement + "展示, 联盟：" + mInterstitialAdapter.getAdInfo().network);
                            // The adapter's info is tagged with the wrapper's current placement
                            // name.
                            mInterstitialAdapter.getAdInfo().placement = mPlacement;

                            try {
                                HashMap<String, String> map = new HashMap<>();
                                if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null && mInterstitialAdapter.getAdInfo().affInfo != null) {
                                    map.put("__aff_info", URLEncoder.encode(mInterstitialAdapter.getAdInfo().affInfo, "utf-8"));
                                }
                                map.put("__ad_id", mPlacement);
                                map.put("__req_id", mShownRequestId);
                                // mRequest was rebuilt by isReadyNotBoot just above, so the ready
                                // list reflects that strategy.
                                String affReadyNames = getReadyAffNames();
                                AdLog.info("UPInterstitialWrapper: " + mPlacement + " 加载成功联盟：" + affReadyNames);
                                map.put("__aff_ready", affReadyNames);
                                TrackingHelper.build().setKey("_NEW_IL_SHOW").addParams(map).log();
                            } catch (Throwable e) {
                            }
                            try {
                                HashMap<String, String> map = new HashMap<>();
                                if (mInterstitialAdapter != null && mInterstitialAdapter.getAdInfo() != null && mInterstitialAdapter.getAdInfo().affInfo != null) {
                                    map.put("__aff_info", URLEncoder.encode(mInterstitialAdapter.getAdInfo().affInfo, "utf-8"));
                                }
                                // getResType is converted to a string by appending "".
                                map.put("__res_type", mInterstitialAdapter.getResType() + "");
                                map.put("__req_id", mShownRequestId);
                                TrackingHelper.build().setKey("_NEW_IL_SHOW_RES").addParams(map).log();
                            } catch (Throwable e) {
                            }
                            final Context context = UPAdsSdk.getContext();
                            // When consent must be asked, the callback is registered statically on
                            // the notify activity before it starts. Both outcomes call playAd
                            // first and then store the chosen status.
                            if (AccessPrivacyInfoManager.isPrivacyInfoNeedAsk(context)) {
                                UPAccessPrivacyInfoNotifyActivity.setCallback(new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
                                    @Override
                                    public void onAccessPrivacyInfoAccepted() {
                                        playAd();
                                        UPAdsSdk.updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                                    }

                                    @Override
                                    public void onAccessPrivacyInfoDefined() {
                                        playAd();
                                        UPAdsSdk.updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
                                    }
                                });
                                Intent intent = new Intent(context, UPAccessPrivacyInfoNotifyActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Started from the SDK context, so FLAG_ACTIVITY_NEW_TASK is set.
                                context.startActivity(intent);
                            } else {
                                playAd();
                            }
                        } else {
                            // Nothing is played when readiness, the limiter or the adapter check
                            // fails.
                            AdLog.devWarn("插屏广告" + mPlacement + "没有达到显示条件");
                        }
                    } catch (Throwable e) {
                        // A Throwable here is logged and tracked, and the ad is not shown.
                        AdLog.error(e.getMessage());
                        TrackingHelper.build().error("UPInterstitialWrapper show: " + e.getMessage());
                    }
                }
            }, randomInterval);
        }
    }
}
