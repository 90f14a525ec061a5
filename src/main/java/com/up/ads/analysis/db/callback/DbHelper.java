/*
 * Opens the analytics event database and creates the single EventTable2 table that queued events
 * are stored in.
 */
package com.up.ads.analysis.db.callback;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 事件表 EventTable2 的打开与建表
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // New rows default to sendState 1, level 1 and a zero fail count; IF NOT EXISTS lets
        // onCreate run again after the drop in onUpgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS EventTable2 (ID INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, "
                + "sendState INTEGER DEFAULT 1, value TEXT, msgKey TEXT, level INTEGER DEFAULT 1, date INTEGER, "
                + "failtime INTEGER DEFAULT 0, extra_int INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every stored event: the table is dropped and rebuilt empty
        // rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS EventTable2");
        onCreate(db);
    }
}
