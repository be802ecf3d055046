package com.meituan.android.common.performance.monitor.page;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryMonitor {

    private static volatile MemoryMonitor instance = null;

    private boolean initialized;
    private ConcurrentHashMap<String, PageTimer> timers = new ConcurrentHashMap<>();

    private Handler mHandler;

    public static MemoryMonitor getInstance() {
        if (null == instance) {
            synchronized (MemoryMonitor.class) {
                if (null == instance) {
                    instance = new MemoryMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Ends every registered timer so its pending timing is queued, then clears instance.
     */
    public static void release() {
        MemoryMonitor monitor = getInstance();
        if (null != monitor) {
            monitor.initialized = false;
            PageTimer timer = null;
            for (Map.Entry<String, PageTimer> entry : monitor.timers.entrySet()) {
                timer = entry.getValue();
                timer.end();
            }
            if (timer != null) {
                timer.release();
            }
        }
        instance = null;
    }

    public void init() {

        initialized = true;

        // Handler bound to the main thread's looper.
        mHandler = new Handler(Looper.getMainLooper());
    }

}
