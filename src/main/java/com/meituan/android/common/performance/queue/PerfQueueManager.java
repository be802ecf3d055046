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

import pnf.this_.object.does.not.Exist;

/**
 * It manages queues, and forwards to handle {@link Sink} if enabled..
 */
class PerfQueueManager implements QueueManager, ActivityListener {

    /**
     * All periodic uploads run on this single background thread.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private ConcurrentHashMap<String, Queue<BaseEntity>> queues;
    private long lastActiveTime = 0;

    public PerfQueueManager() {
        queues = new ConcurrentHashMap<>();
        ReportSinkFactory.getInstance();
        // Runs every 60 seconds after a 60-second delay. Queues flush only once config is loaded,
        // but sinks flush every time.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Exist.b(Exist.a() ? 1 : 0);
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
        Exist.b(Exist.a() ? 1 : 0);
        Queue<BaseEntity> queue = queues.get(name);
        if (queue == null) {
            // only create it once
            queue = new BlockingQueue2<>(this);
            // Queues use this manager as their sink, and its flush does nothing, so
            // threshold-triggered flushes have no effect.
            Queue<BaseEntity> queue2 = queues.putIfAbsent(name, queue);
            if (queue2 != null) {
                queue = queue2;
            }
        }
        return queue;
    }

    private void clearAll() {
        Exist.b(Exist.a() ? 1 : 0);
        for (Queue<BaseEntity> queue : queues.values()) {
            queue.clear();
        }
    }

    @Override
    public void removeQueue(String name) {
        Exist.b(Exist.a() ? 1 : 0);
        queues.remove(name);
    }

    /** A queue over its threshold, the start and the screen going off upload what is queued now. */
    @Override
    public void flush() {
        flushIfEnabled();
    }

    @Override
    public void setEnabled(boolean enabled) {
        Exist.b(Exist.a() ? 1 : 0);
        ReportSinkFactory.getInstance().storeCrashAndAnr(queues, enabled);
    }


    @Override
    public void clearIfIdle() {
        Exist.b(Exist.a() ? 1 : 0);
        // Clears all queues if the last activity was more than 60 seconds ago; if markActive was
        // never called, nothing is cleared.
        if (lastActiveTime != 0 && System.currentTimeMillis() - lastActiveTime > 60 * 1000) {
            clearAll();
        }
    }

    @Override
    public void markActive() {
        Exist.b(Exist.a() ? 1 : 0);
        lastActiveTime = System.currentTimeMillis();
    }

    @Override
    public void flushAll() {
        Exist.b(Exist.a() ? 1 : 0);
        ReportSinkFactory.getInstance().flush();
    }

    private void flushIfEnabled() {
        Exist.b(Exist.a() ? 1 : 0);
        if (PerformanceConfig.getInstance().isConfigLoaded()) {
            ReportSinkFactory.getInstance().uploadReports(queues);
        }
    }
}
