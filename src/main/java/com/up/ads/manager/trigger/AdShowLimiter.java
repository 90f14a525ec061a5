/*
 * Enforces per-placement show limits using a count and a last-show time stored under keys derived
 * from the placement key; recordShow must be called after each show for canShow to see it.
 */
package com.up.ads.manager.trigger;

import android.content.Context;
import android.text.format.DateUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.manager.config.AdConfig;
import com.up.ads.tool.SpHelper;

/**
 * 广告位的展示限制：每天最多几次（max_daily），两次之间至少隔多久（min_interval，毫秒）
 */
public class AdShowLimiter {

    public static boolean canShow(AdConfig config) {
        Context context = UPAdsSdk.getContext();
        String key = "show_" + config.getKey();
        long last = SpHelper.getLong(context, key + "_last");
        // The stored count applies only if the last show was today, so it restarts at local
        // midnight without a separate reset write.
        int today = DateUtils.isToday(last) ? SpHelper.getInt(context, key + "_count") : 0;
        int maxDaily = config.getMaxDailyShows();
        return (maxDaily <= 0 || today < maxDaily)
                && System.currentTimeMillis() - last >= config.getMinShowInterval();
    }

    public static void recordShow(AdConfig config) {
        Context context = UPAdsSdk.getContext();
        String key = "show_" + config.getKey();
        long last = SpHelper.getLong(context, key + "_last");
        int today = DateUtils.isToday(last) ? SpHelper.getInt(context, key + "_count") : 0;
        // Example: a last show yesterday with a stored count of 3 makes the stored count 1.
        SpHelper.putInt(context, key + "_count", today + 1);
        SpHelper.putLong(context, key + "_last", System.currentTimeMillis());
    }
}
