/*
 * Thin write wrapper that passes deletes and inserts straight to the SQLiteDatabase it was given
 * and returns the platform's results: the number of rows deleted, or the new row id, with -1 if
 * the insert fails.
 */
package com.lge.lgaccount.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseWriter {

    private SQLiteDatabase database = null;

    public DatabaseWriter(final SQLiteDatabase database) {
        this.database = database;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

}
