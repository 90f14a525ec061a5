/*
 * Loads and shows rewarded-video ads for every config entry whose ad type is REWARDVIDEO. load
 * asks each placement's request strategy for an ad, then polls isReady on the main-thread handler
 * until an adapter is ready or the check budget runs out, calling the load callback at most once.
 * show takes the adapter for the named placement, or else the first ready one in config order, and
 * records it in shownAdapter and shownPlacement. It then attaches a show listener that tracks
 * events and forwards them to the UPRewardVideoAdListener. track and the report methods read that
 * shared state, so their ad info always belongs to the most recent show.
 */
package com.up.ads.wrapper.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.AdShowListener;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.rewardvideo.vungle.BaseRewardVideoAdapter;
import com.up.ads.debug.AdEventReporter;
import com.up.ads.debug.LogSwitch;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.manager.strategy.RequestStrategy;
import com.up.ads.manager.strategy.RequestStrategyFactory;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.TrackingHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 激励视频：加载配置中的激励视频广告位，展示指定广告位（没有该广告位的配置时展示任一可展示的），
 * 关闭时按联盟是否发放奖励回调
 */
public class UPRewardVideoWrapper {

    /**
     * With checks++ < LOAD_CHECKS the runnable reposts itself after runs 1 to 12 and fails on run
     * 13, so a load that never gets ready fails about 13 × 5 s = 65 s after load is called.
     */
    private static final int LOAD_CHECKS = 12;
    private static final long LOAD_CHECK_INTERVAL = 5000;

    /**
     * Held weakly so the wrapper does not keep the activity alive; activity.get() can return null
     * once the activity is collected, and that null is passed on to the strategies as is.
     */
    private final WeakReference<Activity> activity;
    /**
     * Bound to the main looper, so every delayed load check and every load callback runs on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private UPRewardVideoAdListener listener;
    private AdAdapter shownAdapter;
    private String shownPlacement;
    /**
     * The pending poll for the latest load call, or null when none is pending; load and destroy
     * cancel it, so a replaced load's callback never fires.
     */
    private Runnable loadCheck;

    public UPRewardVideoWrapper(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    public void setUpVideoAdListener(UPRewardVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilt on every call from the current configs, keeping their order, so later config changes
     * are seen and placements are always tried in config order.
     */
    private List<AdConfig> placements() {
        List<AdConfig> list = new ArrayList<AdConfig>();
        for (AdConfig config : AdConfigManager.getInstance().getConfigs()) {
            if (config.getAdType() == AdType.REWARDVIDEO) list.add(config);
        }
        return list;
    }

    /**
     * Returns the strategy's adapter only when it reports ready, otherwise null; loadIfEmpty is
     * passed through, so readiness checks may start a load while show never does.
     */
    private AdAdapter peek(AdConfig config, boolean loadIfEmpty) {
        RequestStrategy<AdAdapter> strategy = RequestStrategyFactory.create(config);
        AdAdapter adapter = strategy.peek(activity.get(), null, loadIfEmpty);
        return adapter != null && adapter.isReady() ? adapter : null;
    }

    public boolean isReady() {
        for (AdConfig config : placements()) {
            // Passing true lets a readiness check trigger loading for empty placements; the loop
            // stops at the first ready placement.
            if (peek(config, true) != null) return true;
        }
        return false;
    }

    /** 加载：已可展示时立即成功，否则每 5 秒检查一次，12 次后失败 */
    public void load(final UPRewardVideoLoadCallback callback) {
        // Cancels an earlier load's poll so only one poll runs at a time; the earlier callback is
        // then never called.
        if (loadCheck != null) main.removeCallbacks(loadCheck);
        for (AdConfig config : placements()) {
            RequestStrategyFactory.create(config).requestAd(activity.get());
        }
        loadCheck = new Runnable() {
            // Per-load counter; a new load creates a new runnable, so the budget restarts at zero.
            int checks;

            @Override
            public void run() {
                if (isReady()) {
                    loadCheck = null;
                    reportLoadResult(true);
                    if (callback != null) callback.onLoadSuccessed();
                } else if (checks++ < LOAD_CHECKS) {
                    main.postDelayed(this, LOAD_CHECK_INTERVAL);
                } else {
                    loadCheck = null;
                    reportLoadResult(false);
                    if (callback != null) callback.onLoadFailed();
                }
            }
        };
        // When an ad is already ready, the check runs at once and the callback can fire
        // synchronously, before load returns.
        if (isReady()) {
            loadCheck.run();
        } else {
            main.postDelayed(loadCheck, LOAD_CHECK_INTERVAL);
        }
    }

    public void show(String placement) {
        // The config key is the reward-video type's string form, an underscore and the placement
        // name; an unknown placement gives a null config and falls through to the loop below.
        AdConfig config = AdConfigManager.getInstance().getConfig(AdType.REWARDVIDEO + "_" + placement);
        AdAdapter adapter = config == null ? null : peek(config, false);
        for (AdConfig other : placements()) {
            // Once adapter is non-null the && short-circuits, so later configs are not peeked;
            // config is switched to the placement that supplied the adapter so tracking uses its
            // ad id, while shownPlacement keeps the requested name.
            if (adapter == null && (adapter = peek(other, false)) != null) config = other;
        }
        // With nothing ready only a developer warning is logged; the listener gets no callback.
        if (adapter == null) {
            AdLog.devWarn("激励视频" + placement + "没有可展示的广告");
            return;
        }
        final RequestStrategy<AdAdapter> strategy = RequestStrategyFactory.create(config);
        final String adId = config.getAdId();
        final String requestId = adapter.getRequestId();
        final String name = config.getName();
        final String affInfo = adapter.getAdInfo().affInfo;
        // Final copy for the listener, so onAdClosed checks the adapter shown here even if a later
        // show replaces shownAdapter.
        final AdAdapter shown = adapter;
        // Set before the first track call so the show event already carries this adapter's aff
        // info.
        shownAdapter = adapter;
        shownPlacement = placement;
        track("_NEW_RD_SHOW", adId, requestId);
        // beforeShow, then the listener, then show, so the listener is in place before any show
        // event can fire.
        adapter.beforeShow();
        adapter.setAdListener(new AdShowListener() {
            @Override
            public void onAdOpened() {
                if (listener != null) listener.onVideoAdDisplayed();
                if (LogSwitch.isEnabled()) {
                    AdEventReporter.reportDisplayed(name, affInfo,
                        "RewardVideoAd onVideoAdDisplayed() is called: " + (listener != null), requestId);
                }
            }

            @Override
            public void onAdClicked() {
                track("_NEW_RD_CLICK", adId, requestId);
                if (listener != null) listener.onVideoAdClicked();
                if (LogSwitch.isEnabled()) {
                    AdEventReporter.reportClicked(name, affInfo,
                        "RewardVideoAd onVideoAdClicked() is called: " + (listener != null), requestId);
                }
            }

            @Override
            public void onAdClosed() {
                // Only BaseRewardVideoAdapter subclasses can report a reward; any other adapter is
                // always treated as no reward.
                boolean granted = shown instanceof BaseRewardVideoAdapter && ((BaseRewardVideoAdapter) shown).isRewardGranted();
                track(granted ? "_NEW_RD_REWARD" : "_NEW_RD_NO_REWARD", adId, requestId);
                // The listener gets the reward or no-reward callback first, then onVideoAdClosed;
                // the close is tracked after both.
                if (listener != null) {
                    if (granted) {
                        listener.onVideoAdReward();
                    } else {
                        listener.onVideoAdDontReward("the video was not watched to the end");
                    }
                    listener.onVideoAdClosed();
                }
                track("_NEW_RD_CLOSE", adId, requestId);
                if (LogSwitch.isEnabled()) {
                    AdEventReporter.reportClosed(name, affInfo,
                        "RewardVideoAd onVideoAdClosed() is called, reward " + granted, requestId);
                }
            }

            @Override
            public void onAdCompleted() {
            }
        });
        adapter.show();
        // The strategy is told of the show only after adapter.show() has been called.
        strategy.onAdShown(adapter, requestId);
    }

    /** 调试时按广告位记录加载结果：成功记可展示的广告位，失败记全部 */
    private void reportLoadResult(boolean success) {
        if (!LogSwitch.isEnabled()) return;
        for (AdConfig config : placements()) {
            AdAdapter adapter = success ? peek(config, false) : null;
            // On success only placements with a ready adapter are reported; on failure adapter is
            // always null, so every placement is reported as failed.
            if (success == (adapter != null)) {
                AdEventReporter.reportLoadResult(success, config.getName(), adapter == null ? null : adapter.getAdInfo().affInfo,
                    "RewardVideoAd load " + (success ? "success" : "failed"), adapter == null ? null : adapter.getRequestId());
            }
        }
    }

    /**
     * The aff info comes from shownAdapter, not from the adapter behind adId, and is left out when
     * nothing has been shown or it is null.
     */
    private void track(String key, String adId, String requestId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("__ad_id", adId);
        params.put("__req_id", requestId);
        if (shownAdapter != null && shownAdapter.getAdInfo().affInfo != null) {
            params.put("__aff_info", shownAdapter.getAdInfo().affInfo);
        }
        TrackingHelper.build().setKey(key).addParams(params).log();
    }

    private void report(String message) {
        String affInfo = shownAdapter == null ? null : shownAdapter.getAdInfo().affInfo;
        String requestId = shownAdapter == null ? null : shownAdapter.getRequestId();
        // Before any show, the placement name falls back to "reward" and aff info and request id
        // are null.
        AdEventReporter.reportDidShow(shownPlacement == null ? "reward" : shownPlacement, affInfo, message, requestId);
    }

    /** 插件（Unity）报告的事件 */
    public void reportPluginShow(String message) {
        AdEventReporter.log(message, shownPlacement == null ? "reward" : shownPlacement);
    }

    public void reportPluginShowDid(String message) {
        report("did show: " + message);
    }

    public void reportRDRewardGiven(String message) {
        report("reward given: " + message);
    }

    public void reportRDRewardCancel(String message) {
        report("reward cancelled: " + message);
    }

    public void reportRDRewardClick(String message) {
        report("clicked: " + message);
    }

    public void reportRDRewardClose(String message) {
        report("closed: " + message);
    }

    /**
     * Stops polling, destroys the last shown adapter and drops the listener, so no later ad event
     * reaches the app.
     */
    public void destroy() {
        if (loadCheck != null) main.removeCallbacks(loadCheck);
        loadCheck = null;
        if (shownAdapter != null) shownAdapter.destroy();
        listener = null;
    }
}
