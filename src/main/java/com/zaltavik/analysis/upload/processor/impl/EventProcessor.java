/*
 * Drains waiting events from the EventTable2 SQLite table to the server. upload queues a poll
 * request and schedules pollTask on the inherited handler unless a poll is already scheduled or
 * running. pollTask waits until the listener reports a userId, then turns each queued poll into a
 * database order and drops polls that come too close together. queryEvents runs as that order: it
 * trims the table, takes up to 200 waiting rows, marks them sendState '2' and submits them to the
 * HttpSession. onRequestComplete then deletes delivered rows or returns failed ones to '1' with a
 * fail time and a raised fail count, and polls again.
 */
package com.zaltavik.analysis.upload.processor.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.up.ads.analysis.database.order.DbOrder;
import com.up.ads.analysis.database.order.DbOrderCallback;
import com.up.ads.analysis.db.manager.CursorReader;
import com.up.ads.analysis.http.session.HttpRequest;
import com.up.ads.analysis.http.session.RequestCallback;
import com.up.ads.analysis.session.SerialTaskQueue;
import com.up.ads.analysis.session.db.PollRequest;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.http.session.HttpSession;
import com.zaltavik.analysis.sdk.api.SdkConfig;
import com.zaltavik.analysis.upload.DbInsertListener;
import com.zaltavik.analysis.upload.EventCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 事件上传：轮询数据库中待发送的事件，交给 {@link HttpSession} 发送，发送后删除或标记重发。
 */
public class EventProcessor extends SerialTaskQueue<PollRequest> implements EventCache, RequestCallback {

    /**
     * Time of the last poll turned into a database order, taken from currentTimeMillis; 0 until
     * the first one.
     */
    private long lastRequestTime;
    /**
     * Drives the periodic cleanup in queryEvents: one in every 5 queries purges rows that failed
     * too often, one in every 10 enforces the size cap.
     */
    private int queryCount;
    /**
     * Set once the poll has given up waiting for a userId; while it is set, polls do not ask the
     * listener again until onUserIdChanged clears it.
     */
    private boolean userIdRequested;
    /**
     * Once true it stays true, so the userId check is skipped for the rest of this instance's
     * life.
     */
    private boolean userIdReady;
    /**
     * Whether the last query left rows waiting; used to decide whether another poll follows a
     * finished request.
     */
    private boolean hasPendingEvents;

    private final HttpSession session;
    private DbInsertListener listener;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            lockRead();
            // Moving from scheduled to executing under the lock makes upload calls during this run
            // only queue their request, which the loop below picks up.
            scheduled = false;
            executing = true;
            unlockRead();

            boolean goon = true;
            // Without a listener the userId gate is skipped; while waiting for a userId, queued
            // polls stay in the queue for a later run.
            if (listener != null && !userIdReady) {
                if (!userIdRequested) {
                    userIdReady = listener.hasUserId();
                }
                if (!userIdReady) {
                    userIdRequested = true;
                    goon = false;
                    if (SdkConfig.logEnabled) {
                        Logger.log("upload waits for the userId");
                    }
                }
            }

            while (goon) {
                PollRequest request = null;
                lockRead();
                if (queue.size() > 0) {
                    request = queue.remove(0);
                } else {
                    goon = false;
                    executing = false;
                }
                unlockRead();

                if (request != null && listener != null) {
                    // A poll whose timestamp lies within 20 of the previous order time is dropped,
                    // so bursts of upload calls lead to one query.
                    if (lastRequestTime > 0 && Math.abs(request.timestamp - lastRequestTime) < 20) {
                        continue;
                    }
                    lastRequestTime = System.currentTimeMillis();
                    // Queries run as database orders; an exception is only printed, so one failed
                    // query does not stop later polls.
                    listener.addCallbackOrder(new DbOrderCallback() {
                        @Override
                        public void runOnDatabase(DbOrder order, SQLiteDatabase db) {
                            try {
                                queryEvents(db);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void runOnStore(DbOrder order, CursorReader reader) {
                        }

                        @Override
                        public void onDone(DbOrder order, boolean result) {
                        }
                    }, null);
                }
            }

            lockRead();
            // Also clears executing when the loop never ran because the poll is waiting for a
            // userId.
            executing = false;
            unlockRead();
        }
    };

    public EventProcessor() {
        session = new HttpSession();
        session.setCallback(this);
    }

    private int count(SQLiteDatabase db, String sql) {
        CursorReader reader = new CursorReader();
        reader.setCursor(db.rawQuery(sql, null));
        // Returns the first column of the first row, or 0 for an empty result.
        int count = reader.hasRow() ? reader.getIntAt(0, 0) : 0;
        reader.close();
        return count;
    }

    void queryEvents(SQLiteDatabase db) {
        if (db == null) {
            return;
        }
        // Read before queryCount is raised: counts 0 and 10 both purge and check the cap, count 5
        // only purges.
        boolean isOutput = queryCount % 10 == 0;
        if (queryCount % 5 == 0) {
            // extra_int rises by one on each failed send, so rows that failed more than 16 times
            // are purged.
            db.execSQL("Delete from EventTable2 WHERE extra_int > 16");
        }

        // Waiting rows have sendState '1' and either never failed or failed more than 20 000 ms
        // ago; a row that failed 5 s ago is skipped until later.
        String where = " WHERE sendState='1' AND (failtime=0 OR " + System.currentTimeMillis() + "-failtime>" + 20 + "*1000)";
        int waitingCount = count(db, "SELECT count(*) FROM EventTable2" + where);
        queryCount++;

        // Example: with 6 500 waiting rows, the 500 with the lowest level and oldest date are
        // deleted and the count is read again.
        if (isOutput && waitingCount > 6000) {
            String ids = "SELECT id FROM EventTable2" + where + " ORDER  BY level ASC, date ASC LIMIT " + (waitingCount - 6000) + " OFFSET 0 ";
            db.execSQL("Delete from EventTable2 WHERE ID in (" + ids + ")");
            waitingCount = count(db, "SELECT count(*) FROM EventTable2" + where);
        }

        if (waitingCount <= 0) {
            return;
        }
        CursorReader reader = new CursorReader();
        // Sends the highest level and newest rows first, 200 at most per query.
        Cursor cursor = db.rawQuery("SELECT ID,key,value FROM EventTable2" + where
                + " ORDER  BY level DESC, date DESC, failtime ASC LIMIT 200  OFFSET 0 ", null);
        reader.setCursor(cursor);
        List rows = new ArrayList();
        StringBuilder ids = new StringBuilder();
        while (reader.hasRow()) {
            HashMap item = new HashMap();
            item.put("ID", reader.getInt("ID"));
            item.put("key", reader.getString("key"));
            item.put("value", reader.getString("value"));
            rows.add(item);
            ids.append(reader.getInt("ID")).append(',');
            reader.moveToNext();
        }
        reader.close();
        if (rows.isEmpty()) {
            return;
        }
        // Drops the trailing comma, e.g. "3,7," becomes "3,7".
        ids.deleteCharAt(ids.length() - 1);
        // Marking the rows '2' before submitting takes them out of the waiting set, so the next
        // query cannot send them again; only onRequestComplete deletes them or puts them back.
        db.execSQL("UPDATE EventTable2 set sendState='2' WHERE ID IN (" + ids + ")");
        if (SdkConfig.verboseLogEnabled) {
            Logger.log("queryEvents, rows to send: " + ids);
        }
        // Example: 450 waiting rows minus a batch of 200 leaves 250, so hasPendingEvents becomes
        // true.
        waitingCount -= rows.size();
        session.submit(rows);

        hasPendingEvents = waitingCount > 0;
        // Polls again after 10 ms only while the session does not hold several requests and the
        // network is up; otherwise onRequestComplete carries on.
        if (hasPendingEvents && !session.hasMultipleRequests() && listener.isNetworkConnected()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upload();
                }
            }, 10);
        }
    }

    // ------ RequestCallback

    @Override
    public void onRequestComplete(final HttpRequest request, final boolean success) {
        // Without a listener no database order can be made, and the rows are left as they are.
        if (listener == null) {
            return;
        }
        listener.addCallbackOrder(new DbOrderCallback() {
            @Override
            public void runOnDatabase(DbOrder order, SQLiteDatabase db) {
                // On success the ids are the order's param, which is request.getEventIds() passed
                // below; on failure only the request's failed ids are used.
                String ids = success ? (String) order.param : request.getFailedIds();
                if (ids != null && ids.endsWith(",")) {
                    ids = ids.substring(0, ids.length() - 1);
                }
                if (ids != null && ids.length() > 0) {
                    String where = " WHERE ID IN (" + ids + ")";
                    if (success) {
                        db.execSQL("DELETE FROM  EventTable2" + where);
                    } else {
                        // Failed rows return to the waiting state with the current fail time, so
                        // the query skips them for the next 20 s, and their fail count rises.
                        db.execSQL("UPDATE  EventTable2 set extra_int = extra_int + 1, sendState='1',failtime= "
                                + System.currentTimeMillis() + where);
                    }
                }
                // && binds tighter than ||: polls again when rows remain and the session does not
                // hold several requests, or when no request is left at all.
                if (hasPendingEvents && !session.hasMultipleRequests() || session.getRequestCount() == 0) {
                    upload();
                }
            }

            @Override
            public void runOnStore(DbOrder order, CursorReader reader) {
            }

            @Override
            public void onDone(DbOrder order, boolean result) {
            }
        }, request.getEventIds());
    }

    @Override
    public boolean isConnected() {
        // With no listener the connection counts as up.
        return listener == null || listener.isNetworkConnected();
    }

    // ------ EventCache

    @Override
    public void setListener(DbInsertListener listener) {
        this.listener = listener;
    }

    @Override
    public void upload() {
        // Skips the poll while the session queue holds more than 16 entries, so unsent batches do
        // not pile up.
        if (session.getQueueSize() <= 16) {
            lockWrite();
            queue.add(PollRequest.create());
            // When a poll is already scheduled or running, the request is only queued and that run
            // picks it up.
            boolean busy = executing || scheduled;
            if (!busy) {
                scheduled = true;
            }
            unlockWrite();
            if (!busy) {
                handler.postDelayed(pollTask, 10);
            }
        }
    }

    @Override
    public void onUserIdChanged() {
        // Resumes only a poll that gave up waiting for a userId; otherwise there is nothing to
        // restart.
        if (userIdRequested) {
            userIdRequested = false;
            upload();
        }
    }
}
