/*
 * Keeps one ad placement's affiliate networks loading with a bounded number in flight at once, and
 * picks a ready adapter to show. setConfig splits the configured affiliates into an active list
 * that fill-up loads and a waiting list that is drawn from as loads fail; most methods read
 * adConfig, so a config is expected before they run. Every load goes through the shared
 * AdapterManager with one AdLoadListener: success clears the retry count and may register an
 * auction listener, while failure promotes a waiting affiliate and schedules a delayed retry. peek
 * chooses among loaded adapters using, in turn, the server bidding ranking, the call-auction
 * request-id ranking, a requested platform, and finally config order, and it can also trigger a
 * fill-up. Work is posted to a work thread and a load thread pool through Helper.
 */
package com.up.ads.manager.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.AuctionListener;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AffiliateInfo;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.manager.config.SceneAdConfig;
import com.up.ads.manager.loader.AdLoadListener;
import com.up.ads.manager.loader.AdapterManager;
import com.up.ads.manager.settings.SettingsManager;
import com.up.ads.remote.RemoteRequest;
import com.up.ads.remote.callback.HttpCallback;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.DeviceInfoHelper;
import com.up.ads.tool.Helper;
import com.up.ads.tool.TrackingHelper;
import com.up.channel.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//按并发数加载联盟广告的请求策略
public class ParallelRequestStrategy implements RequestStrategy {

    //the ordered list of ads
    private ArrayList<AffiliateInfo> affInfoList;

    //服务器返回的bidding排序结果
    private List<String> biddingPlatformIds;

    //保存竞价成功的请求id
    private ArrayList<String> auctionRequestIds;

    /**
     * Request ids in the order the call-auction response returned them, or a single id added
     * directly when only one auction had succeeded; peek walks this order and drops ids that no
     * longer match a ready adapter.
     */
    private List<String> serverRequestIds;

    //target parallel request count
    private int parallelCount;

    //the active loading list
    private List<AffiliateInfo> activeList;

    //the inactive waiting list
    private ArrayList<AffiliateInfo> waitingList;

    //retry count per ad key, the key is removed once the ad has loaded
    private Map<String, Integer> retryCounts = new ConcurrentHashMap<>();

    /**
     * Static, so every strategy instance shares this AdapterManager; the null checks elsewhere
     * fetch the singleton again before use.
     */
    private static AdapterManager adapterManager = AdapterManager.getInstance();

    //current ad config
    private AdConfig adConfig;

    //last fill up successful time
    private volatile long lastFillUpTime;
    //事件回调接口，aff
    private AdLoadListener loadCallback;

    /**
     * Static count of affiliate loads in flight, shared by all instances; staggered fill-up and
     * retries increment it, onLoaded and onError decrement it, and fill-up uses it to lengthen the
     * gap between requests.
     */
    private static int loadingCount;

    //task that fills up the active list
    private Runnable fillUpTask;
    /**
     * Created on first use and then reused for every adapter, so every adapter reports auctions
     * through the same listener and the Context captured on that first call.
     */
    private AuctionListener auctionListener;

    /**
     * Lists that other threads read while they are being changed (active list, bidding ids, server
     * ids) are CopyOnWriteArrayList, so iterating them never meets a concurrent-modification
     * failure. The load callback is built with the SDK's application context, so the SDK context
     * has to be available when this runs.
     */
    public ParallelRequestStrategy() {
        affInfoList = new ArrayList<>();
        activeList = new CopyOnWriteArrayList<>();
        waitingList = new ArrayList<>();
        biddingPlatformIds = new CopyOnWriteArrayList<>();

        auctionRequestIds = new ArrayList<>();
        serverRequestIds = new CopyOnWriteArrayList<>();

        if (loadCallback == null) {
            initLoadCallback(UPAdsSdk.getContext().getApplicationContext());
        }
        if (fillUpTask == null) {
            initFillUpTask();
        }
    }

    //set auction listener
    private void setAuctionListener(final Context context, final AdAdapter adapter) {
        // Only the first call builds the listener; later calls attach the same instance to the
        // given adapter.
        if (auctionListener == null) {
            auctionListener = new AuctionListener() {
                @Override
                public void onCallAuctionSuccess(final String requestId, final AdAdapter ad) {
                    onAuctionSuccess(context, ad, requestId);
                }

                @Override
                public void onCallAuctionFail(String requestId, AdAdapter ad) {
                    AdLog.warn(adConfig.getName() + " callAuction fail: " + "platform: " + ad.getType() + " " + "requestId: " + requestId);
                }
            };
        }
        adapter.setAuctionListener(auctionListener);
    }

    //竞价成功，取到请求id
    private void onAuctionSuccess(final Context context, final AdAdapter adapter, final String requestId) {
        // Runs on the work thread after the auction delay from settings, so several auctions that
        // finish close together can be ranked in one request.
        Helper.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdLog.debug(adConfig.getName() + " callAuction success: " + "platform: " + adapter.getType() + " " +
                            "requestId: " + requestId);
                    // A request id already recorded is ignored, so a repeated success callback
                    // neither re-adds it nor sends a second ranking request.
                    if (!auctionRequestIds.contains(requestId)) {
                        auctionRequestIds.add(requestId);
                        //按照排序加入
                        ArrayList<String> list = new ArrayList<>();
                        // Collects the succeeded request ids in configured affiliate order,
                        // keeping only adapters whose current request id is in auctionRequestIds.
                        // Example: config order A, B, C with auctions succeeded for C then A gives
                        // [id of A, id of C].
                        for (AffiliateInfo item : adConfig.getAffInfoList()) {
                            AdAdapter itemAdapter = adapterManager.getAdapter(item.getAdKey());
                            if (itemAdapter != null && auctionRequestIds.contains(itemAdapter.getRequestId())) {
                                list.add(itemAdapter.getRequestId());
                            }
                        }
                        // Ranking needs at least two ids, so two or more go to the server, while a
                        // single id is appended straight to serverRequestIds in the else branch.
                        if (list.size() > 1) {
                            //post runtime id list to server
                            RemoteRequest.callAuction(context, list, new HttpCallback<String>() {
                                @Override
                                public void onSuccess(String jsonData) {
                                    AdLog.debug(adConfig.getName() + ": HttpRequest.callAuction on success ");
                                    try {
                                        if (!TextUtils.isEmpty(jsonData)) {
                                            JSONObject json = new JSONObject(jsonData);
                                            // getJSONArray throws when "d" is absent; the
                                            // surrounding catch then leaves serverRequestIds as it
                                            // was.
                                            JSONArray jsonArray = json.getJSONArray("d");
                                            // An empty ranking clears the server ids, so peek
                                            // skips the call-auction step and falls back to the
                                            // later selection rules.
                                            if (jsonArray == null || jsonArray.length() == 0) {
                                                serverRequestIds.clear();
                                                return;
                                            }
                                            // The response replaces the whole previous ranking;
                                            // only non-empty ids are kept.
                                            serverRequestIds.clear();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                String reqId = (String) jsonArray.get(i);
                                                //防止出现null字符串
                                                if (!TextUtils.isEmpty(reqId)) {
                                                    serverRequestIds.add(reqId);
                                                }
                                            }
                                        }
                                    } catch (Throwable ignore) {
                                    }
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    AdLog.debug(adConfig.getName() + ": HttpRequest.callAuction on failed ");
                                }
                            });
                        } else {
                            serverRequestIds.add(requestId);
                        }
                    }
                } catch (Throwable ignore) {
                }
            }
        }, SettingsManager.getInstance().getAuctionDelay());
    }

    //在工作线程调用加载广告
    private void loadAdapter(Context context, AffiliateInfo affInfo) {
        // A null affiliate or no network makes this a silent no-op, and any exception from the
        // adapter is swallowed, so one failing affiliate never stops the fill-up loop that calls
        // it.
        try {
            if (affInfo == null) {
                return;
            }
            if (!Util.isNetworkAvailable(context)) {
                return;
            }
            if (adapterManager == null) {
                adapterManager = AdapterManager.getInstance();
            }

            AdLog.verbose(adConfig.getName() + ": AffInfo is: " + affInfo);

            adapterManager.loadAdapter(context, adConfig, affInfo, loadCallback);
        } catch (Throwable ignore) {
        }
    }

    //判断adKey在affinfo中
    private boolean isInConfig(String adKey) {
        // Matches against the current affInfoList, so callbacks from affiliates that a newer
        // config dropped are ignored by onLoaded and onError.
        if (affInfoList != null) {
            for (AffiliateInfo info : affInfoList) {
                if (info.getAdKey().equals(adKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    //延迟重试加载失败的广告
    private void scheduleRetry(final Context context, final AffiliateInfo aff) {
        // Retry counts are keyed by ad key. Example with a max of 3: no entry gives current 0 and
        // next 1, so it waits getRetryDelay(0); once the stored count reaches 3, 3 < 3 fails and
        // no further retry is scheduled.
        final String key = aff.getAdKey();
        //setting的广告失败重试次数int
        int maxRetryCount = SettingsManager.getInstance().getMaxRetryCount();
        // 下次重试次数
        final int nextReTryCount;
        // 当前重试次数
        int curReTryCount = 0;
        if (retryCounts.get(key) != null) {
            curReTryCount = retryCounts.get(key);
            nextReTryCount = curReTryCount + 1;
        }else{
            nextReTryCount=1;
        }
        // A max retry count of 0 or less disables retries, because curReTryCount starts at 0.
        if (curReTryCount < maxRetryCount) {
            //setting 中延迟时间
            long retryDelay = SettingsManager.getInstance().getRetryDelay(curReTryCount);

            AdLog.verbose(key+": " + retryDelay + "ms后重试");
            Helper.runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    //有网络时才重试
                    if (Util.isNetworkAvailable(context)) {
                        // The count is stored only when the retry actually starts, so if the
                        // network is down when the delay expires nothing is retried and the count
                        // stays unchanged.
                        retryCounts.put(key, nextReTryCount);
                        AdLog.verbose(key + ": 重试开始");
                        Helper.runInLoadThreadPool(new Runnable() {
                            @Override
                            public void run() {
                                loadAdapter(context, aff);
                                loadingCount++;
                            }
                        });
                    }
                }
            }, retryDelay);
        }
    }

    //fillUpTask runs on work thread
    private void fillUp(final Context context) {
        // Runs from fillUpTask on the work thread; each check below returns early without loading
        // anything.
        AdLog.debug(adConfig.getName() + ": fillup is called");
        if (context == null) {
            AdLog.warn(adConfig.getName() + ": fillup context is null");
            return;
        }

        try {
            //没有网络的填充没意义
            if (!Util.isNetworkAvailable(context)) {
                AdLog.warn(adConfig.getName() + ": fillup network invalid, return");
                return;
            }

            String netType = DeviceInfoHelper.getNetWorkType(UPAdsSdk.getContext());
            AdLog.debug(adConfig.getName() + ": only_wifi：" + adConfig.isOnlyWifi() + "，netType: " + netType);
            //如果是wifi only，继续判断是否是wifi，不是就不加载
            if (adConfig.isOnlyWifi() && !netType.equals("wifi")) {
                AdLog.warn(adConfig.getName() + ": not wifi, return");
                return;
            }
            //avoid frequent request problem
            if (adConfig.getAdType().equals(AdType.REWARDVIDEO) && (System.currentTimeMillis() - lastFillUpTime) <= 60 * 1000) {
                AdLog.warn(adConfig.getName() + ": fillup too frequently, return");
                return;
            }

            Helper.runInLoadThreadPool(new Runnable() {
                @Override
                public void run() {
                    // Loads from a snapshot of the active list, so promotions done by onError
                    // while this loop runs do not change it; an empty active list (for example
                    // parallel count 0) loads nothing.
                    ArrayList<AffiliateInfo> activeInfos = new ArrayList(activeList);
                    if (activeInfos == null || activeInfos.isEmpty()) {
                        return;
                    }
                    AdLog.debug(adConfig.getName() + ": 开始请求联盟广告，位于加载队列中的联盟数: "+activeInfos.size());
                    // Set only once there is something to load, so an empty active list does not
                    // start the rewarded-video throttle window.
                    lastFillUpTime = System.currentTimeMillis();
                    int aff_index = 0;
                    for (AffiliateInfo info : activeInfos) {
                        loadAdapter(context, info);
                        // In staggered mode, outside the boot scene, each request is followed by a
                        // sleep on this pool thread, so the whole loop spans the sum of the
                        // delays.
                        if (AdConfigManager.getInstance().staggeredLoadEnabled && !isBootScene()) {
                            //错开各联盟的请求，加载中的越多等待越久
                            try {
                                loadingCount++;
                                int count = loadingCount;
                                //加载中超过10个以后，让后续陆续排队
                                int delay = 600 + 100 * aff_index + ((count > 10) ? (int) ((0.2F + ((count - 10) / 5F)) * 1000) : 0);
                                aff_index++;
                                AdLog.debug("xxxx ===: M " + count + ", T[" + aff_index + "]=" + delay);

                                Thread.sleep(delay);
                            } catch (Throwable ignore) {
                            }
                        }
                    }
                }
            });
        } catch (Throwable t) {
            AdLog.error(t.getMessage());
            TrackingHelper.build().error("ParallelRequestStrategy fillup: " + t.getMessage());
        }
    }


    //创建联盟广告加载事件的回调接口
    private void initLoadCallback(final Context context) {
        // One listener serves every affiliate load of this strategy; its callbacks drive retries,
        // waiting-list promotion, auctions and bidding.
        loadCallback = new AdLoadListener<AffiliateInfo>() {
            @Override
            public void onLoaded(AffiliateInfo aff) {
                try {
                    final String key = aff.getAdKey();
                    // A load that finishes after its affiliate left the config is ignored.
                    if (!isInConfig(key)) {
                        AdLog.debug(key + " has been removed from config");
                        return;
                    }
                    // A success without an adapter in the manager is handled as an error, so it
                    // still promotes a waiting affiliate and schedules a retry.
                    final AdAdapter adapter = AdapterManager.getInstance().getAdapter(key);
                    if (adapter == null) {
                        onError(aff, key + " from loaded map is null");
                        return;
                    }
                    AdLog.verbose(adConfig.getName() + ": LoadCallback: " + key + " onLoaded，加载成功");
                    loadingCount--;
                    //加载成功的动作
                    retryCounts.remove(key);


                    //  激励视频或插屏广告且对应的竞价开关都打开时才回调监听
                    boolean auctionOpen = ((adConfig.getAdType().equals(AdType.REWARDVIDEO)
                            && (AdConfigManager.getInstance().rewardedAuctionOpen && AdConfigManager.getInstance().rewardedLowerOpen)) ||
                            adConfig.getAdType().equals(AdType.INTERSTITIAL)
                                    && (AdConfigManager.getInstance().interstitialAuctionOpen && AdConfigManager.getInstance().interstitialLowerOpen));

                    if (auctionOpen && adapter.isAuctionSupported()) {
                        //回调竞价监听,获取请求id
                        setAuctionListener(context, adapter);
                    }
                    adapter.reportRuntimeId(adapter.getRuntimeId());
                } catch (Throwable t) {
                    AdLog.error(t.getMessage());
                    TrackingHelper.build().error("ParallelRequestStrategy loadAd onLoaded: " + t.getMessage());
                }
            }

            //向服务器竞价
            @Override
            public void onBidding(final AffiliateInfo affInfo, final double price) {
                // Bidding is skipped entirely when disabled; otherwise it runs on the work thread
                // after the bidding delay from settings.
                if (AdConfigManager.getInstance().biddingEnabled) {
                    long biddingDelay = SettingsManager.getInstance().getBiddingDelay();
                    Helper.runOnWorkThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (adapterManager == null) {
                                    adapterManager = AdapterManager.getInstance();
                                }

                                // adType stays empty for ad types other than rewarded video and
                                // interstitial.
                                String adType = "";
                                if (adConfig.getAdType().equals(AdType.REWARDVIDEO)) {
                                    adType = "rewarded";
                                }
                                if (adConfig.getAdType().equals(AdType.INTERSTITIAL)) {
                                    adType = "interstitial";
                                }

                                Map<String, AdAdapter> map = adapterManager.getLoadedAdapters();
                                JSONArray jsonArray = new JSONArray();

                                // Sends one entry per active affiliate with its readiness; only
                                // the affiliate that reported a bid carries its price, the rest
                                // send -1. Example: active A and B, B bids 2.5, so A sends price
                                // -1 and B sends 2.5.
                                for (AffiliateInfo activeInfo : activeList) {
                                    JSONObject paramsObject = new JSONObject();
                                    AdAdapter activeAdapter = map.get(activeInfo.getAdKey());

                                    boolean isReady = false;
                                    if (activeAdapter != null && activeAdapter.isReady()) {
                                        isReady = true;
                                    }

                                    double platformPrice = -1D;
                                    if (activeInfo.getAdKey().equals(affInfo.getAdKey())) {
                                        platformPrice = price;
                                    }
                                    paramsObject.put("__aff_info", activeInfo.name);
                                    paramsObject.put("is_ready", isReady);
                                    paramsObject.put("price", platformPrice);
                                    paramsObject.put("ad_token", activeInfo.getAdKey());

                                    jsonArray.put(paramsObject);
                                }
                                //post bidding params to server
                                RemoteRequest.newBiddingFromServer(adType, jsonArray.toString(), new HttpCallback<String>() {
                                    @Override
                                    public void onSuccess(String jsonData) {
                                        AdLog.debug(adConfig.getName() + ": HttpRequest.newBiddingFromServer on success data is " + jsonData);

                                        try {
                                            //  json 解析
                                            biddingPlatformIds.clear();
                                            JSONArray dataArray = new JSONArray(jsonData);
                                            for (int i = 0; i < dataArray.length(); i++) {
                                                biddingPlatformIds.add(dataArray.getString(i));
                                            }

                                            //  无配置时不处理
                                            if (biddingPlatformIds == null || biddingPlatformIds.isEmpty()) {
                                                return;
                                            }

                                            // Only the top-ranked id decides: the reporting
                                            // affiliate is marked as the bidding winner when it is
                                            // first, otherwise it is marked as lost.
                                            String platformId = biddingPlatformIds.get(0);
                                            if (platformId.equals(affInfo.getAdKey())) {
                                                adapterManager.setBiddingResult(platformId, true);
                                            } else {
                                                adapterManager.setBiddingResult(affInfo.getAdKey(), false);
                                            }
                                        } catch (final Throwable t) {
                                            // A parse failure goes through onFailed, which marks
                                            // the reporting affiliate as lost.
                                            onFailed(new Exception(t.getMessage()));
                                        }
                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        AdLog.warn(adConfig.getName() + ": HttpRequest.newBiddingFromServer failed: " + (e != null ? e.getMessage() : ""));
                                        adapterManager.setBiddingResult(affInfo.getAdKey(), false);
                                    }
                                });
                            } catch (final Throwable ignore) {
                            }
                        }
                    }, biddingDelay);
                }
            }

            @Override
            public void onError(final AffiliateInfo affInfo, final String message) {
                // Runs on the work thread; the catch below only logs and tracks failures.
                Helper.runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String key = affInfo.getAdKey();
                            if (!isInConfig(key)) {
                                AdLog.debug("the key " + key + " has be removed.");
                                return;
                            }
                            // The guard keeps the shared in-flight count from going below zero.
                            if (loadingCount > 0) {
                                loadingCount--;
                            }
                            //没有在重试中的才从等待队列补充
                            boolean canReload = !retryCounts.containsKey(key) || (retryCounts.get(key) == 0);
                            //waitinglist存在，装新的进去，after remove
                            if (parallelCount > 0 && canReload && waitingList != null && !waitingList.isEmpty()) {
                                // The head of the waiting list moves to the active list and is
                                // loaded at once. The failed affiliate stays in the active list,
                                // so later fill-ups load it as well.
                                final AffiliateInfo next = waitingList.get(0);
                                if (next != null) {
                                    activeList.add(next);
                                    waitingList.remove(0);
                                    Helper.runInLoadThreadPool(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadAdapter(context, next);
                                        }
                                    });
                                }
                            }

                            //adapter factory返回null时不重试
                            if (message.equals("adapter_factory_return_null")) {
                                return;
                            }
                            //retry
                            scheduleRetry(context, affInfo);
                        } catch (Throwable t) {
                            AdLog.error(t.getMessage());
                            TrackingHelper.build().error("ParallelRequestStrategy loadAd onError: " + t.getMessage());
                        }
                    }
                });
            }
        };
    }

    //fillUpTask runs on work thread
    private void initFillUpTask() {
        // A single Runnable is reused so removeOnWorkThread can cancel a pending post before a new
        // one is queued; it always fills with the SDK context.
        if (fillUpTask == null) {
            fillUpTask = new Runnable() {
                @Override
                public void run() {
                    fillUp(UPAdsSdk.getContext());
                }
            };
        }
    }

    //判断是否是开位广告
    private boolean isBootScene() {
        // True only for a SceneAdConfig whose scene is "boot"; the boot scene skips staggered
        // loading both in fill-up and in startAutoLoad.
        return adConfig != null && (adConfig instanceof SceneAdConfig)
                && ((SceneAdConfig) adConfig).getScene().equals("boot");
    }

    //从成功加载的广告中取出一个未超时的广告
    @Override
    public AdAdapter peek(Context context, String platform, boolean loadIfEmpty) {
        // Tries selection rules in a fixed order and stops at the first ready adapter, marking its
        // source with setOrderKey: 4 for the bidding ranking, 1 for the call-auction ranking, 2
        // for the requested platform, 3 for config order. Adapters found not ready along the way
        // are removed from the loaded map. A failure inside one rule resets the result and moves
        // on to the next rule.
        AdLog.debug(adConfig.getName() + ": ParallelRequestStrategy peek platform: " + platform
        );
        AdAdapter retAdapter = null;
        if (adapterManager == null) {
            adapterManager = AdapterManager.getInstance();
        }
        Map<String, AdAdapter> loaded = adapterManager.getLoadedAdapters();

        try {
            if (loaded == null) {
                return retAdapter;
            }

            boolean empty;
            // A failure while reading the loaded map is logged and tracked, and peek returns null.
            try {
                empty = loaded.isEmpty();
            } catch (Throwable t) {
                AdLog.error(t.getMessage());
                TrackingHelper.build().error(adConfig.getName() + ": ParallelRequestStrategy peek: " + t.getMessage());
                return retAdapter;
            }
            if (empty) {
                return retAdapter;
            }

            //优先按bidding结果选择
            try {
                // Walks the bidding ranking, skips ids with no loaded adapter, evicts stale ones,
                // and takes the first ready one.
                if (retAdapter == null && AdConfigManager.getInstance().biddingEnabled) {
                    AdLog.debug(adConfig.getName() + " peek, 根据bidding_list配置排序开始");
                    ArrayList<String> idList = new ArrayList<>(biddingPlatformIds);
                    if (idList != null && !idList.isEmpty()) {
                        for (String affKey : idList) {
                            AdAdapter candidate = loaded.get(affKey);
                            if (candidate == null) {
                                continue;
                            }
                            if (!candidate.isReady()) {
                                loaded.remove(affKey);
                                continue;
                            }
                            // Each chosen adapter is passed through restoreForPreload before being
                            // returned.
                            candidate.restoreForPreload();
                            retAdapter = candidate;
                            break;
                        }
                    }
                    if (retAdapter != null) {
                        //记录排序来源
                        retAdapter.setOrderKey(4);
                        AdLog.debug(adConfig.getName() + " peek, 根据bidding_list结果排序成功");
                    }
                }
            } catch (Throwable ignore) {
                retAdapter = null;
            }

            if (retAdapter == null) {
                try {
                    //判断是否是竞价 激励视频插屏广告，对应的竞价开关都打开时才按竞价结果排序
                    boolean auctionOpen = ((adConfig.getAdType().equals(AdType.REWARDVIDEO) && (AdConfigManager.getInstance().rewardedAuctionOpen && AdConfigManager.getInstance().rewardedLowerOpen)) ||
                            (adConfig.getAdType().equals(AdType.INTERSTITIAL) && (AdConfigManager.getInstance().interstitialAuctionOpen && AdConfigManager.getInstance().interstitialLowerOpen)));

                    AdLog.debug(adConfig.getName() + " peek, auctionOpen is " + auctionOpen + ", mServerReqIds.size is " + serverRequestIds.size());

                    // The call-auction ranking is used only with the auction switches on and at
                    // least two ranked request ids.
                    if (auctionOpen && !serverRequestIds.isEmpty() && serverRequestIds.size() > 1) {
                        AdLog.debug(adConfig.getName() + " peek, 根据call_auction结果排序开始");
                        ArrayList<String> serverIds = new ArrayList<>(serverRequestIds);
                        // For each ranked id, finds the loaded adapter with that request id; a
                        // ready one is chosen, a stale one is evicted. Example: ranking [r2, r1]
                        // where r2 is stale and r1 ready: r2 is evicted and dropped from both id
                        // lists, and r1 is returned with order key 1.
                        for (String requestId : serverIds) {
                            if (retAdapter == null) {
                                for (String adapterKey : loaded.keySet()) {
                                    AdAdapter candidate = loaded.get(adapterKey);
                                    if (candidate != null && candidate.getRequestId().equals(requestId)) {
                                        if (candidate.isReady()) {
                                            candidate.restoreForPreload();
                                            retAdapter = candidate;
                                        } else {
                                            loaded.remove(adapterKey);
                                        }
                                        break;
                                    }
                                }
                            }
                            // Ids that produced no choice are dropped from both id lists, so the
                            // ranking shrinks as entries go stale.
                            if (retAdapter == null) {
                                if (!auctionRequestIds.isEmpty()) {
                                    auctionRequestIds.remove(requestId);
                                }
                                if (!serverRequestIds.isEmpty()) {
                                    serverRequestIds.remove(requestId);
                                }
                            }
                        }

                        //竞价请求结果是否有效
                        if (retAdapter != null) {
                            //记录排序来源
                            retAdapter.setOrderKey(1);
                            AdLog.debug(adConfig.getName() + " peek, 根据call_auction结果排序成功");
                        }
                    }
                } catch (Throwable ignore) {
                    retAdapter = null;
                }
            }

            // show_order: 只在指定平台的联盟中选择
            try {
                // Only when a platform is named: keeps config-ordered affiliates of that platform
                // and picks the first ready one.
                if (retAdapter == null && platform != null) {
                    AdLog.debug(adConfig.getName() + " peek, 根据show_order配置排序开始");
                    ArrayList<AffiliateInfo> platformAffInfos = new ArrayList<>();
                    if (affInfoList != null) {
                        ArrayList<AffiliateInfo> arrayList = new ArrayList<>(affInfoList);
                        if (arrayList != null && !arrayList.isEmpty()) {
                            for (AffiliateInfo item : arrayList) {
                                if (item.platformName.equals(platform)) {
                                    platformAffInfos.add(item);
                                }
                            }
                        }
                    }

                    if (!platformAffInfos.isEmpty()) {
                        //ad not null && not time out
                        for (AffiliateInfo info : platformAffInfos) {
                            String key = info.getAdKey();
                            AdAdapter candidate = loaded.get(key);
                            //this adapter still valid
                            if (candidate != null && candidate.isReady()) {
                                candidate.restoreForPreload();
                                retAdapter = candidate;
                                break;
                            }
                            // Reached for both missing and stale candidates; removing an absent
                            // key leaves the map unchanged.
                            loaded.remove(key);//超时了
                        }
                    }
                    if (retAdapter != null) {
                        retAdapter.setOrderKey(2);
                        AdLog.debug(adConfig.getName() + " peek, 根据show_order配置排序成功");
                    }
                }
            } catch (Throwable ignore) {
                retAdapter = null;
            }

            // 通过 affInfoList 对已经加载的广告进行排序
            try {
                // Last resort: the first ready adapter in configured affiliate order, evicting
                // stale ones on the way.
                if (retAdapter == null && affInfoList != null) {
                    AdLog.debug(adConfig.getName() + " peek, 根据affinfo_list配置排序开始");
                    ArrayList<AffiliateInfo> arrayList = new ArrayList<>(affInfoList);
                    if (arrayList != null && !arrayList.isEmpty()) {
                        for (AffiliateInfo info : arrayList) {
                            String key = info.getAdKey();
                            AdAdapter candidate = loaded.get(key);
                            if (candidate == null) {
                                continue;
                            }

                            //this adapter still valid
                            if (candidate.isReady()) {
                                candidate.restoreForPreload();
                                retAdapter = candidate;
                                break;
                            }
                            //remove invalid adapter
                            loaded.remove(key);
                        }
                    }
                    if (retAdapter != null) {
                        //记录排序来源
                        retAdapter.setOrderKey(3);
                        AdLog.debug(adConfig.getName() + " peek, 根据affinfo_list配置排序成功");
                    }
                }
            } catch (Throwable ignore) {
                retAdapter = null;
            }

        } finally {
            // Runs on every exit, including the early null returns, so loadIfEmpty always
            // schedules a fill-up; removing first keeps a single pending run.
            if (loadIfEmpty) {
                //peek adapter cause fillup
                if (fillUpTask == null) {
                    initFillUpTask();
                }
                Helper.removeOnWorkThread(fillUpTask);
                Helper.runOnWorkThread(fillUpTask);
            }
        }

        return retAdapter;
    }

    //获取加载成功的联盟平台名
    @Override
    public HashSet getReadyAffNames() {
        // Collects platform names rather than ad keys, so several ready affiliates of one platform
        // count once.
        ArrayList<AffiliateInfo> configAffInfos = adConfig.getAffInfoList();
        HashSet<String> readyAffNames = new HashSet<>();
        for (AffiliateInfo info : configAffInfos) {
            AdAdapter adapter = adapterManager.getAdapter(info.getAdKey());
            if (adapter != null && adapter.isReady()) {
                readyAffNames.add(info.platformName);
            }
        }
        return readyAffNames;
    }

    //立即开始填充
    @Override
    public void requestAd(Context context) {
        // Cancels any pending fill-up, including a delayed preload, and posts it to run
        // immediately.
        AdLog.debug("ParallelRequestStrategy load is called: " + adConfig.getName());
        if (fillUpTask == null) {
            initFillUpTask();
        }
        Helper.removeOnWorkThread(fillUpTask);
        Helper.runOnWorkThread(fillUpTask);
    }

    @Override
    public void onAdShown(final AdAdapter adapter, final String requestId) {
        // Removes the shown adapter from the manager so peek cannot return it again, and drops its
        // request id from both auction id lists.
        Helper.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && adapter.getAffInfo() != null && adapter.getAffInfo().getAdKey() != null) {
                    AdapterManager.getInstance().removeAdapter(adapter.getAffInfo().getAdKey());
                }

                if (adapter != null && !TextUtils.isEmpty(requestId)) {
                    if (!auctionRequestIds.isEmpty()) {
                        auctionRequestIds.remove(requestId);
                    }
                    if (!serverRequestIds.isEmpty()) {
                        serverRequestIds.remove(requestId);
                    }
                }
            }
        });
    }

    //上层管理者辅助设置广告配置，注意取了parallelCount affInfoList
    @Override
    public void setConfig(AdConfig config) {
        // The same config object is ignored, so the active and waiting lists are not rebuilt.
        if (adConfig == config) {
            return;
        }
        this.adConfig = config;
        // A null config clears all lists and cancels any pending fill-up.
        if (adConfig == null) {
            parallelCount = 0;
            if (affInfoList != null) {
                affInfoList.clear();
            }
            activeList.clear();
            waitingList.clear();
            if (fillUpTask != null) {
                Helper.removeOnWorkThread(fillUpTask);
            }

            return;
        }
        parallelCount = adConfig.getParallelCount();
        //这是已经排序的联盟广告表
        affInfoList = adConfig.getAffInfoList();
        activeList.clear();
        waitingList.clear();

        if (affInfoList != null) {
            //按照并发数量分配广告联盟
            //负数同时加载全部联盟，0不加载，正数按照 config 的顺序分配到加载队列和等待队列
            if (parallelCount < 0) {
                activeList.addAll(affInfoList);
            } else if (parallelCount == 0) {
                //不进行填充
                return;
            } else {
                for (int i = 0; i < affInfoList.size(); i++) {
                    //分配
                    if (i < parallelCount) {
                        activeList.add(affInfoList.get(i));
                    } else {
                        waitingList.add(affInfoList.get(i));
                    }
                }
            }
        }
    }

    //按延迟配置开始预加载
    @Override
    public void startAutoLoad(Context context) {
        // Schedules the first fill-up after the type's preload delay from settings, counted from
        // SDK init, plus the config's own preload delay.
        AdLog.debug("ParallelRequestStrategy preload is called: " + adConfig.getName());

        long initTimeDiff = System.currentTimeMillis() - UPAdsSdk.getInitTimestamp();
        long settingAdTypeDelay = SettingsManager.getInstance().getPreloadDelay(adConfig.getAdType());
        //初始化时间差已经超过了AdType的delay时间，说明当前已经延迟的够长了，可以立即开始预加载，所以递补为0
        long delayReal = Math.max(settingAdTypeDelay - initTimeDiff, 0);

        // Continuing the example, a config preload delay of 1000 ms gives 3000 ms in total.
        long prepareDelay = adConfig.getPreloadDelay() + delayReal;

        AdLog.debug(adConfig.getName() + ": 根据延迟配置，" + prepareDelay + "ms后开始预加载");

        if (fillUpTask == null) {
            initFillUpTask();
        }

        if (AdConfigManager.getInstance().staggeredLoadEnabled && !isBootScene()) {
            Helper.removeOnWorkThread(fillUpTask);
            Random r = new Random();
            // Staggered mode adds random jitter in [0, 300) ms, or in [0, 600) ms when the total
            // delay is zero, so placements do not all start in the same instant.
            long randomDelay = Math.abs(r.nextInt(prepareDelay < 1 ? 600 : 300));
            AdLog.debug("xxxx ===: R " + randomDelay + ",D " + prepareDelay);
            Helper.runOnWorkThread(fillUpTask, randomDelay + prepareDelay);

        } else {
            Helper.removeOnWorkThread(fillUpTask);
            Helper.runOnWorkThread(fillUpTask, prepareDelay);
        }

    }
}
