/*
 * Tests UPGameEasyBannerWrapper with the banner_aaa placement, plus direct checks on
 * BannerAdapter. setUp inits for the foreign zone, waits for the BANNER_banner_aaa config, builds
 * an activity and gives it to the wrapper. A shown banner is found as the last child of that
 * activity's content view. Network failure is forced through the static reachable flag on the
 * AdMob AdView.
 */
package com.up.ads.wrapper.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.banner.AdmobBannerAdapter;
import com.up.ads.adapter.banner.AmazonBannerAdapter;
import com.up.ads.adapter.banner.BannerAdapter;
import com.up.ads.adapter.banner.FacebookBannerAdapter;
import com.up.ads.adapter.banner.VkBannerAdapter;
import com.up.ads.adapter.common.AdType;
import com.up.ads.adapter.common.AffiliateInfo;
import com.up.ads.adapter.factory.AdLoadCallback;
import com.up.ads.manager.config.AdConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class UPGameEasyBannerWrapperTest {

    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() {
        Sdk.freshUpAds();
        UPAdsSdk.init(RuntimeEnvironment.getApplication(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        // Config keys join the ad type and the placement id, e.g. BANNER_banner_aaa.
        Sdk.await("the online config", () -> AdConfigManager.getInstance().getConfig("BANNER_banner_aaa") != null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // The wrapper gets the activity before any show call, because the tests look for banners
        // in this activity's content view.
        UPGameEasyBannerWrapper.getInstance().initGameBannerWithActivity(activity);
    }

    private View banner() {
        // Returns the most recently added child, or null when the content view is empty, which the
        // tests read as no banner.
        return content.getChildCount() == 0 ? null : content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void theFirstNetworkThatLoadsIsShownAtTheTopUntilRemoved() {
        UPGameEasyBannerWrapper.getInstance().showTopBannerAtADPlaceId("banner_aaa");
        Sdk.await("the banner", () -> banner() != null);
        // With every network reachable, the AdMob view wins and is laid out with TOP gravity.
        assertTrue(banner() instanceof com.google.android.gms.ads.AdView);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);

        ((com.google.android.gms.ads.AdView) banner()).performAdClick();
        // The click must be recorded as a banner click event whose message names the admob_banner
        // affiliate.
        Sdk.await("the click event", () -> Sdk.row("_NEW_BANNER_CLICK") != null);
        assertTrue(Sdk.row("_NEW_BANNER_CLICK").get("message").contains("__aff_info:admob_banner"));

        UPGameEasyBannerWrapper.getInstance().removeGameBannerAtADPlaceId("banner_aaa");
        // Checked with no wait, so removal must detach the view before the call returns.
        assertNull(banner());
    }

    @Test
    public void aNetworkThatFailsFallsThroughToTheNext() {
        // The flag is static and would carry into later tests in the same JVM, so it is restored
        // in finally.
        com.google.android.gms.ads.AdView.reachable = false;
        try {
            UPGameEasyBannerWrapper.getInstance().showTopBannerAtADPlaceId("banner_aaa");
            Sdk.await("the banner", () -> banner() != null);
            // With AdMob failing, the Facebook view must be shown instead.
            assertTrue(banner() instanceof com.facebook.ads.AdView);
        } finally {
            com.google.android.gms.ads.AdView.reachable = true;
            UPGameEasyBannerWrapper.getInstance().removeGameBannerAtADPlaceId("banner_aaa");
        }
    }

    @Test
    public void aPlacementWithoutConfigShowsNothing() {
        UPGameEasyBannerWrapper.getInstance().showTopBannerAtADPlaceId("banner_nowhere");
        // The absence of a banner can't be awaited, so the test waits a fixed 500 ms before
        // checking that nothing was added.
        long later = System.currentTimeMillis() + 500;
        Sdk.await("a moment", () -> System.currentTimeMillis() > later);
        assertNull(banner());
    }

    @Test
    public void eachAdapterRefusesAConfigWithoutItsPlacementSuffix() {
        List<String> answers = new ArrayList<>();
        for (BannerAdapter adapter : new BannerAdapter[]{new AdmobBannerAdapter(), new FacebookBannerAdapter(),
                new VkBannerAdapter(), new AmazonBannerAdapter()}) {
            // Only the platform name is set, so the info has no placement for any adapter to use.
            AffiliateInfo info = new AffiliateInfo(AdType.BANNER);
            info.platformName = adapter.getPlatformName();
            adapter.setAffInfo(info);
            adapter.loadAd(new AdLoadCallback() {
                @Override
                public void onLoaded() {
                    answers.add("loaded");
                }

                @Override
                public void onFailed(String message) {
                    answers.add("failed");
                }
            });
            // Each adapter must refuse at once and must not mark itself as loading.
            assertFalse(adapter.getPlatformName(), adapter.isStillLoading());
        }
        long later = System.currentTimeMillis() + 500;
        Sdk.await("a moment", () -> System.currentTimeMillis() > later);
        // Neither callback may fire within the 500 ms wait.
        assertEquals("no load started", List.of(), answers);
    }

    @Test
    public void aLoadPendingOverAMinuteIsNoLongerLoading() throws Exception {
        BannerAdapter adapter = new AdmobBannerAdapter();
        // markLoading records loadStartTime; moving it back 61 seconds makes isStillLoading report
        // false, so a load counts as pending for at most a minute.
        adapter.markLoading();
        assertTrue(adapter.isStillLoading());
        java.lang.reflect.Field started = BannerAdapter.class.getDeclaredField("loadStartTime");
        started.setAccessible(true);
        started.setLong(adapter, System.currentTimeMillis() - 61000);
        assertFalse(adapter.isStillLoading());
    }
}
