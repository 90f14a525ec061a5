/*
 * Shows banners for each placement at the top of the host activity, trying ad networks in a
 * fallback chain. showTopBannerAtADPlaceId reads the placement's affiliate list, and loadFrom
 * tries the list in order. Each adapter is recorded in banners before it loads, and each callback
 * acts only if its adapter is still the recorded one. A removed or replaced banner therefore never
 * shows or advances the chain. initGameBannerWithActivity must be called first.
 */
package com.up.ads.wrapper.banner;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.up.ads.adapter.banner.BannerAdapter;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AffiliateInfo;
import com.up.ads.adapter.factory.AdLoadCallback;
import com.up.ads.adapter.factory.AdapterFactory;
import com.up.ads.adapter.factory.BannerListener;
import com.up.ads.debug.AdEventReporter;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.TrackingHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏横幅：按广告位配置的联盟顺序加载，第一个加载成功的显示在界面顶部
 */
public class UPGameEasyBannerWrapper {

    private static final UPGameEasyBannerWrapper instance = new UPGameEasyBannerWrapper();

    /**
     * Weak, so this static singleton does not keep a finished activity alive.
     */
    private WeakReference<Activity> activity;
    /** 每个广告位正在加载或显示的横幅 */
    private final Map<String, BannerAdapter> banners = new HashMap<String, BannerAdapter>();

    public static UPGameEasyBannerWrapper getInstance() {
        return instance;
    }

    public void initGameBannerWithActivity(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    public void showTopBannerAtADPlaceId(String placement) {
        // The config key is the banner ad type, then "_", then the placement.
        AdConfig config = AdConfigManager.getInstance().getConfig(AdType.BANNER + "_" + placement);
        if (config == null || activity == null || activity.get() == null) {
            AdLog.devError("横幅广告位" + placement + "没有配置，或没有 initGameBannerWithActivity");
            return;
        }
        BannerAdapter current = banners.get(placement);
        // A banner that is still loading or already valid is kept. Otherwise the chain restarts
        // from the first affiliate.
        if (current != null && (current.isValid() || current.isStillLoading())) {
            return;
        }
        loadFrom(placement, config.getAffInfoList(), 0);
    }

    /** 从第 index 个联盟开始加载，失败时换下一个 */
    private void loadFrom(final String placement, final List<AffiliateInfo> affs, final int index) {
        // Reached at the end of the list. For example, with [A, B], A fails (index 1) and then B
        // fails (index 2 >= 2), so the placement is cleared and one failed load is reported.
        if (index >= affs.size()) {
            banners.remove(placement);
            AdEventReporter.reportLoadResult(false, placement, null, "no network filled the banner", null);
            return;
        }
        final Activity host = activity.get();
        // If the activity is gone, or the factory returns no adapter for the platform, the chain
        // skips straight to the next affiliate.
        final BannerAdapter adapter = host == null ? null : AdapterFactory.createAdapter(host, affs.get(index).platformName);
        if (adapter == null) {
            loadFrom(placement, affs, index + 1);
            return;
        }
        adapter.setAffInfo(affs.get(index));
        adapter.setAdType(AdType.BANNER);
        adapter.setListener(new BannerListener() {
            @Override
            public void onClicked() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("__ad_id", placement);
                params.put("__aff_info", adapter.getAffInfo().name);
                TrackingHelper.build().setKey("_NEW_BANNER_CLICK").addParams(params).log();
                AdEventReporter.reportClicked(placement, adapter.getAffInfo().name, "banner clicked", null);
            }
        });
        // Recorded before loadAd so that callbacks fired during loadAd already pass the identity
        // checks.
        banners.put(placement, adapter);
        adapter.loadAd(new AdLoadCallback() {
            @Override
            public void onLoaded() {
                // Ignores a load that finishes after removeGameBannerAtADPlaceId, or after a newer
                // adapter has taken the placement.
                if (banners.get(placement) == adapter) {
                    showAtTop(adapter.getView());
                    AdEventReporter.reportLoadResult(true, placement, adapter.getAffInfo().name, "banner shown", null);
                }
            }

            @Override
            public void onFailed(String message) {
                AdLog.debug("banner " + placement + " failed: " + message);
                // The adapter is destroyed in every case, but the chain advances only if it is
                // still the current one.
                adapter.destroy();
                if (banners.get(placement) == adapter) {
                    loadFrom(placement, affs, index + 1);
                }
            }
        });
        // Catches an adapter that neither started loading nor became valid. The identity check
        // avoids advancing twice when onFailed already ran during loadAd.
        if (banners.get(placement) == adapter && !adapter.isStillLoading() && !adapter.isValid()) {
            // 联盟的配置有误，没有开始加载
            banners.remove(placement);
            loadFrom(placement, affs, index + 1);
        }
    }

    private void showAtTop(View view) {
        Activity host = activity.get();
        if (host == null || view == null) return;
        // A View can have only one parent, so it is detached from any previous container before
        // addView.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Full width, its own height, pinned to the top of the activity's content frame. It is
        // added last, so it draws over existing content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(view, params);
    }

    public void removeGameBannerAtADPlaceId(String placement) {
        // Removed from the map first, so pending callbacks of this adapter no longer match and do
        // nothing.
        BannerAdapter adapter = banners.remove(placement);
        if (adapter != null) {
            View view = adapter.getView();
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            adapter.destroy();
        }
    }
}
