/*
 * Demo activity: binds the banner wrapper to itself, then shows the "banner_aaa" placement at the
 * top.
 */
package com.up.ads.demo;

import android.app.Activity;
import android.os.Bundle;

import com.up.ads.wrapper.banner.UPGameEasyBannerWrapper;

/**
 * 横幅示例：打开时在顶部显示横幅，关闭时移除
 */
public class BannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UPGameEasyBannerWrapper.getInstance().initGameBannerWithActivity(this);
        UPGameEasyBannerWrapper.getInstance().showTopBannerAtADPlaceId("banner_aaa");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the same placement id shown in onCreate so the banner does not outlive this
        // activity.
        UPGameEasyBannerWrapper.getInstance().removeGameBannerAtADPlaceId("banner_aaa");
    }
}
