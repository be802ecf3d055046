/*
 * PageTimer under its own class name, so getKey gives app load its own queue key.
 */
package com.meituan.android.common.performance.monitor.page;

class TimingReporter extends PageTimer {

    public TimingReporter(String pageName) {
        super(pageName);
    }
}
