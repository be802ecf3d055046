package com.meituan.android.common.performance.queue;

import com.meituan.android.common.performance.monitor.BaseEntity;

/**
 * To manage all sorts of named queues.
 */
public interface QueueManager extends Sink {
    /**
     * Gets the queue or creates it if not in the list.
     * @param name the queue name.
     * @return the queue.
     */
    Queue<BaseEntity> getQueue(String name);

    /**
     * Removes the queue.
     * @param name
     */
    void removeQueue(String name);

    /**
     * Flushes all the queues.
     */
    void flushAll();
}
