/*
 * Reporter base whose running, start and availability checks all return false unless a subclass
 * overrides them.
 */
package com.meituan.android.common.performance.monitor;

public class BaseModule extends BaseReporter {

    public boolean isRunning() {
        return false;
    }

    public boolean start() {
        return false;
    }

    public boolean isAvailable() {
        return false;
    }
}
