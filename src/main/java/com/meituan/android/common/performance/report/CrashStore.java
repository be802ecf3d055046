/*
 * Static helpers that keep crash reports in the tb_store_crash table of PerformanceDatabase, which
 * is fetched once when the class loads. saveCrash writes one row per CrashEntity, loadCrashes
 * rebuilds an entity from every stored row, and clearCrashes empties the table. Loading does not
 * delete rows.
 */
package com.meituan.android.common.performance.report;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.meituan.android.common.performance.crash.CrashEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存崩溃日志
 */

class CrashStore {


    private static PerformanceDatabase database;

    static {
        database = PerformanceDatabase.getInstance();
    }

    public static boolean clearCrashes() {
        // A null selection deletes every row; the method returns true regardless of the outcome.
        database.delete("tb_store_crash", null, null);
        return true;
    }

    public static List<CrashEntity> loadCrashes() {

        Cursor cursor = null;
        ArrayList<CrashEntity> items = new ArrayList();
        try {
            // Columns are read below by index in this order, so the indexes must stay in step with
            // this array.
            String[] projection = new String[]{"log",
                    "guid",
                    "activity",
                    "version",
                    "option",
                    "ts",
                    "uuid",
                    "city",
                    "net",
                    "ch"};
            cursor = database.query("tb_store_crash", projection, null, null, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    CrashEntity item = new CrashEntity();
                    // Each column goes back to the setter whose getter saveCrash wrote it from, so
                    // a save followed by a load keeps every field.
                    item.setLog(cursor.getString(0));
                    item.setGuid(cursor.getString(1));
                    item.setActivityName(cursor.getString(2));
                    item.setCrashVersion(cursor.getString(3));
                    // An empty option is not set, which leaves the entity's default value.
                    if (!TextUtils.isEmpty(cursor.getString(4)))
                        item.setOption(cursor.getString(4));
                    item.setTimestamp(cursor.getLong(5));
                    item.setUuid(cursor.getString(6));
                    item.setCost(cursor.getLong(7));
                    item.setPageUrl(cursor.getString(8));
                    item.setPageId(cursor.getString(9));
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Throwable ignored) {
        } finally {
            if (null != cursor)
                cursor.close();
        }
        return items;
    }

    public static boolean saveCrash(CrashEntity crash) {
        // null is rejected with false; any other crash returns true whatever the insert does.
        if (null == crash)
            return false;

        ContentValues cv = new ContentValues();
        cv.put("log", crash.getLog());
        cv.put("guid", crash.getGuid());
        cv.put("activity", crash.getActivityName());
        cv.put("version", crash.getCrashVersion());
        cv.put("option", crash.getOption());
        cv.put("ts", crash.getTimestamp());
        cv.put("uuid", crash.getUuid());
        cv.put("city", crash.getCost());
        cv.put("net", crash.getPageUrl());
        cv.put("ch", crash.getPageId());
        database.insert("tb_store_crash", cv);
        return true;
    }
}
