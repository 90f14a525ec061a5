/*
 * Robolectric tests of HolaAnalysis: the logging overloads and how each one is flattened into the
 * message field, plus extra fields. They also cover the user id from the register server and the
 * listeners told about it, ids kept across restarts, and calls made before init. Sdk.freshHola
 * resets the SDK between starts, and Sdk.row looks up a sent event by name.
 */
package com.norbelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zaltavik.analysis.controller.AnalysisController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class HolaAnalysisTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Sdk.freshHola();
    }

    @Test
    public void eventsInEveryFormReachTheLogServer() {
        HolaAnalysis.init(context, "p100", "ch7");
        // Extras are attached to later events, rendered as [key:value] in the extra field.
        HolaAnalysis.setExtra(Map.of("lvl", "3"));
        HolaAnalysis.log("start");
        HolaAnalysis.log("buy", "gold pack");
        // A map is flattened as [key:value] in the message.
        HolaAnalysis.log(context, "level", Map.of("stage", "2"));
        Map<String, String> step = new HashMap<>(Map.of("s", "1"));
        // Each map in the list becomes key:value followed by ^, all inside one pair of brackets,
        // so the two steps give [s:1^s:2^].
        HolaAnalysis.log("steps", Arrays.asList(step, Map.of("s", "2")));
        // count sends the event with type 2, as checked below.
        HolaAnalysis.count("tap");

        // Events are sent in the background, so the test waits for several of them before reading
        // any.
        Sdk.await("the events", () -> Sdk.row("tap") != null && Sdk.row("steps") != null && Sdk.row("start") != null);
        String userId = HolaAnalysis.getUserId();
        assertEquals("gold pack", Sdk.row("buy").get("message"));
        assertEquals("[stage:2]", Sdk.row("level").get("message"));
        assertEquals("[s:1^s:2^]", Sdk.row("steps").get("message"));
        assertEquals("[lvl:3]", Sdk.row("start").get("extra"));
        assertEquals("2", Sdk.row("tap").get("type"));
        assertEquals("p100", Sdk.row("start").get("pid"));
        assertEquals(userId, Sdk.row("start").get("userId"));
        assertNotNull("the first start checks in", Sdk.row("_CI"));

        HolaAnalysis.clearExtra();
        // clearExtra empties the map that getExtraMap returns.
        assertEquals(0, HolaAnalysis.getExtraMap().size());
    }

    @Test
    public void idsComeFromTheRegisterServerAndListenersHearThem() {
        List<String> heard = new ArrayList<>();
        // Set before init, the customer id must still be reported after it.
        HolaAnalysis.setCustomerId("cust-9");
        HolaAnalysis.init(context, "p100", "ch7");
        // Registered after init, the listener still hears the user id exactly once.
        HolaAnalysis.registGetUserIdListener(heard::add);

        Sdk.await("the user id", () -> !heard.isEmpty());
        assertEquals(Arrays.asList(HolaAnalysis.getUserId()), heard);
        assertFalse(HolaAnalysis.getOpenId(context).isEmpty());
        assertEquals("p100", HolaAnalysis.getProductId());
        assertEquals("cust-9", HolaAnalysis.getCustomerId());

        // The same device and product keep their user id on the next start.
        String userId = HolaAnalysis.getUserId();
        // Resets in-memory state only; the stored ids remain, so the same user id and customer id
        // come back on the next start.
        Sdk.freshHola();
        HolaAnalysis.init(context, "p100", "ch7");
        Sdk.await("the saved customer id", () -> "cust-9".equals(HolaAnalysis.getCustomerId()));
        assertEquals(userId, HolaAnalysis.getUserId(context));
    }

    @Test
    public void aListenerOrUserIdBeforeInitWaitsForTheStart() {
        List<String> heard = new ArrayList<>();
        // Both the user id and the listener are set before init and must wait for the start; the
        // first id heard must equal the SDK's user id.
        AnalysisController.getInstance().setUserId("early");
        HolaAnalysis.registGetUserIdListener(heard::add);
        HolaAnalysis.init(context, "p100", "ch7");
        Sdk.await("the user id", () -> !heard.isEmpty());
        assertEquals(HolaAnalysis.getUserId(), heard.get(0));
    }

    @Test
    public void eventsLoggedBeforeInitAreKeptAndSentAfterIt() {
        // Logged before init, the event is kept and sent once init runs.
        HolaAnalysis.log("early", "before init");
        HolaAnalysis.init(context, "p100", "ch7");
        Sdk.await("the early event", () -> Sdk.row("early") != null);
        assertEquals("before init", Sdk.row("early").get("message"));
    }
}
