/*
 * Default ReportSink. uploadReports, on a single-thread executor, drains queues that are neither
 * persistent nor immediate into ReportData batches grouped by queue name, then passes them to
 * ReportDispatcher.uploadStats. storeCrashAndAnr drains persistent and immediate queues on the
 * calling thread into at most two ReportData objects and hands them to store.log. flush asks the
 * dispatcher to upload everything. The single worker runs upload tasks one at a time in submission
 * order.
 */
package com.meituan.android.common.performance.sink;

import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.queue.Queue;
import com.meituan.android.common.performance.report.ReportDispatcher;
import com.meituan.android.common.performance.util.Logger;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 默认的异步上报实现
 *
 * */

public class AsyncReportSink implements ReportSink {

    private ExecutorService executor;
    private ReportDispatcher store;

    public AsyncReportSink() {
        // With a single worker, two uploadReports calls never drain queues at the same time.
        executor = Executors.newSingleThreadExecutor();// 单线程
        store = new ReportDispatcher();
    }

    @Override
    public void uploadReports(Map<String, Queue<BaseEntity>> reports) {
        // Once the executor is shut down, calls do nothing and the queues keep their entries.
        if (executor != null && !executor.isShutdown()) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Keyed by queue name, so different tags whose queues share a name add batches
                    // to one list.
                    Map<String, ArrayList<ReportData>> stats = new HashMap<>();
                    for (String tag : reports.keySet()) {
                        Queue queue = reports.get(tag);

                        // 针对非 持久化 + 非立即上报
                        if (queue == null || queue.isPersistent() || queue.isImmediate() || queue.size() == 0) {
                            continue;
                        }

                        ArrayList drained = new ArrayList();
                        // Draining removes the entries, so a later upload does not send them
                        // again.
                        queue.drainTo(drained);
                        if (drained.size() != 0) {
                            ArrayList<ReportData> batches = stats.get(queue.getName());
                            if (batches == null) {
                                batches = new ArrayList<>();
                                stats.put(queue.getName(), batches);
                            }
                            ReportData reportData = new ReportData();
                            reportData.tag = queue.getType();
                            reportData.name = queue.getCategory();
                            // The ReportData fields are filled from these queue getters exactly as
                            // written here.
                            reportData.type = queue.getBatchSize();
                            reportData.persistent = queue.isCompressed();
                            Iterator iter = drained.iterator();
                            while (iter.hasNext()) {
                                BaseEntity entity = (BaseEntity) iter.next();
                                // Each entity is serialised to JSON before it is added to the
                                // batch.
                                final JSONObject jsonObject = entity.toJson();
                                reportData.items.put(jsonObject);
                            }
                            batches.add(reportData);
                        }
                    }

                    // The dispatcher is called only when at least one queue produced a batch.
                    if (stats.size() != 0) {
                        store.uploadStats(stats);
                    }

                }
            });
        }
    }

    /**
     * 存储Crash和Anr数据
     */
    @Override
    public void storeCrashAndAnr(Map<String, Queue<BaseEntity>> reports, boolean spacialTask) {
        // At most one of each kind is built, however many queues match.
        ReportData persistentData = null;
        ReportData immediateData = null;

        for (String tag : reports.keySet()) {
            Queue queue = reports.get(tag);

            if (queue == null || queue.size() == 0) {
                continue;
            }

            // Stays null for a queue that is neither persistent nor immediate, so that queue is
            // not drained here.
            ReportData data = null;
            if (queue.isPersistent()) {
                // Every persistent queue adds its entries to the one persistent ReportData passed
                // to store.log, and likewise for immediate queues.
                if (persistentData == null) {
                    persistentData = new ReportData();
                }
                data = persistentData;
            } else if (queue.isImmediate()) {
                if (immediateData == null) {
                    immediateData = new ReportData();
                }
                data = immediateData;
            }

            if (data != null) {
                // Shared objects take tag, name and type from each queue in turn, so the last
                // matching queue in key-set order decides them.
                data.tag = queue.getType();
                data.name = queue.getCategory();
                data.type = queue.getBatchSize();
                ArrayList list = new ArrayList();
                queue.drainTo(list);
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    BaseEntity entity = (BaseEntity) iter.next();
                    data.items.put(entity);
                }
            }
        }

        // store.log receives null for whichever kind had no entries.
        if (persistentData != null || immediateData != null) {
            Logger.debug("PerformanceManager", "crash,anr数据存储");
            store.log(persistentData, immediateData, spacialTask);
        }
    }

    @Override
    public void flush() {
        // Delegates to the dispatcher, which works from its own stored data rather than from any
        // queue.
        store.uploadAll();
    }
}
