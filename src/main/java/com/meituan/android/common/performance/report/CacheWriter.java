/*
 * Writes batches of crash and ANR records taken from ReportData into local storage, either on the
 * calling thread or on a private background thread. Crash items are routed by their foreground
 * flag, and every ANR item goes to AnrStorage.
 */
package com.meituan.android.common.performance.report;

import com.meituan.android.common.performance.sink.ReportData;
import com.meituan.android.common.performance.entity.anr.AnrRecord;
import com.meituan.android.common.performance.crash.CrashEntity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

class CacheWriter {

    /**
     * There is a single worker thread, so deferred writes run one at a time, in the order they
     * were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public void write(final ReportData crashData, final ReportData anrData, boolean screenOn) {
        // With the screen on, the write runs synchronously on the caller's thread; otherwise it is
        // queued and write returns at once.
        if (screenOn) {
            writeRecords(crashData, anrData);
        } else {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    writeRecords(crashData, anrData);
                }
            });
        }
    }

    private void writeRecords(ReportData crashData, ReportData anrData) {
        if (crashData != null) {
            // Each item is cast to CrashEntity. A JSONException from get skips only that item, and
            // the loop goes on.
            for (int i = 0; i < crashData.items.length(); i++) {
                try {
                    CrashEntity entity = (CrashEntity) crashData.items.get(i);
                    // Foreground crashes go to CrashStore and background crashes go to
                    // tb_crash.
                    if (entity.isForeground()) {
                        CrashStore.saveCrash(entity);
                    } else {
                        CrashStorage.save(entity);
                    }
                } catch (JSONException e) {
                }
            }
        }
        if (anrData != null) {
            // ANR items get the same per-item handling, and the result of AnrStorage.save is not
            // checked.
            for (int i = 0; i < anrData.items.length(); i++) {
                try {
                    AnrRecord anrRecord = (AnrRecord) anrData.items.get(i);
                    AnrStorage.save(anrRecord);
                } catch (JSONException e) {
                }
            }
        }
    }
}
