package com.meituan.android.common.performance.monitor.page;

public class CpuMonitor {

    private static volatile CpuMonitor instance = null;

    private boolean initialized;
    private volatile TimingReporter reporter;

    public static CpuMonitor getInstance() {
        if (null == instance) {
            synchronized (MemoryMonitor.class) {
                if (null == instance) {
                    instance = new CpuMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the reporter and clears instance, so the next getInstance builds a fresh monitor.
     */
    public static void release() {
        CpuMonitor monitor = getInstance();
        if (null != monitor) {
            monitor.initialized = false;
            if (null != monitor.reporter) {
                monitor.reporter.release();
                monitor.reporter = null;
            }
        }
        instance = null;
    }

    /**
     * The reporter is created once per instance and takes the page name current at that moment.
     */
    public void init() {
        initialized = true;
        if (null == reporter) {
            reporter = new TimingReporter(ApiConfig.getPageName());
            reporter.init();
        }
    }

}
