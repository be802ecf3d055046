/*
 * Passes reporting requests on to two helpers. Stats batches and the crash, ANR and
 * caught-exception sweep go to a ReportUploader, whose single background thread runs them in the
 * order they were submitted. Log records go to a CacheWriter.
 */
package com.meituan.android.common.performance.report;

import com.meituan.android.common.performance.sink.ReportData;

import java.util.ArrayList;
import java.util.Map;

public class ReportDispatcher {
    private ReportUploader statsUploader;
    private CacheWriter logUploader;

    public ReportDispatcher() {
        statsUploader = new ReportUploader();
        logUploader = new CacheWriter();
    }

    public void uploadStats(Map<String, ArrayList<ReportData>> reportGroups) {
        statsUploader.uploadStats(reportGroups);
    }

    /**
     * direct is passed to CacheWriter.write unchanged; its effect depends on that method.
     */
    public void log(ReportData itemData, ReportData netData, boolean direct) {
        logUploader.write(itemData, netData, direct);
    }

    public void uploadAll() {
        statsUploader.uploadAll();
    }
}
