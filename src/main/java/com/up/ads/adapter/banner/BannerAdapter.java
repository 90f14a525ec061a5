/*
 * Holds the state every banner adapter shares: ad type, affiliate config, click listener and load
 * timing. Subclasses call markLoading right before starting a load, then clear loading and set
 * loadTime from their SDK callbacks, and isStillLoading and isValid read these fields.
 */
package com.up.ads.adapter.banner;

import android.view.View;

import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AffiliateInfo;
import com.up.ads.adapter.factory.AdLoadCallback;
import com.up.ads.adapter.factory.BannerListener;
import com.up.ads.tool.AdLog;

public abstract class BannerAdapter {
    /**
     * Defaults to BANNER when setAdType is never called.
     */
    protected AdType adType = AdType.BANNER;
    protected AffiliateInfo affInfo;
    protected BannerListener listener;

    protected boolean loading;
    /**
     * Zero until the first successful load, when a subclass stamps it with the current time.
     */
    protected long loadTime;
    protected long loadStartTime;

    public abstract String getPlatformName();

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }
    public abstract void loadAd(final AdLoadCallback callback);

    public void setAdType(AdType type) {
        adType = type;
    }

    public void setAffInfo(AffiliateInfo affInfo) {
        this.affInfo = affInfo;
    }

    public abstract View getView();

    public abstract void destroy();

    public void markLoading() {
        loadStartTime = System.currentTimeMillis();
        loading = true;
    }

    /**
     * With loadStartTime at t, a check at t+61000 clears the flag and returns false, while one at
     * exactly t+60000 keeps it; if markLoading never ran, loadStartTime is 0, so the result is
     * false.
     */
    public boolean isStillLoading() {
        // A load pending for more than a minute is no longer counted as loading
        if (System.currentTimeMillis() - loadStartTime > 60000) {
            loading = false;
        }
        return loading;
    }

    public void stopLoading() {
        loading = false;
    }

    public AffiliateInfo getAffInfo() {
        return affInfo;
    }

    public boolean isValid() {
        // True once any load has succeeded, since only success callbacks set loadTime; nothing in
        // this class resets it.
        boolean result = loadTime != 0;
        AdLog.debug("BannerAdapter isValid: " + result);
        return result;
    }
}
