/*
 * Keeps log records in a local SQLite table so they can be read back, stamped with a device id,
 * marked and deleted once uploaded, and checked against an upload rule. Each package-level
 * operation takes an exclusive lock on a file in the cache directory, calls the shared LogDatabase
 * wrapper, closes any cursor and releases the lock in a finally block. LogDatabase also
 * synchronizes every call on its own monitor. storeLogs holds the table to 400 rows by dropping
 * the lowest ids first. The upload rule is isEnabled, unless setDelegate supplies another
 * FeatureGate.
 */
package com.meituan.android.common.kitefly;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements FeatureGate so that it can act as its own upload rule when no delegate is set.
 */
class LogCacheStore implements FeatureGate {

    /**
     * Static and volatile, so all instances in the process share one LogDatabase, built once by
     * getDatabase through double-checked locking.
     */
    private static volatile LogDatabase dbInstance;

    private File lockFile;
    /**
     * Overwritten by each lock() call and closed by release(), so one lock()/release() pair must
     * bracket each operation.
     */
    private FileOutputStream lockStream;
    private FileLock fileLock;

    /**
     * When non-null, checkUploadNeeded asks this gate instead of this object's own isEnabled.
     */
    private FeatureGate delegate;

    LogCacheStore(Context context) {
        // The assignment keeps the existing instance, because getDatabase returns it unchanged
        // once it is set.
        dbInstance = getDatabase(context);
        try {
            // Any failure here is swallowed; lock() then fails quietly as well, and operations run
            // without the file lock.
            lockFile = new File(context.getCacheDir(), "kitefly_lock");
            if (!lockFile.exists()) {
                lockFile.getParentFile().mkdirs();
                lockFile.createNewFile();
            }
        } catch (Throwable ignore) {
            // do nothing here
        }
    }

    /**
     * The second null check inside the synchronized block stops two threads that both saw null
     * from building two helpers.
     */
    private static LogDatabase getDatabase(Context context) {
        if (dbInstance == null) {
            synchronized (LogDatabase.class) {
                if (dbInstance == null) {
                    dbInstance = new LogDatabase(context);
                }
            }
        }
        return dbInstance;
    }

    /**
     * FileChannel.lock() blocks until it gets an exclusive lock on the whole file, which also
     * holds off other processes that use the same file. Opening a FileOutputStream truncates the
     * file, which stays empty anyway. Errors are swallowed so that the caller goes ahead.
     */
    private void lock() {
        try {
            lockStream = new FileOutputStream(lockFile);
        } catch (Throwable ignore) {
        }
        try {
            fileLock = lockStream.getChannel().lock();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Releases the lock before closing its stream; failures, such as a null lock after a failed
     * lock(), are ignored.
     */
    private void release() {
        try {
            fileLock.release();
        } catch (Throwable ignore) {
        }
        try {
            lockStream.close();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Groups rows by the value read from index 6 and returns one list per distinct value. A null
     * or empty type reads every row at or above the minimum level. On any error the map holds what
     * was gathered up to that point, so it may be partial or empty.
     */
    Map<String, List<CachedLog>> loadLogsByType(String type) {
        Cursor cursor = null;
        Map<String, List<CachedLog>> filesLogsMap = new HashMap<String, List<CachedLog>>();
        try {
            lock();
            if (TextUtils.isEmpty(type)) {
                cursor = dbInstance.queryAll();
            } else {
                cursor = dbInstance.queryByType(type);
            }
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CachedLog cachedLog = new CachedLog();
                    // Indexes follow the projection order of queryByType and queryAll: 0 id, 1
                    // content, 2 time, 3 uploaded, 4 type, 5 level, 6 env.
                    cachedLog.priority = Integer.parseInt(cursor.getString(0));
                    cachedLog.tags = cursor.getString(1);
                    cachedLog.timestamp = Long.parseLong(cursor.getString(2));
                    cachedLog.content = cursor.getString(3);
                    cachedLog.type = cursor.getString(4);
                    cachedLog.retryCount = Integer.parseInt(cursor.getString(5));
                    cachedLog.fileName = cursor.getString(6);
                    final String logFileName = cachedLog.fileName;
                    // A new list is made only on the first row with a given key; later rows append
                    // to the same list.
                    List<CachedLog> logList = filesLogsMap.get(logFileName);
                    if (logList == null) {
                        logList = new ArrayList<CachedLog>();
                    }
                    logList.add(cachedLog);
                    filesLogsMap.put(logFileName, logList);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {

        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable ignore) {
            }
            release();
        }
        return filesLogsMap;
    }

    /**
     * Returns true for null or empty input without touching the database; otherwise returns true
     * only when every insert succeeded.
     */
    boolean storeLogs(List<JSONObject> jsonList) {
        if (jsonList == null || jsonList.size() == 0) {
            return true;
        }
        boolean success = true;
        final int inputLength = jsonList.size();
        try {
            lock();
            // Caps the batch at 400, the same bound the trim below keeps for the table.
            if (inputLength >= 400) {
                jsonList = jsonList.subList(0, 400);
            }
            // Frees only as many rows as the batch needs. With 350 rows stored and 100 incoming,
            // 400 - 350 = 50 is less than 100, so the 50 oldest rows go before the insert.
            // inputLength is the size before the cap.
            if (400 - dbInstance.count() < inputLength) {
                trimOldest(inputLength - (400 - dbInstance.count()));
            }
            for (JSONObject jsonObject : jsonList) {
                // JSONObject.getString throws when a key is missing; the catch turns that into
                // false, and rows inserted earlier in the loop stay in the table.
                final String type = jsonObject.getString("type");
                final String content = jsonObject.getString("tags");
                final String time = jsonObject.getString("ts");
                final int level = jsonObject.getInt("level");
                final String env = jsonObject.getString("env");
                if (TextUtils.isEmpty(type)) {
                    System.err.println("store log error because type is empty");
                    // Returns early with rows already inserted kept; the finally block still
                    // releases the lock.
                    return false;
                }
                if (TextUtils.isEmpty(content)) {
                    System.err.println("store log error because content is empty");
                    return false;
                }
                final ContentValues values = new ContentValues();
                // The "tags" value is stored in the content column and "ts" in the time column;
                // the uploaded flag starts at "0".
                values.put("content", content);
                values.put("uploaded", "0");
                values.put("time", time);
                values.put("type", type);
                values.put("env", env);
                values.put("level", level);
                // The non-short-circuit & runs every insert and still records any single failure.
                success = success & dbInstance.insertLog(values);
            }
        } catch (Throwable t) {
            success = false;
        } finally {
            release();
        }
        return success;
    }

    /**
     * Returns at most one entry, keyed by type, and only when that type has rows; otherwise the
     * map is empty. A null type throws on type.equals.
     */
    Map<String, Boolean> checkUploadNeeded(String type) {
        Map<String, Boolean> isUploadNeeded = new HashMap<String, Boolean>();
        // countByType takes and releases the file lock itself, and isEnabled locks again through
        // queryMin, so the lock is never nested here.
        Map<String, Integer> typeCountMap = countByType();
        for (Map.Entry<String, Integer> entry : typeCountMap.entrySet()) {
            if (type.equals(entry.getKey())) {
                int count = entry.getValue();
                if (delegate != null) {
                    isUploadNeeded.put(entry.getKey(), delegate.isEnabled(type, count));
                } else {
                    isUploadNeeded.put(entry.getKey(), isEnabled(type, count));
                }
            }
        }
        return isUploadNeeded;
    }

    /**
     * Writes deviceId into the env JSON of each row of this type whose deviceId is empty, one
     * update per row.
     */
    void fillDeviceId(String type, String deviceId) {
        Cursor cursor = null;
        try {
            lock();
            cursor = dbInstance.queryByType(type);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    // Reads columns 0 and 6 by the projection order of queryByType, so id and env.
                    String env = cursor.getString(6);
                    JSONObject jsonObject = new JSONObject(env);
                    // getString throws when the key is missing; the catch then ends the loop and
                    // the remaining rows are left unchanged.
                    if (TextUtils.isEmpty(jsonObject.getString("deviceId"))) {
                        jsonObject.put("deviceId", deviceId);
                        ContentValues values = new ContentValues();
                        values.put("env", jsonObject.toString());
                        dbInstance.updateById(id, values);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable ignore) {

            }
            release();
        }
    }

    /**
     * A successful upload sets the flag to "1", and deleteUploaded then removes every row flagged
     * "1", this one included. A failed upload sets it back to "0" and keeps the row.
     */
    void markUploaded(String id, boolean success) {
        try {
            lock();
            ContentValues values = new ContentValues();
            values.put("uploaded", success ? "1" : "0");
            dbInstance.updateRecordById(id, values);
            dbInstance.deleteUploaded();
        } catch (Throwable e) {
        } finally {
            release();
        }
    }

    /**
     * Runs inside storeLogs' lock and takes none itself; failures are ignored, so the insert goes
     * ahead anyway.
     */
    private void trimOldest(int count) {
        try {
            dbInstance.deleteOldest(count);
        } catch (Throwable e) {
        }
    }

    void setDelegate(FeatureGate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isEnabled(String type, int count) {
        boolean isEnabled;
        // Eleven or more rows is enough on its own; ten is not.
        boolean countExceeded = count > 10;
        boolean timeExceeded;
        try {
            // This is the oldest time over all rows, whatever their type. On an empty table MIN
            // yields NULL, parsing fails and queryMin returns -1, which makes the difference huge
            // and the rule true.
            long firstTime = queryMin("time");
            // Stored times are in seconds, so both sides of the 20-minute rule are seconds.
            timeExceeded = (System.currentTimeMillis() / 1000L - firstTime) > 20 * 60L;
        } catch (Throwable e) {
            // Any failure counts as timed out, which lets an upload go ahead rather than hold logs
            // back.
            timeExceeded = true;
        }
        isEnabled = countExceeded || timeExceeded;
        return isEnabled;
    }

    /**
     * Row count per type from a GROUP BY query; the level filter is not applied, so the counts
     * include rows below the minimum level.
     */
    private Map<String, Integer> countByType() {
        Map<String, Integer> typeCountMap = new HashMap<String, Integer>();
        Cursor cursor = null;
        try {
            lock();
            cursor = dbInstance.countGroupedByType();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final String type = cursor.getString(0);
                    final int count = cursor.getInt(1);
                    typeCountMap.put(type, count);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable ignore) {

            }
            release();
        }
        return typeCountMap;
    }

    /**
     * Returns the deleted row count, or -1 when the delete throws.
     */
    int deleteByType(String type) {
        int rows = -1;
        try {
            lock();
            rows = dbInstance.deleteByType(type);
        } catch (Throwable e) {

        } finally {
            release();
        }
        return rows;
    }

    /**
     * Returns -1 when there is no row, the value is NULL or not numeric, or the query fails. The
     * column name goes into the SQL text itself, so callers must pass a real column name.
     */
    private long queryMin(String column) {
        long firstTime = -1;
        Cursor cursor = null;
        try {
            lock();
            cursor = dbInstance.queryMinOf(column);
            if (cursor != null && cursor.moveToFirst()) {
                firstTime = Long.parseLong(cursor.getString(0));
            }
        } catch (Throwable e) {

        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable ignore) {

            }
            release();
        }
        return firstTime;
    }

    /**
     * Because dbInstance is static, this sets the level filter of queryByType and queryAll for
     * every instance.
     */
    void setMinLevel(int level) {
        if (dbInstance != null) {
            dbInstance.level = level;
        }
    }

    /**
     * Each method holds syncLock for the database call, logs exceptions and returns false, -1 or
     * null instead of throwing. Returned cursors belong to the caller, who must close them.
     */
    private static class LogDatabase {
        private final byte[] syncLock = new byte[0];
        private final SQLiteOpenHelper openHelper;

        /**
         * Default minimum level for the filtered queries; volatile so that a change from
         * setMinLevel is seen by other threads.
         */
        volatile int level = 4;

        LogDatabase(Context context) {
            // Schema version 3. SQLiteOpenHelper calls onUpgrade when a stored database has a
            // lower version, and here that drops and recreates the table, losing every cached row.
            this.openHelper = new SQLiteOpenHelper(context, "kitefly_log_cache", null, 3) {

                @Override
                public void onCreate(SQLiteDatabase db) {
                    createTable(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    dropTable(db);
                    onCreate(db);
                }

                private void createTable(SQLiteDatabase db) {
                    // AUTOINCREMENT makes ids keep rising, which deleteOldest relies on to find
                    // the oldest rows.
                    final String sql = "CREATE TABLE log(id INTEGER PRIMARY KEY AUTOINCREMENT,content TEXT,time TEXT,uploaded TEXT,type TEXT,level TEXT,env INTEGER)";
                    db.execSQL(sql);
                }

                private void dropTable(SQLiteDatabase db) {
                    final String sql = "DROP TABLE IF EXISTS log";
                    db.execSQL(sql);
                }

            };
        }

        boolean insertLog(ContentValues values) {
            synchronized (syncLock) {
                try {
                    final SQLiteDatabase db = openHelper.getWritableDatabase();
                    if (db == null) {
                        return false;
                    }
                    // SQLiteDatabase.insert returns -1 on failure instead of throwing, hence the
                    // check.
                    long rowId = db.insert("log", null, values);
                    return rowId != -1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        Cursor queryByType(String type) {
            synchronized (syncLock) {
                try {
                    final SQLiteDatabase db = openHelper.getReadableDatabase();
                    if (db == null) {
                        return null;
                    }
                    // Rows must match the type and have level at or above the current level field.
                    return db.query("log", new String[]{"id", "content", "time", "uploaded", "type", "level", "env"},
                            "type = ? AND level >= ?", new String[]{type, String.valueOf(level)}, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        Cursor queryAll() {
            synchronized (syncLock) {
                try {
                    final SQLiteDatabase db = openHelper.getReadableDatabase();
                    if (db == null) {
                        return null;
                    }
                    return db.query("log", new String[]{"id", "content", "time", "uploaded", "type", "level", "env"},
                            "level >= ?", new String[]{String.valueOf(level)}, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }

        int count() {
            synchronized (syncLock) {
                Cursor ret = null;
                try {
                    final SQLiteDatabase db = openHelper.getReadableDatabase();
                    if (db == null) {
                        return -1;
                    }
                    // Counts by fetching every id and taking the cursor's row count; -1 means the
                    // count could not be made.
                    ret = db.query("log", new String[]{"id"}, null, null, null, null, null, null);
                    return ret.getCount();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (ret != null) {
                            ret.close();
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                return -1;
            }

        }

        int updateById(String id, ContentValues values) {
            synchronized (syncLock) {
                try {
                    final SQLiteDatabase db = openHelper.getWritableDatabase();
                    if (db == null) {
                        return -1;
                    }
                    // SQLiteDatabase.update returns the number of rows changed; 0 means no row had
                    // this id.
                    return db.update("log", values, "id = ?", new String[]{id});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }
        }

        int updateRecordById(String id, ContentValues values) {
            synchronized (syncLock) {
                try {
                    final SQLiteDatabase db = openHelper.getWritableDatabase();
                    if (db == null) {
                        return -1;
                    }
                    // Same update as updateById; markUploaded uses this one for the uploaded flag.
                    return db.update("log", values, "id = ?", new String[]{id});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }
        }

        int deleteUploaded() {
            synchronized (syncLock) {
                try {
                    // Deletes every row flagged "1", including any left by earlier calls.
                    return openHelper.getWritableDatabase().delete("log", "uploaded = ?", new String[]{"1"});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }
        }

        Cursor countGroupedByType() {
            Cursor cursor = null;
            synchronized (syncLock) {
                try {
                    // The cursor is returned after the monitor is released; countByType reads and
                    // closes it under the file lock.
                    cursor = openHelper.getWritableDatabase().rawQuery("select type, COUNT(DISTINCT id) from log GROUP BY type", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return cursor;
        }

        int deleteByType(String type) {
            synchronized (syncLock) {
                try {
                    return openHelper.getWritableDatabase().delete("log", "type=?",
                            new String[]{type});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }
        }

        Cursor queryMinOf(String column) {
            Cursor cursor = null;
            synchronized (syncLock) {
                try {
                    // The column name is joined into the SQL expression itself, unlike the bound
                    // arguments elsewhere.
                    cursor = openHelper.getWritableDatabase().query("log", new String[]{"MIN(" + column + ")"}, null, null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return cursor;
        }

        void deleteOldest(int count) {
            synchronized (syncLock) {
                Cursor cursor = null;
                try {
                    final SQLiteDatabase db = openHelper.getWritableDatabase();
                    // Picks the count lowest ids, which are the oldest inserts; a count of 0
                    // selects no rows.
                    cursor = db.query("log", new String[]{"id"}, null, null, null, null, "id ASC", "" + count);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // Deletes one row per statement; an error stops the loop and leaves
                            // the remaining rows in place.
                            db.delete("log", "id=?", new String[]{cursor.getString(0)});
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
    }

}
