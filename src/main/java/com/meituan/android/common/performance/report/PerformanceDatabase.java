/*
 * Owns the single SQLite database, performance_cache.db at schema version 9, behind the storage
 * classes, and runs their queries, inserts and deletes under one static lock. Creation builds the
 * crash, FPS, ANR, traffic and store-crash tables. Upgrades migrate tb_crash step by step and
 * rebuild the other four tables empty. insert and delete swallow errors and return -1, while query
 * and queryRaw let exceptions reach the caller and return open cursors that the caller must close.
 * Each query marks the database as in use and removes any pending closeRunnable from the
 * main-thread handler.
 */
package com.meituan.android.common.performance.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.meituan.android.common.performance.PerformanceAgent;

class PerformanceDatabase {

    /**
     * Declared volatile so double-checked getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile PerformanceDatabase instance;
    /**
     * One static monitor serializes every query, insert, delete and helper close across threads. A
     * returned cursor is read after this lock is released.
     */
    private static Object lock = new Object();
    private SQLiteOpenHelper helper;
    private Handler mHandler;
    /**
     * Set to true by cancelScheduledClose; closeRunnable closes the helper only while this is
     * false.
     */
    private boolean inUse;

    private PerformanceDatabase(Context context) {
        // Binds to the main looper, so the context must be non-null here.
        mHandler = new Handler(context.getMainLooper());
        // Opened lazily on the first get call: a new file triggers onCreate, and a stored version
        // below 9 triggers onUpgrade.
        helper = new SQLiteOpenHelper(context, "performance_cache.db", null, 9) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                PerformanceDatabase.this.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Before version 6, tb_crash is rebuilt from scratch and loses its rows; the later
                // steps then add the newer columns.
                if (oldVersion < 6) {
                    db.execSQL("DROP TABLE IF EXISTS tb_crash");
                    String sql = "CREATE TABLE IF NOT EXISTS tb_crash (id INTEGER PRIMARY KEY "
                            + "AUTOINCREMENT, log TEXT, guid TEXT, activity TEXT, option TEXT, "
                            + "ts INTEGER, version TEXT)";
                    db.execSQL(sql);
                }
                // Starting from version 5, all three blocks run; from 7, only the next block adds
                // city, os, ch and net; from 8, none of them run.
                if (oldVersion < 7) {
                    db.execSQL("ALTER TABLE tb_crash ADD uuid TEXT");
                }
                if (oldVersion < 8) {
                    db.execSQL("ALTER TABLE tb_crash ADD city INTEGER");
                    db.execSQL("ALTER TABLE tb_crash ADD os TEXT");
                    db.execSQL("ALTER TABLE tb_crash ADD ch TEXT");
                    db.execSQL("ALTER TABLE tb_crash ADD net TEXT");
                }
                // This always runs last, so the other four tables lose their rows on every
                // upgrade, while tb_crash keeps its rows unless it was older than version 6.
                PerformanceDatabase.this.recreateTables(db);
            }
        };
    }

    /**
     * The first call needs PerformanceAgent to hold a context, because the constructor
     * dereferences it.
     */
    public static PerformanceDatabase getInstance() {
        if (instance == null) {
            synchronized (PerformanceDatabase.class){
                if (instance == null){
                    instance = new PerformanceDatabase(PerformanceAgent.getContext());
                }
            }
        }
        return instance;
    }

    private void onCreate(SQLiteDatabase db) {
        // All five tables are dropped first, so creation starts with no leftover tables.
        dropTables(db);

        // 创建异常表
        String sql = "CREATE TABLE IF NOT EXISTS tb_crash (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, log TEXT, guid TEXT, activity TEXT, option TEXT, "
                + "ts INTEGER, version TEXT)";
        db.execSQL(sql);
        // 创建fps流畅度记录表
        sql = "CREATE TABLE IF NOT EXISTS tb_fps_session (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, content TEXT)";
        db.execSQL(sql);
        // 创建anr记录表
        sql = "CREATE TABLE IF NOT EXISTS tb_anr (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, main TEXT, other TEXT, trace TEXT, desc TEXT, "
                + "error TEXT, activity TEXT, guid TEXT, version TEXT, activitys TEXT, "
                + "uuid TEXT, net TEXT, city INTEGER, ch TEXT, ts INTEGER)";
        db.execSQL(sql);
        // 创建流量记录表
        sql = "CREATE TABLE IF NOT EXISTS tb_traffic_session (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, content TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS tb_store_crash (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, log TEXT, guid TEXT, activity TEXT, option TEXT, "
                + "ts INTEGER, uuid TEXT, city INTEGER, net TEXT, ch TEXT, version TEXT)";
        db.execSQL(sql);

        // tb_crash is created with the base columns and then extended, so a fresh database ends
        // with the same tb_crash columns as one migrated from version 7 or below.
        db.execSQL("ALTER TABLE tb_crash ADD uuid TEXT");
        db.execSQL("ALTER TABLE tb_crash ADD city INTEGER");
        db.execSQL("ALTER TABLE tb_crash ADD os TEXT");
        db.execSQL("ALTER TABLE tb_crash ADD ch TEXT");
        db.execSQL("ALTER TABLE tb_crash ADD net TEXT");
    }

    private void dropTables(SQLiteDatabase db) {
        String dropCrash = "DROP TABLE IF EXISTS tb_crash";
        db.execSQL(dropCrash);
        String sql = "DROP TABLE IF EXISTS tb_fps_session";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_anr";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_traffic_session";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_store_crash";
        db.execSQL(sql);
    }

    private void recreateTables(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS tb_fps_session";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_anr";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_traffic_session";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS tb_store_crash";
        db.execSQL(sql);

        // 创建fps流畅度记录表
        sql = "CREATE TABLE IF NOT EXISTS tb_fps_session (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, content TEXT)";
        db.execSQL(sql);
        // 创建anr记录表
        sql = "CREATE TABLE IF NOT EXISTS tb_anr (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, main TEXT, other TEXT, trace TEXT, desc TEXT, "
                + "error TEXT, activity TEXT, guid TEXT, version TEXT, activitys TEXT, "
                + "uuid TEXT, net TEXT, city INTEGER, ch TEXT, ts INTEGER)";
        db.execSQL(sql);
        // 创建流量记录表
        sql = "CREATE TABLE IF NOT EXISTS tb_traffic_session (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, content TEXT)";
        db.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS tb_store_crash (id INTEGER PRIMARY KEY "
                + "AUTOINCREMENT, log TEXT, guid TEXT, activity TEXT, option TEXT, "
                + "ts INTEGER, uuid TEXT, city INTEGER, net TEXT, ch TEXT, version TEXT)";
        db.execSQL(sql);
    }

    public Cursor queryRaw(String sql) {
        synchronized (lock) {
            Cursor cursor = null;
            // Marks the database as in use and removes any pending closeRunnable before opening
            // it.
            cancelScheduledClose();
            SQLiteDatabase database = helper.getReadableDatabase();
            if (database != null) {
                cursor = database.rawQuery(sql, null);
            }
            return cursor;
        }
    }

    public Cursor query(String table, String[] columns,
                        String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        synchronized (lock) {
            Cursor cursor = null;
            cancelScheduledClose();
            // Unlike queryRaw, this opens the writable database.
            SQLiteDatabase database = helper.getWritableDatabase();
            if (database != null) {
                cursor = database.query(table, columns, selection, selectionArgs,
                        groupBy, having, orderBy);
            }
            return cursor;
        }
    }

    public long insert(String table, ContentValues values) {
        synchronized (lock) {
            long nId = -1;
            try {
                SQLiteDatabase database = helper.getWritableDatabase();
                if (database != null) {
                    // SQLiteDatabase.insert returns the new row id, or -1 on failure; errors that
                    // are thrown also leave -1.
                    nId = database.insert(table, null, values);
                }
            } catch (Throwable e) {
            }
            return nId;
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        synchronized (lock) {
            int nId = -1;
            try {
                SQLiteDatabase database = helper.getWritableDatabase();
                if (database != null) {
                    // Returns the number of rows removed, or -1 when there is no database or the
                    // call throws.
                    nId = database.delete(table, whereClause, whereArgs);
                }
            } catch (Throwable e) {
            }
            return nId;
        }
    }

    private void cancelScheduledClose() {
        // Synchronizes on this instance rather than on lock, and removes closeRunnable from
        // mHandler's queue.
        synchronized (this) {
            inUse = true;
            mHandler.removeCallbacks(closeRunnable);
        }
    }

    /**
     * When it runs, it closes only if inUse is false, and it takes lock so the close cannot
     * overlap a query, insert or delete.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!inUse) {
                synchronized (lock) {
                    helper.close();
                }
            }
        }
    };
}
