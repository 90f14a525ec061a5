/*
 * Holds the shared state of one network ad adapter: its network config, its load flag, a per-load
 * request id, the order key, and the show and auction listeners. markLoading starts a load with a
 * fresh id. markLoaded or markReady mark the ad as usable, and beforeShow clears that mark because
 * the shown ad is used up. The request id feeds getRuntimeId, getShowParams and reportRuntimeId,
 * so a later markLoading changes what those read.
 */
package com.up.ads.adapter;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.common.AdInfo;
import com.up.ads.adapter.common.AffiliateInfo;
import com.up.ads.remote.RemoteRequest;
import com.up.ads.remote.callback.HttpCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 联盟广告适配器的公共部分：配置、加载状态、请求 id、展示回调与竞价
 */
public abstract class AdAdapter implements com.up.ads.AdAdapter {

    protected AffiliateInfo affiliateInfo;
    protected AdShowListener playListener;
    private AuctionListener auctionListener;

    /**
     * Volatile, so a write made on one thread is seen by reads on another.
     */
    private volatile boolean loaded;
    private AdInfo adInfo;
    /**
     * Empty until the first markLoading or markReady; before that, getRuntimeId gives the network
     * type followed by a bare colon.
     */
    private String requestId = "";
    private int orderKey;

    public void setAffInfo(AffiliateInfo affInfo) {
        this.affiliateInfo = affInfo;
    }

    public AffiliateInfo getAffInfo() {
        return affiliateInfo;
    }

    /** 开始一次加载，产生新的请求 id */
    protected void markLoading() {
        loaded = false;
        requestId = UUID.randomUUID().toString();
    }

    protected void markLoaded() {
        loaded = true;
    }

    /** 广告已可展示（联盟缓存好了） */
    protected void markReady() {
        // A new id is made only when not already loaded, so a network that reports ready twice for
        // one load keeps the first id.
        if (!loaded) {
            requestId = UUID.randomUUID().toString();
        }
        markLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** 展示前：这次加载的广告被用掉 */
    public void beforeShow() {
        loaded = false;
    }

    /** 素材类型 */
    public String getResType() {
        return "image";
    }

    /** 本次展示的广告信息 */
    public AdInfo getAdInfo() {
        // Built once and cached, so a later setAffInfo does not change its affInfo or platform
        // fields.
        if (adInfo == null) {
            adInfo = new AdInfo();
            adInfo.network = getType();
            if (affiliateInfo != null) {
                adInfo.affInfo = affiliateInfo.name;
                adInfo.platform = affiliateInfo.platformName;
            }
        }
        return adInfo;
    }

    public String getRequestId() {
        return requestId;
    }

    /** 本次加载的运行时 id：联盟与请求 id */
    public String getRuntimeId() {
        return getType() + ":" + requestId;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    /** 展示参数：请求 id、联盟、选中规则 */
    protected Map<String, String> getShowParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("__req_id", requestId);
        params.put("__aff_info", affiliateInfo == null ? "" : affiliateInfo.name);
        params.put("__order_key", String.valueOf(orderKey));
        return params;
    }

    public void setAdListener(AdShowListener listener) {
        this.playListener = listener;
    }

    /** 是否参与竞价（联盟适配器默认不参与） */
    public boolean isAuctionSupported() {
        return false;
    }

    public void setAuctionListener(AuctionListener listener) {
        this.auctionListener = listener;
    }

    /** 向竞价服务报告加载成功的广告，成功后回调竞价监听 */
    public void reportRuntimeId(String runtimeId) {
        final AuctionListener listener = auctionListener;
        // Returns silently without a listener or config, since the auction call needs the config's
        // name.
        if (listener == null || affiliateInfo == null) {
            return;
        }
        Context context = UPAdsSdk.getContext();
        // Captured now so the callback reports this load's id even if a new load replaces
        // requestId before the auction server answers.
        final String reqId = requestId;
        RemoteRequest.callAuctionSdk(context, runtimeId, getAdType().toString().toLowerCase(Locale.US), affiliateInfo.name,
                new HttpCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        listener.onCallAuctionSuccess(reqId, AdAdapter.this);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        listener.onCallAuctionFail(reqId, AdAdapter.this);
                    }
                });
    }
}
