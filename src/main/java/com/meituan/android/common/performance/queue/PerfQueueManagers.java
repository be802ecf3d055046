/*
 * Lazily creates the single PerfQueueManager with double-checked locking on a volatile field, so
 * its scheduler starts on the first getInstance call.
 */
package com.meituan.android.common.performance.queue;

/**
 * double-lock singleton to create an instance of QueueManager.
 */
public class PerfQueueManagers {
    private static volatile QueueManager instance;

    public static QueueManager getInstance() {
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
