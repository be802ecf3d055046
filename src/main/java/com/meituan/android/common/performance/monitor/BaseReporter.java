/*
 * Binds a reporter to a queue from PerfQueueManagers, keyed by the reporter's runtime class name.
 * init must run before uploader is used, and release drops the queue under that same key.
 */
package com.meituan.android.common.performance.monitor;

import com.meituan.android.common.performance.queue.PerfQueueManagers;
import com.meituan.android.common.performance.queue.Queue;

public class BaseReporter {

    protected Queue<BaseEntity> uploader;

    public void init() {
        uploader = PerfQueueManagers.getInstance().getQueue(getKey());
        uploader.setCategory(getKey());
        uploader.setName("http://perf-collector.example/api/collect");
        uploader.setBatchSize(10);
    }

    public void release() {
        PerfQueueManagers.getInstance().removeQueue(getKey());
    }

    /**
     * The key is the concrete class name, so every instance of one class asks for the queue under
     * the same key.
     */
    public String getKey() {
        return this.getClass().getName();
    }
}
