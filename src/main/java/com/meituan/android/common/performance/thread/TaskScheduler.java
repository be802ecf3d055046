/*
 * Runs registered sampling tasks once a second on one background thread. Tasks can be added or
 * removed at any time, and the timer is started and stopped separately from the task list.
 */
package com.meituan.android.common.performance.thread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 采样定时器：每秒让每个启用的任务采样一次
 */
public class TaskScheduler {

    public interface Listener {
        /** 采样一次；返回是否采到 */
        boolean execute();

        boolean isEnabled();
    }

    private static final TaskScheduler INSTANCE = new TaskScheduler();
    private static final long PERIOD_MS = 1000;

    /**
     * Copy-on-write, so the tick can iterate while other threads add or remove tasks without
     * locking.
     */
    private final List<Listener> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null exactly while the timer runs; only the synchronized start and stop change it.
     */
    private ScheduledFuture<?> tick;

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void addTask(Listener task) {
        // A task already in the list is not added a second time.
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    public void removeTask(Listener task) {
        tasks.remove(task);
    }

    public synchronized void start() {
        if (tick == null) {
            // The first tick fires immediately (delay 0), then every 1000 ms at a fixed rate.
            tick = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    for (Listener task : tasks) {
                        if (task.isEnabled()) {
                            // The boolean result of execute is ignored by the scheduler.
                            task.execute();
                        }
                    }
                }
            }, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop() {
        if (tick != null) {
            // cancel(false) lets a tick already running finish; the executor thread stays alive
            // for a later start.
            tick.cancel(false);
            tick = null;
        }
    }

    public void stopIfIdle() {
        // Stops only when no task is registered; tasks that are present but disabled still keep
        // the timer running.
        if (tasks.isEmpty()) {
            stop();
        }
    }
}
