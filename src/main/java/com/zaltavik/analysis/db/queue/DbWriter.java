/*
 * Queues database orders from any thread and runs them on one background looper thread, grouping
 * consecutive inserts into a single transaction. open must run first, because it builds the
 * helper, the fair read/write lock, the empty order list and the handler that addOrder posts to.
 * addOrder appends an order and posts writeTask 50 ms later unless a run is in progress or already
 * scheduled. writeTask opens the database lazily, then drains the list from the head until it is
 * empty. Inserts are committed together and the observer for each touched table is told once;
 * queries, void calls and update, reset or delete orders run one per loop turn and report through
 * the order's own callback.
 */
package com.zaltavik.analysis.db.queue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analysis.database.order.DbOrder;
import com.up.ads.analysis.database.order.DbOrderType;
import com.up.ads.analysis.db.callback.DbCallback;
import com.up.ads.analysis.db.callback.DbHelper;
import com.up.ads.analysis.db.manager.CursorReader;
import com.up.ads.analysis.db.manager.DbManager;
import com.zaltavik.analysis.device.Logger;
import com.zaltavik.analysis.sdk.api.SdkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 数据库写入任务的管理
 */
public class DbWriter implements DbManager {

    /**
     * Keyed by table name, so a later registration for a table replaces the earlier one; only
     * tables touched by a committed insert batch are notified.
     */
    private Map<String, DbCallback> observers = new ConcurrentHashMap<>();// 数据库表和监听器
    /**
     * Pending orders in arrival order; an order already in the list by equals is not added twice,
     * and the list exists only after open.
     */
    private List<DbOrder> orders;                    // 数据库操作
    private DbHelper dbHelper;                      // 数据库的打开类
    private SQLiteDatabase database;                    // 数据库的句柄
    /**
     * Set by addOrder when it posts writeTask and cleared when writeTask starts, so further
     * addOrder calls during the 50 ms wait do not post another task.
     */
    private volatile boolean writeScheduled;                              // 是否已安排延迟写入任务
    /**
     * True while writeTask drains the list; addOrder does not post while it is set, because the
     * running loop picks up newly added orders itself.
     */
    private boolean writing;                                       // 是否有正在入库的操作
    /**
     * Becomes true once getWritableDatabase returns an open handle; until then every writeTask run
     * tries to open the database again.
     */
    private boolean dbReady;                            // 数据库是否可读写

    // 锁机制
    private Handler mHandler;
    private ReadWriteLock rwLock;
    private Lock writeLock;
    private Lock readLock;

    @Override
    public void open(Context context, String dbName, int dbVersion) {
        dbHelper = new DbHelper(context, dbName, null, dbVersion);
        // A fair lock, so waiting threads get it roughly in the order they asked.
        rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();

        orders = new ArrayList<>();

        // Every order runs on this single background thread, so database work never runs in
        // parallel here.
        HandlerThread mHandlerThread = new HandlerThread("channelSDK");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void addOrder(DbOrder order) {
        // busy and delayScheduled are read under the lock that guards the list, so the decision to
        // post matches the list state seen in this call.
        writeLock.lock();
        if (!orders.contains(order)) {
            orders.add(order);
        }
        boolean busy = writing;
        boolean delayScheduled = writeScheduled;
        if (!busy && !delayScheduled) {
            writeScheduled = true;
        }
        writeLock.unlock();

        // Posting happens after unlock; the 50 ms delay lets several quick addOrder calls pile up
        // so that the first run can batch their inserts.
        if (!busy && !delayScheduled) {
            mHandler.postDelayed(writeTask, 50);
        }
    }

    @Override
    public void registerCallback(String tablename, DbCallback dbObserver) {
        if (tablename != null && dbObserver != null) {
            if (observers == null) {
                observers = new ConcurrentHashMap<>();
            }
            // Null table names or observers are ignored; an existing observer for the same table
            // is replaced.
            observers.put(tablename, dbObserver);
        }
    }


    private Runnable writeTask = new Runnable() {
        @Override
        public void run() {
            // Cleared first so that an addOrder arriving while this run starts can schedule a new
            // run.
            writeScheduled = false;
            if (!dbReady) {
                try {
                    // If opening throws or yields a closed handle, dbReady stays false and the
                    // orders stay queued until a later addOrder posts another run.
                    database = dbHelper.getWritableDatabase();
                    dbReady = (database != null && database.isOpen());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (dbReady) {
                // ready
                List<DbOrder> inserts = new ArrayList<>();
                writing = true;
                boolean running = true;

                // Each turn takes either a run of consecutive inserts from the head or exactly one
                // other order, e.g. list [insert A, insert B, query C, insert D] gives turn one
                // {A, B}, turn two C, turn three {D}, and turn four ends the loop.
                while (running) {
                    inserts.clear();
                    DbOrder others = null;

                    readLock.lock();
                    if (orders.size() > 0) {
                        // 从队首连续取出插入操作；遇到其他操作则停下，留待下一轮处理
                        others = orders.get(0);
                        // After this loop, others is null if the list emptied, otherwise the first
                        // non-insert order, which stays queued when inserts were taken this turn.
                        while (others.type == DbOrderType.ALYDBOrderTypeInsertData) {
                            inserts.add(others);
                            orders.remove(others);
                            others = null;
                            if (orders.size() <= 0) {
                                break;
                            }
                            others = orders.get(0);
                        }

                        // Only when the head itself was not an insert is that single order taken
                        // out now, to be run in this turn.
                        if (inserts.size() == 0) {
                            orders.remove(others);
                        }

                    } else {
                        // An empty list ends the loop, and writing is cleared while the lock is
                        // held so addOrder sees it together with the empty list.
                        running = false;
                        writing = false;
                    }
                    readLock.unlock();

                    if (running) {
                        boolean committed = false;
                        try {
                            if (inserts.size() > 0) {
                                List<String> tablenames = null;
                                if (observers != null) {
                                    tablenames = new ArrayList<>();
                                }

                                // All inserts of a turn share one transaction: either every
                                // statement commits, or on any throw the transaction is ended
                                // without success and the batch is dropped, not requeued.
                                database.beginTransaction();
                                try {
                                    if (SdkConfig.verboseLogEnabled) {
                                        Logger.log("开始插入数据：" + inserts.size());
                                    }
                                    for (DbOrder dbOrder : inserts) {
                                        if (!TextUtils.isEmpty(dbOrder.sql)) {
                                            database.execSQL(dbOrder.sql);
                                        }
                                        // Table names are gathered without duplicates so each
                                        // observer is called at most once per batch.
                                        if (observers != null && !TextUtils.isEmpty(dbOrder.tableName)) {
                                            if (tablenames != null && !tablenames.contains(dbOrder.tableName)) {
                                                tablenames.add(dbOrder.tableName);
                                            }
                                        }
                                    }
                                    database.setTransactionSuccessful();
                                    database.endTransaction();
                                    // Tells the catch block that endTransaction already ran, so an
                                    // exception thrown by an observer does not end the transaction
                                    // again.
                                    committed = true;
                                    if (SdkConfig.verboseLogEnabled) {
                                        Logger.log("完成插入数据：" + inserts.size());
                                    }

                                    // Observers run on this writer thread, after the commit.
                                    if (observers != null && tablenames.size() > 0) {
                                        for (String tablename : tablenames) {
                                            DbCallback observer = observers.get(tablename);
                                            if (observer != null) {
                                                observer.onKeyCommitted(tablename);
                                            }
                                        }
                                    }

                                    if (SdkConfig.verboseLogEnabled) {
                                        Logger.log("====数据插入运行完成===");
                                    }
                                } catch (Throwable throwable) {
                                    if (!committed) {
                                        try {
                                            database.endTransaction();
                                        } catch (Throwable e) {
                                        }
                                    }
                                    throwable.printStackTrace();
                                } finally {
                                    inserts.clear();
                                }
                            } else if (others != null) {
                                // 执行其他操作 select/delete/update/void
                                if (!TextUtils.isEmpty(others.sql)
                                        && others.type == DbOrderType.ALYDBOrderTypeQueryData) {
                                    Cursor cursor = null;
                                    try {
                                        // When the order has a callback, the reader goes to
                                        // runOnStore and the loop continues at once; otherwise the
                                        // cursor is closed here.
                                        cursor = database.rawQuery(others.sql, null);
                                        CursorReader reader = new CursorReader();
                                        reader.setCursor(cursor);
                                        if (others.callback != null) {
                                            others.callback.runOnStore(others, reader);
                                            continue;
                                        }
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                } else if (others.type == DbOrderType.ALYDBOrderTypeExeVoidCall) {
                                    if (others.callback != null) {
                                        // Void-call orders hand the callback the open database
                                        // handle on this thread so it can run its own statements.
                                        others.callback.runOnDatabase(others, database);
                                        continue;
                                    }
                                } else if (!TextUtils.isEmpty(others.sql)
                                        && (others.type == DbOrderType.ALYDBOrderTypeUpdateData
                                        || others.type == DbOrderType.ALYDBOrderTypeResetSendState
                                        || others.type == DbOrderType.ALYDBOrderTypeDeleteData)) {
                                    // result only says whether execSQL returned without throwing;
                                    // the exception itself is dropped and reaches onDone as false.
                                    boolean result = false;
                                    try {
                                        database.execSQL(others.sql);
                                        result = true;
                                    } catch (Exception e) {
                                    }
                                    if (others.callback != null) {
                                        others.callback.onDone(others, result);
                                        continue;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // A failure in one turn is logged and the loop goes on with the next
                            // order.
                            e.printStackTrace();
                        }
                    }
                }
                writing = false;
            }
        }
    };

}
