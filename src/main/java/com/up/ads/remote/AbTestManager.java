/*
 * Fetches A/B placement configs from the server per source and merges them into one JSON string in
 * shared preferences, so fetchConfig can answer from storage across restarts. requestConfig skips
 * the call while one is in flight, or after a successful load unless forced; each response's data
 * object is merged key by key over what was saved, so placements missing from a response keep
 * their earlier values. All sources read and write the same stored JSON.
 */
package com.up.ads.remote;

import android.content.Context;

import com.up.ads.remote.callback.HttpCallback;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.SpHelper;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A/B 测试的广告位配置：按来源（用户）向服务器请求，结果按广告位保存，下次启动仍可用
 */
public class AbTestManager {

    private static final String KEY_ABT_CONFIG = "key_abt_config";
    private static final Map<String, AbTestManager> managers = new ConcurrentHashMap<String, AbTestManager>();

    private volatile boolean requesting;
    private volatile boolean loaded;

    public static AbTestManager forSource(String source) {
        // A null source shares the manager of the empty-string source.
        String key = source == null ? "" : source;
        AbTestManager manager = managers.get(key);
        if (manager == null) {
            manager = new AbTestManager();
            managers.put(key, manager);
        }
        return manager;
    }

    public void requestConfig(final Context context, String gameAccountId, boolean forceToRefresh, int levelZone,
                              String additionInfoKey, String additionInfoValue, int initLevelOrder, String[] necessaryEvents) {
        // && binds tighter than ||: skip if a request is running, or if already loaded and not
        // forced.
        if (requesting || loaded && !forceToRefresh) {
            return;
        }
        requesting = true;
        RemoteRequest.getAbtConfig(context, gameAccountId, forceToRefresh, levelZone, additionInfoKey, additionInfoValue,
                initLevelOrder, necessaryEvents, new HttpCallback<String>() {
                    @Override
                    public void onSuccess(String body) {
                        // Cleared before parsing so a bad response does not block the next
                        // request.
                        requesting = false;
                        try {
                            JSONObject json = new JSONObject(body);
                            JSONObject data = json.optJSONObject("data");
                            // A non-200 status or missing data leaves the saved configs untouched
                            // and loaded unchanged, so an unforced call after a first-time refusal
                            // retries.
                            if (json.optInt("status") != 200 || data == null) {
                                AdLog.warn("abtest config refused: " + body);
                                return;
                            }
                            JSONObject saved = savedConfig(context);
                            for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                                String placement = it.next();
                                // A placement's whole entry is replaced by the newer value; other
                                // saved placements remain.
                                saved.put(placement, data.get(placement));
                            }
                            SpHelper.putString(context, KEY_ABT_CONFIG, saved.toString());
                            // Set only after the save, so a parse error leaves loaded as it was.
                            loaded = true;
                        } catch (Exception e) {
                            AdLog.warn("abtest config unreadable: " + e);
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // loaded is unchanged, so a failed forced refresh keeps the earlier
                        // configs in use.
                        requesting = false;
                    }
                });
    }

    private static JSONObject savedConfig(Context context) {
        try {
            String saved = SpHelper.getString(context, KEY_ABT_CONFIG);
            return saved == null ? new JSONObject() : new JSONObject(saved);
        } catch (Exception e) {
            // Unreadable stored JSON is treated as empty; the next successful save overwrites it.
            return new JSONObject();
        }
    }

    /** 广告位的 A/B 配置，没有时为 null */
    public JSONObject fetchConfig(Context context, String placementId) {
        // Reads and parses storage on every call; null when the placement has no object entry.
        return savedConfig(context).optJSONObject(placementId);
    }
}
