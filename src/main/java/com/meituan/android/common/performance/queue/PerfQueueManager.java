/*
 * Keeps named ThresholdQueues of BaseEntity in a concurrent map and acts as their shared sink.
 * Once a minute a single background thread uploads the queues, but only after PerformanceConfig
 * reports its configuration loaded. It then flushes ReportSinkFactory and sends an activity
 * report. Registered with PerfUtils as an ActivityListener, it empties every queue in clearIfIdle
 * once over a minute has passed since markActive.
 */
package com.meituan.android.common.performance.queue;

import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.config.PerformanceConfig;
import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.sink.ReportSinkFactory;
import com.meituan.android.common.performance.tracker.ActivityTracker;
import com.meituan.android.common.performance.util.ActivityListener;
import com.meituan.android.common.performance.util.Logger;
import com.meituan.android.common.performance.util.PerfUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * It manages queues, and forwards to handle {@link Sink} if enabled..
 */
class PerfQueueManager implements QueueManager, ActivityListener {

    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private ConcurrentHashMap<String, Queue<BaseEntity>> queues;
    /**
     * 0 means markActive has not run yet, and clearIfIdle then never clears.
     */
    private long lastActiveTime = 0;

    public PerfQueueManager() {
        queues = new ConcurrentHashMap<>();
        ReportSinkFactory.getInstance();
        // The first run comes 60 s after construction, then one every 60 s; if a run throws, the
        // executor suppresses all later runs.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                flushIfEnabled();
                flushAll();
                ActivityTracker.getInstance().report(PerformanceAgent.getContext());
            }
        }, 60, 60, TimeUnit.SECONDS);
        Logger.debug("PerformanceManager", "启动1分钟定时上报");
        PerfUtils.getInstance().addListener(this);
    }

    @Override
    public Queue<BaseEntity> getQueue(String name) {
        Queue<BaseEntity> queue = queues.get(name);
        if (queue == null) {
            // only create it once
            queue = new ThresholdQueue<>(this);
            // If two threads race, putIfAbsent keeps the first queue stored and the loser's new
            // queue is dropped.
            Queue<BaseEntity> existing = queues.putIfAbsent(name, queue);
            if (existing != null) {
                queue = existing;
            }
        }
        return queue;
    }

    private void clearAll() {
        for (Queue<BaseEntity> queue : queues.values()) {
            queue.clear();
        }
    }

    @Override
    public void removeQueue(String name) {
        queues.remove(name);
    }

    /** A queue over its threshold, the start and the screen going off upload what is queued now. */
    @Override
    public void flush() {
        flushIfEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        ReportSinkFactory.getInstance().storeCrashAndAnr(queues, enabled);
    }


    @Override
    public void clearIfIdle() {
        // Idle means more than 60,000 ms since markActive: a mark at 1,000,000 and a check at
        // 1,061,000 clears, while a check at 1,060,000 does not.
        if (lastActiveTime != 0 && System.currentTimeMillis() - lastActiveTime > 60 * 1000) {
            clearAll();
        }
    }

    @Override
    public void markActive() {
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void flushAll() {
        // Unlike flush, this skips the config-loaded check.
        ReportSinkFactory.getInstance().flush();
    }

    private void flushIfEnabled() {
        if (PerformanceConfig.getInstance().isConfigLoaded()) {
            ReportSinkFactory.getInstance().uploadReports(queues);
        }
    }
}
