/*
 * Fills the tracking helper's shared parameters at init. Package and OS are always added; the
 * Android id and advertising id are added only when no privacy prompt is needed and the stored
 * status is not the Defined value; the analytics token is added when present. It also saves
 * network names as one comma-joined preference and restores them into the ad config manager on a
 * later start.
 */
package com.up.ads.loader;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.Helper;
import com.up.ads.tool.SpHelper;
import com.up.ads.tool.TrackingHelper;
import com.up.channel.UpAnalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 初始化准备：打点公共参数（包名、系统、Android id、广告 id、统计 token），保存与读取联盟名
 */
public class AdInitHelper {

    private static final String KEY_AFF_NAMES = "key_aff_names";

    public static void prepare(final Context context) {
        TrackingHelper.addToConfigMap("__pkg", context.getPackageName());
        TrackingHelper.addToExtraConfigMap("__os", "android");
        if (!AccessPrivacyInfoManager.isPrivacyInfoNeedAsk(context)
                && SpHelper.getInt(context, AccessPrivacyInfoManager.KEY_STATUS)
                != AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined.ordinal()) {
            TrackingHelper.addToExtraConfigMap("__android_id",
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // The advertising id lookup blocks, so it runs on the work pool. The id reaches the
            // config map after prepare returns, and is skipped when tracking is limited or the
            // lookup fails.
            Helper.runInWorkThreadPool(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        if (info != null && !info.isLimitAdTrackingEnabled()) {
                            TrackingHelper.addToConfigMap("__gaid", info.getId());
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
        String token = UpAnalysis.getUserId(context);
        if (!TextUtils.isEmpty(token)) {
            TrackingHelper.addToConfigMap("__sta_token", token);
        }
    }

    public static void saveAffNames(Context context, List<String> affNames) {
        // A null list is saved as empty, so loadConfig then leaves the names unset; ["a","b"] is
        // stored as "a,b".
        SpHelper.putString(context, KEY_AFF_NAMES, affNames == null ? "" : TextUtils.join(",", affNames));
    }

    /** 用上次保存的联盟名 */
    public static void loadConfig(Context context) {
        String saved = SpHelper.getString(context, KEY_AFF_NAMES);
        if (!TextUtils.isEmpty(saved)) {
            // "a,b" becomes the mutable list [a, b]; an empty or missing value leaves the
            // manager's names as they were.
            AdConfigManager.getInstance().setAffNames(new ArrayList<String>(Arrays.asList(saved.split(","))));
        }
    }
}
