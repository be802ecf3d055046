/*
 * Stores crash entities in tb_crash, reads them back, deletes them by guid and can empty the
 * table. Some columns hold fields their names do not suggest: ch holds the page id, city the cost,
 * os the source tag and net the page URL. save and loadAll use this same mapping in both
 * directions.
 */
package com.meituan.android.common.performance.report;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.meituan.android.common.performance.crash.CrashEntity;

import java.util.ArrayList;
import java.util.List;

class CrashStorage {
    /**
     * This is set when the class loads, so the PerformanceAgent context must exist before first
     * use.
     */
    private static PerformanceDatabase database = PerformanceDatabase.getInstance();

    public static boolean clear() {
        database.delete("tb_crash", null, null);
        return true;
    }

    public static boolean delete(String guid) {
        // Deletes every row whose guid matches, so duplicate rows for one guid go together.
        // Returns true even when nothing matched or the delete failed.
        database.delete("tb_crash", "guid=?", new String[]{guid});
        return true;
    }

    public static List<CrashEntity> loadAll() {
        Cursor cursor = null;
        List<CrashEntity> crashList = new ArrayList<CrashEntity>();
        try {
            // Cursor indices follow this array's order; for example, index 7 is the city column,
            // which is read into cost with getLong.
            cursor = database.query("tb_crash",
                    new String[]{"log", "guid", "activity", "version", "option", "ts", "ch", "city", "os", "net", "uuid"},
                    null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CrashEntity entity = new CrashEntity();
                    entity.setLog(cursor.getString(0));
                    entity.setGuid(cursor.getString(1));
                    entity.setActivityName(cursor.getString(2));
                    entity.setCrashVersion(cursor.getString(3));

                    // The option is set only when the value is non-empty, so a null or empty
                    // column leaves the entity's own default option in place.
                    if (!TextUtils.isEmpty(cursor.getString(4))) {
                        entity.setOption(cursor.getString(4));
                    }
                    entity.setTimestamp(cursor.getLong(5));
                    entity.setPageId(cursor.getString(6));
                    entity.setCost(cursor.getLong(7));
                    entity.setSourceTag(cursor.getString(8));
                    entity.setPageUrl(cursor.getString(9));
                    entity.setUuid(cursor.getString(10));
                    crashList.add(entity);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return crashList;
    }

    public static boolean save(CrashEntity entity) {
        // A null entity is the only case that returns false.
        if (entity == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("log", entity.getLog());
        cv.put("guid", entity.getGuid());
        cv.put("activity", entity.getActivityName());
        cv.put("version", entity.getCrashVersion());
        cv.put("option", entity.getOption());
        cv.put("ts", entity.getTimestamp());
        cv.put("ch", entity.getPageId());
        cv.put("city", entity.getCost());
        cv.put("os", entity.getSourceTag());
        cv.put("net", entity.getPageUrl());
        cv.put("uuid", entity.getUuid());

        // A failed insert becomes -1 inside PerformanceDatabase and is ignored here.
        database.insert("tb_crash", cv);
        return true;
    }
}
