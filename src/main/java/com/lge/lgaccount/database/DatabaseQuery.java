/*
 * Read helpers over a shared SQLiteDatabase. query returns an open cursor positioned on the first
 * row. The two single-column helpers read column 0 of the first matching row as a blob, either raw
 * or converted with ArrayUtil.toObject. Those helpers close their cursor, log any exception and
 * return null when nothing matches or a step throws.
 */
package com.lge.lgaccount.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lge.lib.logging.Logger;
import com.lge.lib.util.ArrayUtil;

public class DatabaseQuery {

    private SQLiteDatabase database = null;

    public DatabaseQuery(final SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Throws instead of returning null; the caller owns the returned cursor and must close it.
     */
    public Cursor query(final String table, final String[] columns, final String where, final String[] selectionArgs) throws Exception {
        Cursor cursor = null;

        if (table == null) {
            throw new Exception("Invalid table");
        }

        cursor = database.query(table, columns, where, selectionArgs, null, null, null);
        if (cursor == null) {
            throw new Exception("Invalid cursor");
        }

        cursor.moveToFirst();
        return cursor;
    }

    public Object queryObject(final String table, final String column, final String where, final String[] selectionArgs) {
        Object object = null;
        Cursor cursor = null;

        try {
            cursor = query(table, new String[] { column }, where, selectionArgs);

            // Only the first row is read, and further matching rows are ignored.
            if (cursor.moveToFirst()) {
                object = ArrayUtil.toObject(cursor.getBlob(0));
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return object;
    }

    public byte[] queryBlob(final String table, final String column, final String where, final String[] selectionArgs) {
        byte[] blob = null;
        Cursor cursor = null;

        try {
            cursor = query(table, new String[] { column }, where, selectionArgs);

            // As in queryObject, an empty result leaves blob null rather than throwing.
            if (cursor.moveToFirst()) {
                blob = cursor.getBlob(0);
            }
        } catch (Exception e) {
            Logger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return blob;
    }

}
