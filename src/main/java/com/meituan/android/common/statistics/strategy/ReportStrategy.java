/*
 * Gates event reporting and maintains an EventStore through static, process-wide state: an enabled
 * flag and a counter. Every method synchronizes on the class, so checks, inserts, trims and limits
 * run one at a time across threads. shouldReport combines the flag, the counter and the store's
 * per-type count.
 */
package com.meituan.android.common.statistics.strategy;

import android.util.Log;

import com.meituan.android.common.statistics.storage.EventStore;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportStrategy {
    private static AtomicBoolean reportEnabled = null;
    /**
     * Only incrementCounter raises this value. Once it passes 500000, shouldReport returns false.
     */
    private static AtomicInteger counter = null;

    static {
        ReportStrategy.reportEnabled = new AtomicBoolean(true);
        ReportStrategy.counter = new AtomicInteger(0);
    }

    public ReportStrategy() {
    }

    public static void setReportEnabled(boolean enabled) {
        synchronized(ReportStrategy.class) {
            ReportStrategy.reportEnabled.set(enabled);
        }
    }

    public static void incrementCounter() {
        synchronized(ReportStrategy.class) {
            ReportStrategy.counter.incrementAndGet();
            Log.d("rep_strategy", "CounterIncrease: " + ReportStrategy.counter.get());
        }
    }

    public static boolean shouldReport(EventStore eventStore, int bizId) {
        synchronized(ReportStrategy.class) {
            // All three conditions must hold. The counter test is inclusive, so a count of 500000
            // still passes and 500001 fails. The store must also hold at least one record for
            // bizId.
            return ReportStrategy.reportEnabled.get() && ReportStrategy.counter.get() <= 500000 && eventStore.countByType(bizId) > 0;
        }
    }

    // Once the store holds more than 2000 records, drops those older than seven days.
    public static void trimOldRecords(EventStore eventStore) {
        synchronized(ReportStrategy.class) {
            try {
                // A store with exactly 2000 records is left untouched; the trim starts at 2001.
                if(eventStore.getCount() <= 2000) {
                    return;
                }

                Date now = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                // Field 6 is Calendar.DAY_OF_YEAR, so this steps back seven days and rolls across
                // month and year boundaries. The cutoff is then passed to the store as epoch
                // milliseconds.
                calendar.add(6, -7);
                eventStore.deleteBefore(calendar.getTime().getTime());
                return;
            }
            catch(Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public static void insertRecords(List<EventStore.EventRecord> records, EventStore eventStore) {
        synchronized(ReportStrategy.class) {
            try {
                eventStore.insertAll(records);
            }
            catch(Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static void limitRecords(EventStore eventStore) {
        synchronized(ReportStrategy.class) {
            eventStore.limit(5);
        }
    }
}
