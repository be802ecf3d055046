/*
 * Uploads stored events on a dedicated HandlerThread. The constructor schedules a run every
 * minute, and reportLevel and reportAll queue extra runs on the same thread, so runs never
 * overlap. Each run first prunes the store through ReportStrategy. Then, for each priority while
 * ReportStrategy allows, it loads up to 50 records from DataCache and posts them grouped by
 * category and env. It tells DataCache whether each batch was sent or failed. A failed or empty
 * batch ends the whole run.
 */
package com.meituan.android.common.statistics.strategy;

import android.os.Handler;
import android.os.HandlerThread;

import com.meituan.android.common.statistics.channel.ParamStore;
import com.meituan.android.common.statistics.config.PeriodicTask;
import com.meituan.android.common.statistics.datacache.DataCache;
import com.meituan.android.common.statistics.entity.EventLevel;
import com.meituan.android.common.statistics.storage.EventStore;
import com.meituan.android.common.statistics.util.StatLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 上报存储的事件：每分钟一次，以及按事件级别立即上报。同一分类与公共参数的事件合为一批，
 * 批次成功后删除，失败则累计失败次数，按 ReportStrategy 的规则开关、计数、清理旧数据
 */
public class ReportScheduler {

    static final String COLLECT_URL = "http://stat-collect.example/api/collect";
    /**
     * One minute, used both as the first delay and as the gap between periodic runs.
     */
    private static final long PERIOD_MILLIS = 60 * 1000L;
    /**
     * Upper bound on records per HTTP request.
     */
    private static final int BATCH_SIZE = 50;
    private static final int MAX_RETRY = 5;

    private final EventStore store;
    private final PeriodicTask config;
    private final DataCache dataCache;
    private final Handler handler;

    public ReportScheduler(EventStore store, ParamStore params, PeriodicTask config, DataCache dataCache) {
        this.store = store;
        this.config = config;
        this.dataCache = dataCache;
        // A single background looper, so runs queued by the timer and by reportLevel or reportAll
        // execute one after another.
        HandlerThread thread = new HandlerThread("statistics.report");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The runnable re-posts itself after finishing, so the minute counts from the end of one
        // run to the start of the next.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                upload(-1);
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }, PERIOD_MILLIS);
    }

    public void reportLevel(final int level) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                upload(level);
            }
        });
    }

    public void reportAll() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                upload(-1);
            }
        });
    }

    /** Sends the stored events of the level (all levels when negative), batch by batch, until none is left. */
    private void upload(int level) {
        // With the config disabled nothing is pruned or sent, and stored events wait for a later
        // run.
        if (!config.isEnabled()) {
            return;
        }
        // Pruning happens before any batch is loaded, so batches come only from the rows that
        // remain.
        ReportStrategy.trimOldRecords(store);
        ReportStrategy.limitRecords(store);
        // Builds the priorities to drain. For level 1 the list is [1]. For a negative level it
        // holds each EventLevel value in declaration order, followed by 3.
        List<Integer> levels = new ArrayList<>();
        if (level >= 0) {
            levels.add(level);
        } else {
            for (EventLevel each : EventLevel.values()) {
                levels.add(each.getValue());
            }
            levels.add(3);
        }
        for (int priority : levels) {
            // incrementCounter runs after each successful batch and before shouldReport is asked
            // again for the same priority.
            while (ReportStrategy.shouldReport(store, priority)) {
                List<EventStore.EventRecord> records = dataCache.load(priority, BATCH_SIZE);
                // An empty load returns from the whole run, so priorities later in the list wait
                // for the next run.
                if (records.isEmpty()) {
                    return;
                }
                // A failed batch goes to dataCache.onFailed and the run stops, leaving the rest
                // for the next scheduled run.
                if (!send(records)) {
                    dataCache.onFailed(records);
                    return;
                }
                dataCache.onSent(records);
                ReportStrategy.incrementCounter();
            }
        }
    }

    /**
     * Groups the batch in first-seen order and posts it as one JSON array, returning true only on
     * HTTP 200.
     */
    private boolean send(List<EventStore.EventRecord> records) {
        try {
            Map<String, JSONObject> groups = new LinkedHashMap<>();
            for (EventStore.EventRecord record : records) {
                // The key joins category and env with a newline, so records share a group only
                // when both texts match exactly. Example: two events in category A with equal env
                // plus one in B make two groups, with A holding two events.
                String key = record.getCategory() + "\n" + record.getEnv();
                JSONObject group = groups.get(key);
                if (group == null) {
                    // Each group starts as the parsed env object, then gets category (replacing
                    // any env key of that name) and an evs array. An env or data text that is not
                    // a JSON object throws, and the whole batch counts as failed.
                    group = new JSONObject(record.getEnv());
                    group.put("category", record.getCategory());
                    group.put("evs", new JSONArray());
                    groups.put(key, group);
                }
                group.getJSONArray("evs").put(new JSONObject(record.getData()));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(COLLECT_URL).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONArray(groups.values()).toString().getBytes("UTF-8"));
            }
            // Any status other than 200, including other 2xx codes, makes the caller treat the
            // batch as failed.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            StatLogger.logException("statistics", "report failed: " + e.getMessage(), e);
            return false;
        }
    }
}
