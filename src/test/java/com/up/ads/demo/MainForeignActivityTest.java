/*
 * Drives the demo's launcher screen under Robolectric against a reset SDK and checks what each
 * button leads to. setUp builds the main activity. `open` clicks a button, checks that the
 * recorded intent targets the expected screen, then builds that screen from the same intent. The
 * ids, the online config and ad loads show up only after a delay, so every test polls with
 * Sdk.await before it asserts.
 */
package com.up.ads.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.up.ads.UpBaseSdk;
import com.up.channel.UpAnalysis;
import com.vungle.warren.Vungle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class MainForeignActivityTest {

    private MainForeignActivity main;

    @Before
    public void setUp() {
        Sdk.freshUpAds();
        main = Robolectric.buildActivity(MainForeignActivity.class).setup().get();
    }

    private String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if the id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private <T extends Activity> T open(int button, Class<T> screen) {
        main.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the screen
        // its own click started; if the click started nothing the result is null and the next line
        // throws.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built with the clicked intent and taken through create, start and resume,
        // as a real launch would be.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void theAppStartsTheSdkAndShowsTheThreeIds() {
        // All three fields must be non-empty together, because they fill in at different times and
        // a one-shot check would race.
        Sdk.await("the three ids", () -> !text(main, R.id.tvToken).isEmpty() && !text(main, R.id.tvGaid).isEmpty()
                && !text(main, R.id.tvOpenId).isEmpty());
        assertTrue("not an EU user: the SDK starts for the foreign zone", UpBaseSdk.baseFlavorIsForeign());
        // The token and GAID fields must equal the SDK's own values exactly, not formatted copies
        // of them.
        assertEquals(UpAnalysis.getUserId(main), text(main, R.id.tvToken));
        assertEquals(com.up.ads.tool.DeviceInfoHelper.getGaid(main), text(main, R.id.tvGaid));
    }

    @Test
    public void eachScreenOpensAndTheBannerScreenShowsABanner() {
        Sdk.await("the sdk", com.up.ads.UPAdsSdk::isInited);
        open(R.id.btnInterstitial, InterstitialActivity.class);
        open(R.id.btnVideo, VideoActivity.class);
        BannerActivity banner = open(R.id.btnBanner, BannerActivity.class);
        // Shows the banner only once useLocalDefault has turned false, so banner_aaa is looked up
        // in the online config and not the local default.
        Sdk.await("the online config", () -> !com.up.ads.manager.config.AdConfigManager.useLocalDefault);
        com.up.ads.wrapper.banner.UPGameEasyBannerWrapper.getInstance().showTopBannerAtADPlaceId("banner_aaa");
        android.view.ViewGroup content = banner.findViewById(android.R.id.content);
        // The banner is attached to the screen's content view, so any child appearing there counts
        // as a loaded banner.
        Sdk.await("the banner", () -> content.getChildCount() > 0);
    }

    @Test
    public void theInterstitialScreenLoadsThenShows() {
        Sdk.await("the online config", () -> !com.up.ads.manager.config.AdConfigManager.useLocalDefault);
        InterstitialActivity screen = open(R.id.btnInterstitial, InterstitialActivity.class);
        screen.findViewById(R.id.buttonLoadInter).performClick();
        // The toast text is the only sign of a successful load; after it the show button must be
        // enabled, and it disables itself once clicked.
        Sdk.await("the load toast", () -> "sample_inter load success".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.buttonShowInter).isEnabled());
        screen.findViewById(R.id.buttonShowInter).performClick();
        assertFalse(screen.findViewById(R.id.buttonShowInter).isEnabled());
        // The interstitial counts as played only when its close event row has been recorded.
        Sdk.await("the interstitial played", () -> Sdk.row("_NEW_IL_CLOSE") != null);
    }

    @Test
    public void theVideoScreenLoadsThenShowsAndPaysCoins() {
        Sdk.await("the online config", () -> !com.up.ads.manager.config.AdConfigManager.useLocalDefault);
        VideoActivity screen = open(R.id.btnVideo, VideoActivity.class);
        screen.findViewById(R.id.btnLoad).performClick();
        Sdk.await("the video loaded", () -> screen.findViewById(R.id.btnVideo).isEnabled());
        // Either placement id being playable on Vungle is accepted before the click, so the click
        // finds an ad ready.
        Sdk.await("the demo's own placement", () -> Vungle.canPlayAd("DEMO_DOMESTIC") || Vungle.canPlayAd("SAMPLE_VIDEO"));
        screen.findViewById(R.id.btnVideo).performClick();
        // The reward shows only in the coin TextView, which must read exactly "300 coins".
        Sdk.await("the reward", () -> "300 coins".equals(text(screen, R.id.coin)));
    }
}
