/*
 * Keeps pending statistics events in one SQLite table, one row per event with its category,
 * shared-parameter JSON (env), payload, priority, time and failed-upload count. Callers insert
 * EventRecords and read them back oldest first with query. After sending they either delete the
 * records or bump their retry count with increaseRetry. deleteBefore and limit prune rows by age
 * and by retry count. Every public method is synchronized on the store, so these operations never
 * interleave within one instance. The row id written back into each record is what delete and
 * increaseRetry match on.
 */
package com.meituan.android.common.statistics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 事件存储（SQLite）：每行是一条事件及其所属的分类、公共参数、优先级、时间与上报失败次数
 */
public class EventStore {

    /**
     * 一条存储的事件
     */
    public static class EventRecord {
        /**
         * Stays 0 until insert sets it to the new row id (-1 when SQLite fails to write the row)
         * or query sets it from the id column.
         */
        private long id;
        private final String category;
        private final String env;
        private final String data;
        private final int priority;
        private final long time;
        /**
         * Failed uploads so far; insert stores it as given, and increaseRetry raises it only in
         * the table, never in this object.
         */
        private final int retry;

        public EventRecord(String category, String env, String data, int priority, long time, int retry) {
            this.category = category;
            this.env = env;
            this.data = data;
            this.priority = priority;
            this.time = time;
            this.retry = retry;
        }

        public long getId() {
            return id;
        }

        public String getCategory() {
            return category;
        }

        public String getEnv() {
            return env;
        }

        public String getData() {
            return data;
        }
    }

    private final SQLiteOpenHelper helper;

    EventStore(Context context) {
        // Schema version is 1 and onUpgrade does nothing, so the table exists only through
        // onCreate when the database file is first created.
        helper = new SQLiteOpenHelper(context, "statistics_events", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids rising and never reused, which is why ordering by id in
                // query yields insertion order.
                db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT, env TEXT,"
                        + " data TEXT, priority INTEGER, time INTEGER, retry INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized void insert(EventRecord record) {
        ContentValues values = new ContentValues();
        values.put("category", record.category);
        values.put("env", record.env);
        values.put("data", record.data);
        values.put("priority", record.priority);
        values.put("time", record.time);
        values.put("retry", record.retry);
        // Writes the row id back into the record so a later delete or increaseRetry can find this
        // row.
        record.id = helper.getWritableDatabase().insert("events", null, values);
    }

    /**
     * Inserts row by row, each as its own write; a row SQLite rejects gets id -1 and the loop goes
     * on.
     */
    public synchronized void insertAll(List<EventRecord> records) {
        for (EventRecord record : records) {
            insert(record);
        }
    }

    public synchronized int getCount() {
        return count(null, null);
    }

    /** The number of stored events of that priority. */
    public synchronized int countByType(int priority) {
        return count("priority = ?", new String[]{String.valueOf(priority)});
    }

    /**
     * Runs SELECT COUNT(*) with the given filter; a null where counts every row, and a cursor with
     * no row yields 0.
     */
    private int count(String where, String[] args) {
        try (Cursor cursor = helper.getReadableDatabase().query("events", new String[]{"COUNT(*)"}, where, args,
                null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * The oldest events first; a negative priority takes every priority.
     */
    public synchronized List<EventRecord> query(int priority, int max) {
        List<EventRecord> records = new ArrayList<>();
        // Example: query(-1, 50) has no WHERE and returns the 50 lowest ids across all priorities,
        // while query(2, 50) keeps only priority 2.
        String where = priority < 0 ? null : "priority = ?";
        String[] args = priority < 0 ? null : new String[]{String.valueOf(priority)};
        try (Cursor cursor = helper.getReadableDatabase().query("events",
                new String[]{"id", "category", "env", "data", "priority", "time", "retry"}, where, args, null, null,
                "id ASC", String.valueOf(max))) {
            while (cursor.moveToNext()) {
                // Column indices follow the projection order above: 0 id, 1 category, 2 env, 3
                // data, 4 priority, 5 time, 6 retry.
                EventRecord record = new EventRecord(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getLong(5), cursor.getInt(6));
                // The constructor takes no id, so it is set here to tie the record to its row.
                record.id = cursor.getLong(0);
                records.add(record);
            }
        }
        return records;
    }

    /**
     * One DELETE per record by id, with no surrounding transaction; a record with id 0 matches
     * nothing since AUTOINCREMENT ids start at 1.
     */
    public synchronized void delete(List<EventRecord> records) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (EventRecord record : records) {
            db.delete("events", "id = ?", new String[]{String.valueOf(record.id)});
        }
    }

    /** Counts one more failed upload for each record. */
    public synchronized void increaseRetry(List<EventRecord> records) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (EventRecord record : records) {
            // The increment is done in SQL, so the record passed in keeps its old retry value.
            db.execSQL("UPDATE events SET retry = retry + 1 WHERE id = ?", new Object[]{record.id});
        }
    }

    public synchronized void deleteBefore(long time) {
        // Strictly earlier only: a row whose time equals the cutoff stays.
        helper.getWritableDatabase().delete("events", "time < ?", new String[]{String.valueOf(time)});
    }

    /** Drops the events whose upload has failed maxRetry times or more. */
    public synchronized void limit(int maxRetry) {
        // Example: with maxRetry 5, a row at retry 5 or 6 is removed and one at 4 stays.
        helper.getWritableDatabase().delete("events", "retry >= ?", new String[]{String.valueOf(maxRetry)});
    }
}
