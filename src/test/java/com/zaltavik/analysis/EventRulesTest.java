package com.zaltavik.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.norbelor.sdk.HolaAnalysis;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.event.EventEncoder;
import com.zaltavik.analysis.http.session.HttpSession;
import com.zaltavik.analysis.network.NetworkMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;
import standin.Tracking;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Sdk.freshHola();
        HolaAnalysis.init(context, "p100", "ch7");
        Sdk.await("the user id", () -> HolaAnalysis.getUserId() != null);
    }

    @Test
    public void keysMustBeShortPrintableAndSwitchedOnInTheSavedConfig() {
        Sdk.await("the key config", () -> AnalysisController.getInstance().getAppInfo().configMap != null);
        StringBuilder longKey = new StringBuilder();
        for (int i = 0; i < 129; i++) longKey.append('k');

        HolaAnalysis.log(longKey.toString());
        HolaAnalysis.log("caf\u00e9");
        HolaAnalysis.log("blocked_event");
        HolaAnalysis.log(longKey.substring(1));
        Sdk.await("the valid key", () -> Sdk.row(longKey.substring(1)) != null);

        assertNull(Sdk.row(longKey.toString()));
        assertNull(Sdk.row("caf\u00e9"));
        assertNull("switched off by the config", Sdk.row("blocked_event"));
    }

    @Test
    public void valuesAreEscapedAndEncodedIntoTheRecord() {
        HolaAnalysis.log("quote", "it's a;b\u0001c");
        HolaAnalysis.log("map", Map.of("name", "Big boss: 'x', [y]"));
        Sdk.await("both events", () -> Sdk.row("quote") != null && Sdk.row("map") != null);

        assertEquals("it's a;b\u0001c", Sdk.row("quote").get("message"));
        assertEquals("[name:Big_boss___x____y_]", Sdk.row("map").get("message"));
    }

    @Test
    public void aFailedUploadIsRetriedAndEachRowArrivesOnce() {
        Tracking.failUploads = 2;
        HolaAnalysis.log("retried");
        Sdk.await("the retried event", () -> Sdk.row("retried") != null);
        long copies = Tracking.rows.stream().filter(r -> "retried".equals(r.get("event"))).count();
        assertEquals(1, copies);
        assertEquals(0, Tracking.failUploads);
    }

    @Test
    public void aSessionWithoutCallbackRetriesAndAMonitorRegistersAgain() {
        Sdk.await("the first uploads", () -> Sdk.row("_CI") != null);
        Tracking.failUploads = 1;
        Map<String, Object> row = new HashMap<>(Map.of("ID", 1, "value", EventEncoder.buildRecord(2, 1, 1L, "lone", "", "", "k")));
        new HttpSession().submit(new ArrayList<>(List.of(row)));
        Sdk.await("the retried row", () -> Sdk.row("lone") != null);

        List<Boolean> heard = new ArrayList<>();
        NetworkMonitor monitor = new NetworkMonitor();
        monitor.addCallback((connected, wifi) -> heard.add(connected));
        monitor.register(context);
        monitor.unregister(context);
        monitor.register(context);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Sdk.await("the network change", () -> !heard.isEmpty());
    }

    @Test
    public void manyEventsGoUpInBatchesOfAtMostFifty() {
        Sdk.await("the first uploads", () -> Sdk.row("_CI") != null);
        StandInServer server = StandInServer.start();
        int before = (int) server.log.stream().filter(line -> line.endsWith("/log")).count();
        for (int i = 0; i < 120; i++) {
            HolaAnalysis.log("bulk" + i);
        }
        Sdk.await("120 events", () -> Tracking.rows.stream().filter(r -> r.get("event").startsWith("bulk")).count() == 120);
        long uploads = server.log.stream().filter(line -> line.endsWith("/log")).count() - before;
        assertEquals(3, uploads);
    }
}
