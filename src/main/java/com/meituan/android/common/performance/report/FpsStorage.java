/*
 * Holds one FPS session string in tb_fps_session. save replaces whatever was stored, and loadAll
 * returns the stored content and then empties the table, so each value can be read only once.
 */
package com.meituan.android.common.performance.report;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class FpsStorage {

    private static PerformanceDatabase database = PerformanceDatabase.getInstance();

    public static boolean clear() {
        database.delete("tb_fps_session", null, null);
        return true;
    }

    public static List<String> loadAll() {
        Cursor cursor = null;
        List<String> fpsSessionList = new ArrayList<String>();
        try {
            String querySql = "SELECT content FROM tb_fps_session";
            // A raw query with no arguments, run through the readable database.
            cursor = database.queryRaw(querySql);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    fpsSessionList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // This runs even when reading failed, so stored content is discarded whether or not it
            // reached the list.
            clear();
        }
        return fpsSessionList;
    }

    public static boolean save(String content) {
        // Clearing happens before the check, so null or empty content still wipes the previous
        // value and returns false.
        clear();
        if (content == null || content.length() == 0) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("content", content);
        database.insert("tb_fps_session", cv);
        return true;
    }
}
