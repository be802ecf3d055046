/*
 * Caches log events in a local SQLite table and decides when they should be uploaded. Each public
 * operation takes an exclusive lock on a file in the app cache directory, runs calls on the shared
 * LogDatabase, then releases the lock in a finally block. Rows are stored with uploaded set to
 * "0"; markUploaded changes the flag and then deletes every row whose flag is "1". needsUpload
 * reports true when more than five rows match or the newest time is over twenty minutes old.
 */
package com.meituan.android.common.babel.cache;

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
import java.util.List;

public class LogCacheStore implements UploadChecker{

    /**
     * One LogDatabase per process, shared by every instance; volatile so the double-checked
     * creation in getDatabase publishes it fully.
     */
    private static volatile LogDatabase database = null;
    private File lockFile;
    /**
     * Hold the lock taken by the latest lock() call until release() frees it and closes the
     * stream.
     */
    private FileLock fileLock;
    private FileOutputStream lockStream;
    private UploadChecker delegate;

    /**
     * Creates the database helper once; the Context given on the first call is the one it keeps.
     */
    private static LogDatabase getDatabase(Context context) {
        if(database==null){
            synchronized (LogDatabase.class){
                if(database==null){
                    database = new LogDatabase(context);
                }
            }
        }
        return database;
    }

    public LogCacheStore(Context context){
        database = getDatabase(context);
        initLockFile(context);
    }

    /**
     * Creates an empty file named lock in the cache directory when it is absent; errors are
     * printed, not thrown.
     */
    private void initLockFile(Context context) {
        try {
            lockFile = new File(context.getCacheDir(), "lock");
            if(!lockFile.exists()) {
                lockFile.getParentFile().mkdirs();
                lockFile.createNewFile();
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening a FileOutputStream truncates the file, which does not matter since only the lock is
     * used; FileChannel.lock() blocks until the exclusive lock is granted. Errors are printed and
     * the caller then goes on without the lock.
     */
    private void lock() {
        try {
            lockStream = new FileOutputStream(lockFile);
            fileLock = lockStream.getChannel().lock();
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    private void release() {
        try {
            // A lock that lock() did not get (null, or one left from an earlier call) is skipped,
            // so the stream is still closed.
            if (fileLock != null && fileLock.isValid()) {
                fileLock.release();
            }
            lockStream.close();
        } catch(Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty type lists every row, otherwise only rows of that type. Columns are read by
     * index in the order id, content, time, uploaded, type that the query methods request, with id
     * and time parsed from text. Any failure, such as a time that is not a number, drops the rows
     * read so far and returns an empty list; the cursor is closed and the lock released either
     * way.
     */
    public List<LogRecord> queryLogs(String type) {
        Cursor cursor = null;
        List<LogRecord> list = new ArrayList<LogRecord>();
        try {
            lock();
            if(TextUtils.isEmpty(type)){
                cursor = database.queryAll();
            }else {
                cursor = database.queryByType(type);
            }
            if(cursor!=null&&cursor.moveToFirst()){
                do{
                    LogRecord record = new LogRecord();
                    record.id = Integer.parseInt(cursor.getString(0));
                    record.content = cursor.getString(1);
                    record.time = Long.parseLong(cursor.getString(2));
                    record.uploaded = cursor.getString(3);
                    record.type = cursor.getString(4);
                    list.add(record);
                }while(cursor.moveToNext());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return new ArrayList<LogRecord>();
        }finally {
            if(cursor!=null){
                cursor.close();
            }
            release();
        }
        return list;
    }

    /**
     * Returns false without touching the database when type or content is empty; time is stored as
     * given, as text.
     */
    public boolean saveLog(String type, String content,String time) {
        boolean result = false;
        if(TextUtils.isEmpty(type)){
            System.err.println("store log error because type is empty");
            return result;
        }else if(TextUtils.isEmpty(content)){
            System.err.println("store log error because content is empty");
            return result;
        }
        try{
            lock();
            ContentValues values = new ContentValues();
            values.put("content",content);
            // New rows start as not uploaded.
            values.put("uploaded","0");
            values.put("time",time);
            values.put("type",type);
            long id = database.insert(values);
            // LogDatabase.insert gives -1 when the insert fails or no database could be opened.
            result = (id!=-1);
        } catch (Throwable e) {
            // the log is not stored
        }finally {
            release();
        }
        return result;
    }

    /**
     * A delegate, when present, decides instead of this store's own count and age rule.
     */
    public boolean isUploadNeeded(String type){
        return delegate!=null?delegate.needsUpload(type):this.needsUpload(type);
    }

    /**
     * Passing true makes the delete step remove that row along with any other row already marked
     * "1"; false keeps the row with its flag reset to "0". The update and delete run under one
     * file lock.
     */
    public void markUploaded(String id,boolean uploaded){
        try{
            lock();
            ContentValues values = new ContentValues();
            values.put("uploaded",uploaded?"1":"0");
            LogCacheStore.this.sync();
            database.update(id,values);
            LogCacheStore.this.sync();
            database.deleteUploaded();
            LogCacheStore.this.sync();
        }catch(Throwable e)
        {
            e.printStackTrace();
        } finally {
            release();
        }
    }

    private void sync(){
    }

    /**
     * Returns the column's maximum parsed as a long, or -1 when the query fails or the table is
     * empty: MAX over no rows yields null, Long.parseLong throws, and the catch keeps -1.
     */
    private long getMaxValue(String filed){
        long value = -1;
        Cursor cursor = null;
        try {
            cursor = database.queryMax(filed);
            if(cursor!=null&&cursor.moveToFirst()){
                value = Long.parseLong(cursor.getString(0));
            }
        } catch (Throwable e) {
            // no value available
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Example: six matching rows pass the count check (6 > 5); three rows whose newest time is 25
     * minutes old pass the age check, since that exceeds 20*60*1000 ms. The age check uses the
     * newest time over all rows whatever the tag, and an empty table gives -1, so it passes. An
     * exception leaves the result false.
     */
    @Override
    public boolean needsUpload(String tag) {
        boolean flushOnCount = false;
        boolean flushOnTime = false;
        boolean shouldUpload = false;
        try {
            lock();
            // Both count methods return -1 when the database cannot be read, which fails the count
            // check.
            int result = TextUtils.isEmpty(tag) ? database.countAll() : database.countByType(tag);
            flushOnCount = result > 5;
            long time = getMaxValue("time");
            flushOnTime = (System.currentTimeMillis() - time > 20*60*1000);
            shouldUpload = flushOnCount || flushOnTime;
        } catch (Throwable e) {
            // treated as no upload needed
        }finally {
            release();
        }
        return shouldUpload;
    }

    /**
     * Wraps a SQLiteOpenHelper for the single log table; every method synchronizes on dbLock so
     * calls from threads of one process run one at a time.
     */
    private static class LogDatabase{
        private final SQLiteOpenHelper helper;
        private final byte[] dbLock = new byte[0];
        public LogDatabase(Context context){
            // Database log_cache at schema version 2; an older version is dropped and recreated,
            // so rows cached under it are lost.
            helper = new SQLiteOpenHelper(context, "log_cache", null, 2) {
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
                    // Every column but id is TEXT, so callers parse time and id back into numbers.
                    String sql = "CREATE TABLE log(id INTEGER PRIMARY KEY AUTOINCREMENT,content TEXT,time TEXT,uploaded TEXT,type TEXT)";
                    db.execSQL(sql);
                }

                private void dropTable(SQLiteDatabase db) {
                    String sql = "DROP TABLE IF EXISTS log";
                    db.execSQL(sql);
                }
            };
        }

        /**
         * Returns the new row id, or -1 when no writable database is available or the insert
         * throws.
         */
        long insert(ContentValues contentValues) {
            synchronized (dbLock) {
                long row = -1;
                try {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    if(db!=null){
                        row = db.insert("log", null, contentValues);
                    }
                    return row;
                } catch (Exception e) {
                    e.printStackTrace();
                    return row;
                }
            }
        }

        /**
         * The returned cursor is left open for the caller to close; it is null when opening or
         * querying fails.
         */
        Cursor queryByType(String type) {
            synchronized (dbLock) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = helper.getReadableDatabase();

                    if(db==null){
                        return cursor;
                    }
                    cursor = db.query("log", new String[]{"id", "content", "time", "uploaded", "type"}, "type=?", new String[]{type}, null, null, null, null);
                    return cursor;
                } catch (Exception e) {
                    e.printStackTrace();
                    return cursor;
                }
            }
        }

        /**
         * Counts by fetching matching ids and taking the cursor's row count; -1 on failure.
         */
        int countByType(String type){
            synchronized (dbLock) {
                int row = -1;
                try {
                    SQLiteDatabase db = helper.getReadableDatabase();
                    if(db==null){
                        return row;
                    }
                    Cursor cursor = db.query("log", new String[]{"id"}, "type=?", new String[]{type}, null, null, null, null);
                    row = cursor.getCount();
                    cursor.close();
                    return row;
                } catch (Exception e) {
                    e.printStackTrace();
                    return row;
                }
            }
        }

        Cursor queryAll() {
            synchronized (dbLock) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = helper.getReadableDatabase();
                    if(db == null){
                        return cursor;
                    }
                    cursor = db.query("log", new String[]{"id", "content", "time", "uploaded", "type"}, null, null, null, null, null, null);
                    return cursor;
                } catch (Exception e) {
                    e.printStackTrace();
                    return cursor;
                }
            }
        }

        int countAll(){
            synchronized (dbLock) {
                int row = -1;
                try {
                    SQLiteDatabase db = helper.getReadableDatabase();
                    if(db==null){
                        return row;
                    }
                    Cursor cursor = db.query("log", new String[]{"id"}, null, null, null, null, null, null);
                    row = cursor.getCount();
                    cursor.close();
                    return row;
                } catch (Exception e) {
                    e.printStackTrace();
                    return row;
                }
            }
        }

        /**
         * Matches the row by its id given as text; returns the number of rows changed, or -1.
         */
        int update(String id,ContentValues values){
            synchronized (dbLock) {
                int row = -1;
                try {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    if(db!=null){
                        row = db.update("log",values,"id = ?",new String[]{id});
                    }
                    return row;
                } catch (Exception e) {
                    e.printStackTrace();
                    return row;
                }
            }
        }

        /**
         * Removes every row whose uploaded flag is "1" and returns how many went, or -1 on
         * failure.
         */
        int deleteUploaded(){
            synchronized (dbLock) {
                int row = -1;
                try {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    row = db.delete("log","uploaded = ?",new String[]{"1"});
                    return row;
                } catch (Exception e) {
                    e.printStackTrace();
                    return row;
                }
            }
        }

        /**
         * field is placed into the SQL text as given, so it must be a column name; the one-row
         * cursor is returned open, or null on failure.
         */
        Cursor queryMax(String field){
            synchronized (dbLock) {
                Cursor cursor = null;
                try {
                    SQLiteDatabase db = helper.getWritableDatabase();
                    cursor = db.query("log",new String[]{"MAX("+field+")"},null,null,null,null,null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return cursor;
            }
        }
    }
}
