/*
 * Lazily created singleton that times app load. init creates one TimingReporter stamped with the
 * current uptime. MemoryMonitor then feeds each page's show and draw times into it through onPage,
 * where the first nonzero times win. The reporter uploads when a page ends.
 */
package com.meituan.android.common.performance.monitor.page;

import android.os.SystemClock;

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
     * getInstance builds an instance if none exists, so release always has one to reset before it
     * drops the reference.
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

    public void init() {
        initialized = true;
        // Repeated init calls keep the existing reporter and its original start time.
        if (null == reporter) {
            reporter = new TimingReporter(ApiConfig.getPageName());
            reporter.init();
            reporter.startTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * App load: from init to the first page shown (gload) and drawn (tload), reported when that
     * page ends.
     */
    void onPage(PageTimer page, boolean end) {
        // Reads the volatile field once, so a concurrent release cannot null it between the check
        // and its use.
        TimingReporter app = reporter;
        // Page times are absolute uptimes, so app durations count from init: init at 500 ms and a
        // page gload at 2000 ms give 1500. A successful end resets startTime to 0, so later pages
        // are then ignored.
        if (initialized && app != null && app.startTime != 0) {
            if (app.gloadTime == 0) {
                app.gloadTime = page.gloadTime;
            }
            if (app.tloadTime == 0) {
                app.tloadTime = page.tloadTime;
            }
            if (end) {
                app.end();
            }
        }
    }

}
