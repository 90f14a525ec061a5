/*
 * Wraps one query Cursor at a time, moving it to the first row whenever a cursor is set and
 * offering row checks and typed column reads.
 */
package com.up.ads.analysis.db.manager;

import android.database.Cursor;

/**
 * 查询结果的读取
 */
public class CursorReader {

    private Cursor cursor;

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        reset();
    }

    /** 当前位置是否有数据 */
    public boolean hasRow() {
        // False with no cursor, no rows, or a position past the last row, so a caller can read
        // rows until moveToNext fails.
        return cursor != null && cursor.getCount() > 0 && !cursor.isAfterLast() && !cursor.isBeforeFirst();
    }

    /** 移到第一行 */
    public void reset() {
        if (cursor != null) {
            cursor.moveToFirst();
        }
    }

    public boolean moveToNext() {
        return cursor != null && cursor.moveToNext();
    }

    /**
     * Moves the cursor itself to that row, so later name-based reads also see that row.
     */
    public int getIntAt(int row, int column) {
        cursor.moveToPosition(row);
        return cursor.getInt(column);
    }

    public int getInt(String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name; a
        // cursor must have been set by setCursor first.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public String getString(String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            // Clearing the field makes later hasRow and moveToNext calls return false instead of
            // touching a closed cursor.
            cursor = null;
        }
    }
}
