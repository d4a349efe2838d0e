/*
 * Holds one process-wide SQLite connection and lazily builds a single DatabaseQuery and
 * DatabaseWriter over it, all behind static synchronized methods. The connection opens on first
 * use at the path given to setDatabasePath, or otherwise at a per-user path derived from
 * UserHandle.myUserId.
 */
package com.lge.lgaccount.database;

import android.database.sqlite.SQLiteDatabase;
import android.os.UserHandle;

import com.lge.lib.logging.Logger;
import com.lge.lib.util.StringUtil;

import java.lang.reflect.Method;

public class DatabaseManager {

    private static SQLiteDatabase database = null;
    private static DatabaseQuery query = null;
    private static DatabaseWriter writer = null;
    private static String path = null;

    /** The file that AccountDatabaseHelper creates; the same path on a device. */
    public static synchronized void setDatabasePath(final String databasePath) {
        path = databasePath;
    }

    public static synchronized DatabaseQuery getQuery() {
        // Once made, the query and writer objects are cached for good and keep the connection they
        // were built with. So setDatabasePath must be called before the first getQuery or
        // getWriter to take effect.
        query = (query != null) ? (query) : (new DatabaseQuery(openDatabase()));
        return query;
    }

    public static synchronized DatabaseWriter getWriter() {
        writer = (writer != null) ? (writer) : (new DatabaseWriter(openDatabase()));
        return writer;
    }

    private static synchronized SQLiteDatabase openDatabase() {

        // Opens a new connection on first use or after the previous one was closed. Recursive
        // triggers are enabled on each new connection, so triggers fired from within other
        // triggers also run.
        if ((database == null) || (database.isOpen() == false)) {
            final String path = (DatabaseManager.path != null) ? DatabaseManager.path : getDatabasePath();
            Logger.verbose("open database (%s)", path);

            database = SQLiteDatabase.openOrCreateDatabase(path, null);
            database.execSQL("PRAGMA recursive_triggers=ON;");
        }

        return database;
    }

    private static synchronized void closeDatabase() {

        if ((database != null) && (database.isOpen() == true)) {
            Logger.verbose("close database");

            database.close();
            database = null;
        }
    }

    // UserHandle.myUserId() is looked up by reflection; falls back to user 0
    private static String getDatabasePath() {
        String path = null;

        try {
            final Class<?> userHandle = UserHandle.class;
            final Method method = userHandle.getMethod("myUserId");
            final Integer userId = (Integer) method.invoke(userHandle);

            // For example, user 10 gives /data/user/10/com.lge.lgaccount/databases/lg_account.db.
            path = StringUtil.format("/data/user/%d/com.lge.lgaccount/databases/lg_account.db", userId.intValue());
        } catch (Exception e) {
            Logger.logException(e);
            path = StringUtil.format("/data/user/%d/com.lge.lgaccount/databases/lg_account.db", 0);
        }

        return path;
    }

    @Override
    public void finalize() {

        try {
            closeDatabase();
            super.finalize();
        } catch (Throwable e) {
            Logger.logException(e);
        }
    }

}
