/*
 * Runs the ads SDK's exit ad end to end under Robolectric and prints what happens. It resets SDK
 * state, starts the SDK on a built activity and waits for the online config. It then wraps the
 * exit ad in a subclass with a listener that prints each callback, and waits until the ad is
 * ready. The ad is shown three times; each time the main looper is idled, the started screen is
 * built from its intent and one button is pressed. Finally it waits for the log server's rows and
 * prints how many arrived for each event key.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.up.ads.R;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.exit.inner.InnerExitActivity;
import com.up.ads.manager.config.AdConfigManager;
import com.up.ads.wrapper.exit.UPExitAdListener;
import com.up.ads.wrapper.exit.UPExitWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testsupport.Sdk;

/**
 * A game using the ads SDK's exit ad against the stand-in server: start the SDK, subclass UPExitWrapper, show the
 * exit ad when the player leaves, press its buttons, print what the listener heard. Run:
 * mvn -q test -Dtest=AdsExitExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExitExample {

    /**
     * UPExitWrapper is used through a subclass of its own, the way a game would hold it.
     */
    static class GameExitAd extends UPExitWrapper {
        GameExitAd(Context context) {
            super(context);
        }
    }

    @Test
    public void run() {
        Sdk.freshUpAds();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UPAdsSdk.init(game, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        // InnerExitAd.loadAd reads the same flag: while it is true the exit config is looked up
        // under the local_default key instead of exit_ads.
        Sdk.await("the online config", () -> !AdConfigManager.useLocalDefault);
        System.out.println("SDK inited: " + UPAdsSdk.isInited() + ", user id " + com.up.channel.UpAnalysis.getUserId(game));

        GameExitAd exitAd = new GameExitAd(game);
        exitAd.setUpExitAdListener(new UPExitAdListener() {
            public void onDisplayed() { System.out.println("listener: onDisplayed"); }
            public void onClicked() { System.out.println("listener: onClicked"); }
            public void onClickedMore() { System.out.println("listener: onClickedMore"); }
            public void onExit() { System.out.println("listener: onExit"); }
            public void onCancel() { System.out.println("listener: onCancel"); }
        });
        // Polls isReady, so each show below starts from a loaded ad.
        Sdk.await("the exit ad", exitAd::isReady);
        System.out.println("exit ad ready: " + exitAd.isReady());

        // Three passes in the order more, cancel, yes; every pass shows the ad again and gets a
        // new screen.
        for (int button : new int[]{R.id.ad_inner_exit_list_button_more, R.id.ad_inner_exit_list_button_cancel,
                R.id.ad_inner_exit_list_button_yes}) {
            exitAd.show();
            // Runs the main-thread work queued by show before the started intent is fetched.
            ShadowLooper.idleMainLooper();
            // InnerExitAd.showAd starts its screen from the application context with
            // FLAG_ACTIVITY_NEW_TASK, so the intent is read from the application's shadow rather
            // than the game activity's.
            Intent screen = shadowOf(game.getApplication()).getNextStartedActivity();
            // Robolectric records the start but launches nothing, so the screen is built by hand
            // from the captured intent, keeping its bidder_id and show params as extras.
            InnerExitActivity exitScreen = Robolectric.buildActivity(InnerExitActivity.class, screen).setup().get();
            System.out.println("press " + game.getResources().getResourceEntryName(button));
            exitScreen.findViewById(button).performClick();
            // A button that leaves the screen open is followed by the close view, so the next pass
            // begins without a leftover screen.
            if (!exitScreen.isFinishing()) {
                exitScreen.findViewById(R.id.ad_inner_exit_list_close).performClick();
            }
        }
        // The events reach the log server later than the clicks, so the show-ok row is awaited
        // before the counts are printed.
        Sdk.await("the exit ad events at the log server", () -> Sdk.row("_NEW_ETA_SHOWOK") != null);
        for (String key : new String[]{"_NEW_ETA_SHOW", "_NEW_ETA_SHOWOK", "_NEW_ETA_CLICK_MORE"}) {
            System.out.println("log server received " + key + ": " + Sdk.rows(key).size());
        }
    }
}
