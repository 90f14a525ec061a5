package com.up.ads.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.up.ads.UpBaseSdk;
import com.up.ads.analysis.controller.AnalysisController;
import com.up.ads.analysis.db.callback.DbHelper;
import com.up.channel.UpAnalysis;
import com.zaltavik.analysis.device.DeviceInfo;
import com.zaltavik.analysis.event.Event;
import com.zaltavik.analysis.event.EventEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.Tracking;
import testsupport.Sdk;

@RunWith(RobolectricTestRunner.class)
public class AdsAnalysisTest {

    private static final String APP_KEY = "up_demo_app_key";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Sdk.freshAds();
    }

    private void start() {
        UpBaseSdk.init(context, true);
        Sdk.await("the ads user id", () -> AnalysisController.getInstance().getConfig().userId != null);
    }

    private static void insert(String key, int level) {
        Event event = new Event();
        event.name = key;
        event.eventId = DeviceInfo.generateRandomId();
        event.level = level;
        event.value = EventEncoder.buildRecord(2, 1, System.currentTimeMillis(), key, "", "", event.eventId);
        AnalysisController.getInstance().insertEvent(event);
    }

    private List<Map<String, String>> adsRows(String event) {
        return Sdk.rows(event).stream().filter(r -> APP_KEY.equals(r.get("pid"))).collect(Collectors.toList());
    }

    private SQLiteDatabase database() {
        String name = "channelTable" + DeviceInfo.getProcessNameMd5(context) + ".db";
        return new DbHelper(context, name, null, 4).getWritableDatabase();
    }

    private int count(String where) {
        try (Cursor cursor = database().rawQuery("SELECT count(*) FROM EventTable2 WHERE " + where, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void theUserIdIsIssuedForTheAppKeyAndEventsReachTheLogServer() {
        start();
        String userId = UpAnalysis.getUserId(context);
        assertNotNull(userId);
        assertEquals(APP_KEY, UpAnalysis.getProductId(context));
        assertFalse(UpAnalysis.getOpenId(context).isEmpty());

        insert("ad_shown", 2);
        Sdk.await("the event", () -> !adsRows("ad_shown").isEmpty());
        assertEquals(userId, adsRows("ad_shown").get(0).get("userId"));

        Sdk.freshAds();
        UpBaseSdk.init(context, true);
        assertEquals("kept across a restart", userId, UpAnalysis.getUserId(context));
    }

    @Test
    public void startResetsTheSendStateOfRowsLeftBeingSent() {
        SQLiteDatabase db = database();
        db.execSQL("INSERT INTO EventTable2 (key, sendState, value, msgKey, level, date, failtime) VALUES "
                + "('left_sending', 2, '2\u00011\u00011\u0001left_sending\u0001\u0001\u0001m1;', 'm1', 2, 1, 5)");
        start();
        Sdk.await("the row left being sent", () -> !adsRows("left_sending").isEmpty());
    }

    @Test
    public void rowsOverTheCapAreTrimmedLowestLevelAndOldestFirst() {
        SQLiteDatabase db = database();
        db.beginTransaction();
        for (int i = 0; i < 6010; i++) {
            String key = i < 10 ? "old_low" : i < 20 ? "new_low" : "high";
            int level = i < 20 ? 1 : 3;
            db.execSQL("INSERT INTO EventTable2 (key, sendState, value, msgKey, level, date) VALUES ('" + key
                    + "', 1, '2\u00011\u00011\u0001" + key + "\u0001\u0001\u0001m;', 'm', " + level + ", " + (1000 + i) + ")");
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        start();
        Sdk.await("the first upload", () -> !adsRows("high").isEmpty());
        assertEquals(0, count("key='old_low'"));
        assertEquals("only the check-in row more was trimmed", 9, count("key='new_low'"));
    }

    @Test
    public void rowsTriedMoreThanSixteenTimesAreDropped() {
        SQLiteDatabase db = database();
        db.execSQL("INSERT INTO EventTable2 (key, sendState, value, msgKey, level, date, extra_int) VALUES "
                + "('tried17', 1, '2\u00011\u00011\u0001tried17\u0001\u0001\u0001a;', 'a', 2, 1, 17), "
                + "('tried16', 1, '2\u00011\u00011\u0001tried16\u0001\u0001\u0001b;', 'b', 2, 1, 16)");
        start();
        Sdk.await("the row tried 16 times", () -> !adsRows("tried16").isEmpty());
        assertEquals(0, count("key='tried17'"));
        assertEquals(0, adsRows("tried17").size());
    }

    @Test
    public void aFailedUploadPutsItsRowsBackToBeSentLater() {
        start();
        Sdk.await("the check-in upload", () -> !adsRows("_CI").isEmpty());
        Tracking.failUploads = 3;
        insert("unlucky", 2);
        Sdk.await("the row put back", () -> count("key='unlucky' AND sendState=1 AND extra_int=1 AND failtime>0") == 1);

        // 21 seconds later the row may go again.
        database().execSQL("UPDATE EventTable2 SET failtime = failtime - 21000 WHERE key='unlucky'");
        insert("later", 2);
        Sdk.await("both rows", () -> !adsRows("unlucky").isEmpty() && !adsRows("later").isEmpty());
    }

    @Test
    public void checkInIsDueAgainAfterSixHours() {
        start();
        Sdk.await("the first check-in", () -> adsRows("_CI").size() == 1);

        Sdk.freshAds();
        start();
        insert("second_start", 2);
        Sdk.await("the second start's event", () -> !adsRows("second_start").isEmpty());
        assertEquals(0, adsRows("_CI").size());

        // Six hours later.
        long last = context.getSharedPreferences("up_ads_analysis", Context.MODE_PRIVATE).getLong("sp_key_last_checkin_time", 0);
        context.getSharedPreferences("up_ads_analysis", Context.MODE_PRIVATE).edit()
                .putLong("sp_key_last_checkin_time", last - 6 * 3600 * 1000L).commit();
        Sdk.freshAds();
        start();
        Sdk.await("the check-in after six hours", () -> adsRows("_CI").size() == 1);
    }

    @Test
    public void limitingAdTrackingClearsTheStoredAdvertisingId() {
        start();
        android.content.SharedPreferences store = context.getSharedPreferences("up_ads_analysis", Context.MODE_PRIVATE);
        assertFalse(store.getString("gaid", "").isEmpty());
        context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).edit()
                .putBoolean("limit_ad_tracking", true).commit();
        store.edit().remove("userId").commit(); // not registered yet: the next start registers
        Sdk.freshAds();
        start();
        assertEquals("", store.getString("gaid", null));
    }
}
