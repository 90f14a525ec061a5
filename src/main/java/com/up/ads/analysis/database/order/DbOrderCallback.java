/*
 * Interface for the work a callback order performs, given a database, a cursor reader, or a result
 * flag.
 */
package com.up.ads.analysis.database.order;

import android.database.sqlite.SQLiteDatabase;

import com.up.ads.analysis.db.manager.CursorReader;

public interface DbOrderCallback {

  void runOnDatabase(DbOrder order, SQLiteDatabase db);

  void runOnStore(DbOrder order, CursorReader reader);

  void onDone(DbOrder order, boolean result);

}
