/*
 * Queues database orders from any thread and runs them on one background HandlerThread against a
 * SQLite database that is opened on first use. addOrder appends to a shared pending list and posts
 * a flush task after 50 ms, unless a flush is already running or scheduled. The flush task drains
 * the list: a run of consecutive insert orders shares one transaction, and each other order runs
 * on its own. open must be called before addOrder, because it creates the helper, locks, list and
 * handler. After an insert batch commits, callbacks registered under a table name are told that
 * table changed.
 */
package com.up.ads.analysis.db.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analysis.config.debug.DebugFlags;
import com.up.ads.analysis.db.callback.DbCallback;
import com.up.ads.analysis.db.callback.DbHelper;
import com.up.ads.analysis.database.order.DbOrder;
import com.up.ads.analysis.database.order.DbOrderType;
import com.zaltavik.analysis.device.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Sqlite操作
 */
public class SqliteDbManager implements DbManager {

    /**
     * Handler on the thread created by open; flushTask runs on it, so all database work happens on
     * that single thread.
     */
    private Handler handler;
    private DbHelper dbHelper;//数据库打开工具
    private SQLiteDatabase database;
    private ReadWriteLock rwLock;
    private Lock readLock;
    private Lock writeLock;
    /**
     * Orders not yet run, in arrival order, guarded by rwLock; addOrder uses List.contains to skip
     * an order that is already queued.
     */
    private List<DbOrder> pendingOrders;
    /**
     * True while flushTask is draining the list; addOrder then skips posting, because the running
     * loop will also pick up newly added orders.
     */
    private boolean flushing;
    /**
     * Set when a flush is posted and cleared when it starts, so addOrder keeps at most one delayed
     * flush pending.
     */
    private boolean flushScheduled;
    /**
     * Becomes true once getWritableDatabase returns an open database; until then every flush tries
     * to open it again.
     */
    private boolean dbOpened;
    /**
     * Created on the first registerCallback; after a commit, its keys are matched against the
     * table names of the inserted orders.
     */
    private Map<String, DbCallback> resultCallbacks;

    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so that addOrder can post a new flush once this run's loop has ended.
            flushScheduled = false;
            // The database is opened here on the background thread rather than in open; on failure
            // the run returns early and the orders stay queued for the next flush.
            if (!dbOpened) {
                try {
                    database = dbHelper.getWritableDatabase();
                    dbOpened = (database != null && database.isOpen());
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            if (!dbOpened) return;
            boolean running = true;
            DbOrder nextOrder;
            List<DbOrder> insertOrders = new ArrayList<DbOrder>();
            flushing = true;

            // Each pass takes, under the lock, either the run of insert orders at the head of the
            // list or one other order, and then executes it outside the lock.
            while (running) {
                insertOrders.clear();
                readLock.lock();
                if (pendingOrders.size() > 0) {
                    nextOrder = pendingOrders.get(0);
                    // Collects consecutive inserts from the head: with a queue of insert A, insert
                    // B, update C, the batch is A and B, and C stays at the head for the next
                    // pass.
                    while (nextOrder.type == DbOrderType.ALYDBOrderTypeInsertData) {
                        insertOrders.add(nextOrder);
                        pendingOrders.remove(nextOrder);
                        if (pendingOrders.size() > 0) {
                            nextOrder = pendingOrders.get(0);
                        } else {
                            nextOrder = null;
                            break;
                        }
                    }
                    // The head is not an insert, so it is taken alone: it is removed here and run
                    // below as nextOrder.
                    if (insertOrders.size() == 0) {
                        pendingOrders.remove(nextOrder);
                    }
                } else {
                    // An empty list ends the loop; flushing is cleared while the lock is still
                    // held, so a later addOrder sees the manager idle and posts a new flush.
                    nextOrder = null;
                    running = false;
                    flushing = false;
                }
                readLock.unlock();

                if (running) {
                    try {
                        if (insertOrders.size() > 0) {
                            List<String> resultKeys = null;
                            // Table names are collected only when at least one callback has been
                            // registered.
                            if (resultCallbacks != null) resultKeys = new ArrayList<String>();
                            // The whole batch shares one transaction: if any statement throws,
                            // endTransaction runs without setTransactionSuccessful and every
                            // insert in the batch is rolled back.
                            database.beginTransaction();
                            boolean transactionEnded = false;
                            try {
                                if (DebugFlags.debugEnabled)
                                    Logger.log("开始插入数据：" + insertOrders.size());
                                for (DbOrder order : insertOrders) {
                                    if (!TextUtils.isEmpty(order.sql)) {
                                        database.execSQL(order.sql);
                                    }
                                    // Each table name is added only once, so its callback fires
                                    // once per committed batch even when several orders target the
                                    // same table.
                                    if (resultCallbacks != null && !TextUtils.isEmpty(order.tableName) && resultKeys != null && !resultKeys.contains(order.tableName)) {
                                        resultKeys.add(order.tableName);
                                    }
                                }
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                transactionEnded = true;
                                if (DebugFlags.debugEnabled)
                                    Logger.log("完成插入数据：" + insertOrders.size());

                                // Callbacks run only after endTransaction, so listeners observe
                                // committed rows; they run on the background thread.
                                if (resultKeys != null && resultKeys.size() > 0) {
                                    for (String key : resultKeys) {
                                        DbCallback callback = resultCallbacks.get(key);
                                        if (callback != null) callback.onKeyCommitted(key);
                                    }
                                }
                                if (DebugFlags.debugEnabled) Logger.log("====数据插入运行完成===");
                            } catch (Throwable exp) {
                                // transactionEnded prevents a second endTransaction when the
                                // exception came from a callback after the commit.
                                if (!transactionEnded) {
                                    try {
                                        database.endTransaction();
                                    } catch (Throwable exp2) {
                                    }
                                }
                                exp.printStackTrace();
                            } finally {
                                insertOrders.clear();
                            }
                        } else if (nextOrder != null) {
                            // A query passes its open cursor, wrapped in a CursorReader, to the
                            // order's runOnStore. Here the cursor is closed only when there is no
                            // callback or the query throws; otherwise the callback receives it
                            // open.
                            if (!TextUtils.isEmpty(nextOrder.sql) && nextOrder.type == DbOrderType.ALYDBOrderTypeQueryData) {//查询语句，需要回调
                                Cursor cursor = null;
                                try {
                                    cursor = database.rawQuery(nextOrder.sql, null);
                                    CursorReader reader = new CursorReader();
                                    reader.setCursor(cursor);
                                    if (nextOrder.callback != null) {
                                        nextOrder.callback.runOnStore(nextOrder, reader);
                                    } else {
                                        if (cursor != null) cursor.close();
                                    }
                                } catch (Exception exp) {
                                    exp.printStackTrace();
                                    if (cursor != null) cursor.close();
                                }
                            } else if (nextOrder.type == DbOrderType.ALYDBOrderTypeExeVoidCall) {//执行自定义的回调
                                if (nextOrder.callback != null)
                                    nextOrder.callback.runOnDatabase(nextOrder, database);
                            } else if (!TextUtils.isEmpty(nextOrder.sql) &&
                                    (nextOrder.type == DbOrderType.ALYDBOrderTypeUpdateData
                                            || nextOrder.type == DbOrderType.ALYDBOrderTypeResetSendState
                                            || nextOrder.type == DbOrderType.ALYDBOrderTypeDeleteData)) {
                                // result records only whether execSQL threw; the exception is
                                // swallowed, and onDone receives false.
                                Boolean result = false;
                                try {
                                    database.execSQL(nextOrder.sql);
                                    result = true;
                                } catch (Exception exp) {
                                }
                                if (nextOrder.callback != null)
                                    nextOrder.callback.onDone(nextOrder, result);
                            }
                        }
                    } catch (Throwable exp) {
                        // A failure in any single order is printed, and the loop continues with
                        // the next order.
                        exp.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void open(Context context, String dbName, int version) {
        // Only the helper is built here; the database file itself is opened by flushTask.
        dbHelper = new DbHelper(context, dbName, null, version);
        rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();
        pendingOrders = new ArrayList<>();
        // Each manager gets its own HandlerThread, whose looper runs flush tasks one at a time.
        HandlerThread thread = new HandlerThread("channelSDK");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void addOrder(DbOrder order) {
        writeLock.lock();
        if (!pendingOrders.contains(order)) pendingOrders.add(order);
        // busy and scheduled are read under the lock; the post happens after unlocking.
        boolean busy = flushing;
        boolean delayScheduled = flushScheduled;
        writeLock.unlock();
        if (!busy && !delayScheduled) {
            flushScheduled = true;
            // The 50 ms delay lets orders added in quick succession be handled in one run, so
            // consecutive inserts can share a single transaction.
            handler.postDelayed(flushTask, 50);
        }
    }

    @Override
    public void registerCallback(String registerKey, DbCallback callback) {
        // A null key or null callback is ignored.
        if (registerKey == null || callback == null) return;
        if (resultCallbacks == null) resultCallbacks = new ConcurrentHashMap<String, DbCallback>();
        // There is one callback per key; registering again under the same key replaces the earlier
        // callback.
        resultCallbacks.put(registerKey, callback);
    }
}
