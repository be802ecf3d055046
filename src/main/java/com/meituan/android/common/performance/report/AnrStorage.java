/*
 * Stores ANR records in the tb_anr table of the shared PerformanceDatabase and reads them back as
 * AnrRecord objects. save maps each getter to a column, and loadAll maps the columns back by
 * position, so both must cover the same fields. clear empties the table.
 */
package com.meituan.android.common.performance.report;

import android.content.ContentValues;
import android.database.Cursor;

import com.meituan.android.common.performance.entity.anr.AnrRecord;

import java.util.ArrayList;
import java.util.List;

class AnrStorage {

    /**
     * This is taken once when the class loads, so PerformanceAgent must already hold a context
     * when this class is first used.
     */
    private static PerformanceDatabase database = PerformanceDatabase.getInstance();

    public static boolean clear() {
        // A null where clause deletes every row; PerformanceDatabase.delete swallows any database
        // error, so the result is true even on failure.
        database.delete("tb_anr", null, null);
        return true;
    }

    public static List<AnrRecord> loadAll() {
        Cursor cursor = null;
        List<AnrRecord> anrList = new ArrayList<AnrRecord>();
        // Any failure while querying or reading is swallowed, so the caller gets the rows read
        // before it, possibly none.
        try {
            // The order of this array fixes the cursor indices read below: index 8 is ts, 11 is
            // city and 13 is uuid. A new column must be appended here and read at the next index.
            cursor = database.query("tb_anr",
                    new String[]{"version", "guid", "activity", "error", "desc", "trace", "other", "main", "ts",
                            "activitys", "ch", "city", "net", "uuid"},
                    null, null, null, null, null);

            // moveToFirst returns false on an empty table, which leaves the list empty instead of
            // reading a missing row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    AnrRecord entity = new AnrRecord();
                    entity.setVersion(cursor.getString(0));
                    entity.setGuid(cursor.getString(1));
                    entity.setActivity(cursor.getString(2));
                    entity.setError(cursor.getString(3));
                    entity.setDesc(cursor.getString(4));
                    entity.setTrace(cursor.getString(5));
                    entity.setOther(cursor.getString(6));
                    entity.setMain(cursor.getString(7));
                    entity.setTimestamp(cursor.getLong(8));
                    entity.setActivitys(cursor.getString(9));
                    entity.setChannel(cursor.getString(10));
                    entity.setCity(cursor.getLong(11));
                    entity.setNetwork(cursor.getString(12));
                    entity.setUuid(cursor.getString(13));

                    anrList.add(entity);
                } while (cursor.moveToNext());
            }
        } catch (Throwable e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return anrList;
    }

    public static boolean save(AnrRecord entity) {
        // A null entity is the only case that reports false.
        if (entity == null) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("activity", entity.getActivity());
        cv.put("desc", entity.getDesc());
        cv.put("error", entity.getError());
        cv.put("guid", entity.getGuid());
        cv.put("main", entity.getMain());
        cv.put("other", entity.getOther());
        cv.put("trace", entity.getTrace());
        cv.put("ts", entity.getTimestamp());
        cv.put("version", entity.getVersion());
        cv.put("activitys", entity.getActivitys());
        cv.put("ch", entity.getChannel());
        cv.put("city", entity.getCity());
        cv.put("net", entity.getNetwork());
        cv.put("uuid", entity.getUuid());

        // PerformanceDatabase.insert turns a failed insert into -1, and that value is not checked
        // here, so true only means the entity was non-null.
        database.insert("tb_anr", cv);
        return true;
    }

}
