/*
 * The list form of InnerExitAd: its display type is "list", and loadAd keeps at most priority ads,
 * or every one found when priority is zero or below.
 */
package com.up.ads.adapter.exit.inner.list;

import android.content.Context;

import com.up.ads.adapter.exit.inner.InnerExitAd;

/**
 * 列表形式的自有退出广告：按优先级取前几个
 */
public class InnerListExitAd extends InnerExitAd {

    private int priority;

    public InnerListExitAd(Context context) {
        super(context);
    }

    /** 列表最多展示几个广告（0：全部） */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String getDisplayType() {
        return "list";
    }

    @Override
    protected int maxAds() {
        // For example, priority 3 caps the load at 3 ads; 0 or a negative value gives
        // Integer.MAX_VALUE, so the cap never stops it.
        return priority > 0 ? priority : Integer.MAX_VALUE;
    }
}
