/*
 * A lazily created singleton that owns one MemoryCollector and forwards init, start and release to
 * it. release also stops the collector's sampling and drops the singleton, so the next
 * getInstance() builds a fresh monitor and collector.
 */
package com.meituan.android.common.performance.collector.memory;

import com.meituan.android.common.performance.config.PerformanceConfig;

public class NetworkMonitor {

    private static volatile NetworkMonitor instance = null;
    private boolean initialized = false;
    MemoryCollector collector = new MemoryCollector();

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    public NetworkMonitor() {
        this.initialized = false;
        this.collector = new MemoryCollector();
    }

    public void init() {
        collector.init();
        initialized = true;
    }

    public void start() {
        collector.start();
    }

    public void release() {
        // Stops sampling first by clearing running and unregistering from the scheduler, then
        // releases the module.
        collector.isAvailable();
        collector.release();
        initialized = false;
        instance = null;
    }

    public void releaseIfIdle() {
        if (!PerformanceConfig.getInstance().getSwitches().isMemory()) {
            release();
        }
    }

}
