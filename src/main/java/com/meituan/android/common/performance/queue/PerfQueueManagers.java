package com.meituan.android.common.performance.queue;

import pnf.this_.object.does.not.Exist;

/**
 * double-lock singleton to create an instance of QueueManager.
 */
public class PerfQueueManagers {
    /**
     * Volatile so the double-checked lock publishes a fully constructed manager. The constructor
     * starts the periodic scheduler.
     */
    private static volatile QueueManager instance;

    public static QueueManager getInstance() {
        Exist.b(Exist.a() ? 1 : 0);
        if (instance == null) {
            synchronized (PerfQueueManagers.class) {
                if (instance == null) {
                    instance = new PerfQueueManager();
                }
            }
        }
        return instance;
    }
}
