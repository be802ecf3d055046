/*
 * Lazily created singleton that owns one CrashReporter built from the agent's context. init
 * creates and initializes the reporter, and start does nothing until init has run.
 */
package com.meituan.android.common.performance.crash;

import com.meituan.android.common.performance.PerformanceAgent;

public class CrashMonitor {

    private static volatile CrashMonitor instance = null;
    private CrashReporter crashReporter;
    private boolean initialized = false;

    public static CrashMonitor getInstance() {
        if (instance == null) {
            synchronized (CrashMonitor.class) {
                if (instance == null) {
                    instance = new CrashMonitor();
                }
            }
        }
        return instance;
    }

    private CrashMonitor() {
        initialized = false;
    }

    public void init() {
        initialized = true;
        // Each init call builds a new reporter, so calling init twice replaces the first one.
        crashReporter = new CrashReporter(PerformanceAgent.getContext());
        crashReporter.init();
    }

    public void start() {
        if (crashReporter != null) {
            crashReporter.start();
        }
    }

    public void reset() {
    }

}
