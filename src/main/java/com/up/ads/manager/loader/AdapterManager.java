/*
 * Process-wide registry of ad adapters keyed by affiliate ad key: loadAdapter creates an adapter
 * through the type's factory on first use, caches it, starts its load, and on the adapter's
 * callback adds it to or drops it from the loaded map before notifying the caller. The loaded map
 * is returned as the live map, so callers see and can change it directly.
 */
package com.up.ads.manager.loader;

import android.content.Context;

import com.up.ads.adapter.AdAdapter;
import com.up.ads.adapter.common.AdAdapterFactory;
import com.up.ads.adapter.common.AffiliateInfo;
import com.up.ads.manager.config.AdConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 联盟适配器：按广告的 key 创建一次，加载成功的放入已加载表
 */
public class AdapterManager {

    private static AdapterManager instance = new AdapterManager();

    private final Map<String, AdAdapter> adapters = new ConcurrentHashMap<String, AdAdapter>();
    private final Map<String, AdAdapter> loadedAdapters = new ConcurrentHashMap<String, AdAdapter>();
    private final Map<String, Boolean> biddingResults = new ConcurrentHashMap<String, Boolean>();

    public static AdapterManager getInstance() {
        return instance;
    }

    public AdAdapter getAdapter(String adKey) {
        return adapters.get(adKey);
    }

    public Map<String, AdAdapter> getLoadedAdapters() {
        return loadedAdapters;
    }

    public void removeAdapter(String adKey) {
        // Only drops it from the loaded map; the created adapter stays cached and is reused by the
        // next load for this key.
        loadedAdapters.remove(adKey);
    }

    /** 服务端竞价的结果：该广告是否胜出 */
    public void setBiddingResult(String adKey, boolean won) {
        biddingResults.put(adKey, won);
    }

    public void loadAdapter(Context context, AdConfig config, final AffiliateInfo affInfo,
                            final AdLoadListener<AffiliateInfo> callback) {
        final String key = affInfo.getAdKey();
        AdAdapter adapter = adapters.get(key);
        if (adapter == null) {
            AdAdapterFactory factory = AdAdapterFactory.createFactory(config.getAdType());
            adapter = factory == null ? null : factory.createAdapter(context, affInfo.platformName);
            if (adapter == null) {
                // Reported through the callback rather than thrown, both when no factory exists
                // for the type and when the factory has no adapter for the platform name.
                callback.onError(affInfo, "adapter_factory_return_null");
                return;
            }
            adapter.setAffInfo(affInfo);
            // Cached before loading, so a later loadAdapter for the same key reuses it even if
            // this load fails.
            adapters.put(key, adapter);
        }
        final AdAdapter loading = adapter;
        loading.load(new com.up.ads.manager.load.AdLoadListener() {
            @Override
            public void onLoadSuccess(String adKey) {
                // Keyed by the affiliate key captured above; the adKey the adapter passes back is
                // not used.
                loadedAdapters.put(key, loading);
                callback.onLoaded(affInfo);
            }

            @Override
            public void onLoadFailed(String adKey, String message) {
                // A failed reload also removes an adapter that loaded earlier under the same key.
                loadedAdapters.remove(key);
                callback.onError(affInfo, message);
            }
        });
    }
}
