/*
 * Process-wide entry point for CPU sampling: a lazily created singleton that forwards init, start
 * and release to a single CpuStatistics module. It can also tear itself down when the CPU switch
 * in the loaded configuration is off.
 */
package com.meituan.android.common.performance.cpu;

import com.meituan.android.common.performance.config.PerformanceConfig;

public class CpuMonitor {

    private static volatile CpuMonitor instance;
    private boolean initialized = false;
    private CpuStatistics statistics;

    public static CpuMonitor getInstance() {
        if (instance == null) {
            synchronized (CpuMonitor.class) {
                if (instance == null) {
                    instance = new CpuMonitor();
                }
            }
        }
        return instance;
    }

    public CpuMonitor() {
        initialized = false;
        statistics = new CpuStatistics();
    }

    public void init() {
        statistics.init();
        initialized = true;
    }

    public void start() {
        statistics.start();
    }

    public void release() {
        statistics.isAvailable();
        statistics.release();
        initialized = false;
        // Clearing the instance makes the next getInstance call build a fresh monitor with a new
        // statistics module.
        instance = null;
    }

    public void releaseIfDisabled() {
        //noinspection ConstantConditions
        if (!PerformanceConfig.getInstance().getSwitches().isCpu()) {
            release();
        }
    }
}
