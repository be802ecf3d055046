/*
 * Keeps the latest traffic session string in tb_traffic_session. saveSession clears the table
 * before inserting, so at most one row is held. loadSessions clears the table after reading, so
 * each saved session is handed out once.
 */
package com.meituan.android.common.performance.report;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class TrafficSessionStore {


    private static PerformanceDatabase database;

    static {
        database = PerformanceDatabase.getInstance();
    }

    public static boolean clearSessions() {
        database.delete("tb_traffic_session", null, null);
        return true;
    }

    public static List<String> loadSessions() {

        Cursor cursor = null;
        ArrayList<String> items = new ArrayList();
        try {

            cursor = database.queryRaw("SELECT content FROM tb_traffic_session");
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    items.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Throwable ignored) {
        } finally {
            if (null != cursor)
                cursor.close();
        }

        // The clear runs even when the read failed, so unreadable rows are discarded as well.
        clearSessions();
        return items;
    }

    public static boolean saveSession(String session) {

        // The clear happens before the empty check, so saving null or an empty string also erases
        // the stored session.
        clearSessions();

        if (null == session || session.length() == 0)
            return false;

        ContentValues cv = new ContentValues();
        cv.put("content", session);
        database.insert("tb_traffic_session", cv);
        return true;
    }
}
