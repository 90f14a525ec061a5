/*
 * Tests the exit ad through GameExit, a minimal subclass of UPExitWrapper. setUp waits until the
 * EXIT_exit_ads config is present and online, builds the wrapper on an activity and attaches a
 * listener that records each callback in `heard`. `show` waits for readiness, shows the ad, runs
 * pending main-looper tasks, then builds InnerExitActivity from the intent started on the
 * application.
 */
package com.up.ads.wrapper.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.up.ads.R;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.exit.inner.InnerExitActivity;
import com.up.ads.manager.config.AdConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class UPExitWrapperTest {

    /** A game's exit ad: the SDK leaves the subclass to the game. */
    static class GameExit extends UPExitWrapper {
        GameExit(Context context) {
            super(context);
        }
    }

    /**
     * Records callbacks in the order they fire, so the tests compare exact sequences.
     */
    private final List<String> heard = new ArrayList<>();
    private GameExit exit;

    @Before
    public void setUp() {
        Sdk.freshUpAds();
        UPAdsSdk.init(RuntimeEnvironment.getApplication(), UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);
        Sdk.await("the online config", () -> AdConfigManager.getInstance().getConfig("EXIT_exit_ads") != null
                && !AdConfigManager.useLocalDefault);
        exit = new GameExit(Robolectric.buildActivity(Activity.class).setup().get());
        exit.setUpExitAdListener(new UPExitAdListener() {
            @Override
            public void onDisplayed() {
                heard.add("displayed");
            }

            @Override
            public void onClicked() {
                heard.add("clicked");
            }

            @Override
            public void onClickedMore() {
                heard.add("more");
            }

            @Override
            public void onExit() {
                heard.add("exit");
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        });
    }

    private InnerExitActivity show() {
        Sdk.await("the exit ad", exit::isReady);
        exit.show();
        // Runs pending main-looper tasks, so the exit screen's start is recorded before it is
        // read.
        ShadowLooper.idleMainLooper();
        // The exit screen is started from the application context, not from the activity the
        // wrapper was built on.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InnerExitActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(InnerExitActivity.class, started).setup().get();
    }

    @Test
    public void theExitAdShowsAndTheUserExits() {
        InnerExitActivity screen = show();
        screen.findViewById(R.id.ad_inner_exit_list_button_yes).performClick();
        // Exactly "displayed" then "exit", with no other callbacks.
        assertEquals(List.of("displayed", "exit"), heard);
        // The yes button must also finish the exit screen.
        assertTrue(screen.isFinishing());
        Sdk.await("the show events", () -> Sdk.row("_NEW_ETA_SHOW") != null && Sdk.row("_NEW_ETA_SHOWOK") != null);
        // The show-ok event's message must name the exit_list affiliate.
        assertTrue(Sdk.row("_NEW_ETA_SHOWOK").get("message").contains("__aff_info:exit_list"));
    }

    @Test
    public void cancelMoreAndAListItemClick() {
        InnerExitActivity screen = show();
        screen.findViewById(R.id.ad_inner_exit_list_button_more).performClick();
        ListView list = screen.findViewById(R.id.ad_inner_exit_list_list);
        // populateItems makes the ListView create its rows, so getChildAt returns a view.
        shadowOf(list).populateItems();
        assertEquals(3, list.getAdapter().getCount());
        // The free button of the second row must open that item's link in a new activity.
        list.getChildAt(1).findViewById(R.id.ad_inner_exit_list_item_free).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://game.example/space", opened.getDataString());
        screen.findViewById(R.id.ad_inner_exit_list_button_cancel).performClick();
        // The callbacks arrive in click order: more, then the list item, then cancel.
        assertEquals(List.of("displayed", "more", "clicked", "cancel"), heard);
        Sdk.await("the click events", () -> Sdk.row("_NEW_ETA_CLICK_LIST") != null && Sdk.row("_NEW_ETA_CLICK_MORE") != null);
    }

    @Test
    public void withoutAnExitPlacementThereIsNoExitAd() {
        // Removes the config from the manager's live list, which must make isReady false at once
        // and record a not-found event with ad type exit_ads.
        AdConfigManager.getInstance().getConfigs().removeIf(config -> config.getKey().equals("EXIT_exit_ads"));
        assertFalse(exit.isReady());
        Sdk.await("the not-found event", () -> Sdk.row("_NEW_NT_FOUND_ADID") != null);
        assertTrue(Sdk.row("_NEW_NT_FOUND_ADID").get("message").contains("__ad_type:exit_ads"));
    }
}
