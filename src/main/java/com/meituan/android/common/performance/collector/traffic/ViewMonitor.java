/*
 * A singleton that ties page lifecycle calls to one TrafficCollector. onPageStart resets the page
 * baseline and then names the page; onPageStop records page and session traffic. Both do nothing
 * until init() has run. release() releases the collector and drops the singleton, so the next
 * getInstance() starts uninitialized.
 */
package com.meituan.android.common.performance.collector.traffic;

public class ViewMonitor {

    private static volatile ViewMonitor instance = null;
    private TrafficCollector collector;
    private boolean initialized;

    public static ViewMonitor getInstance() {
        if (instance == null) {
            synchronized (ViewMonitor.class) {
                if (instance == null) {
                    instance = new ViewMonitor();
                }
            }
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.initialized = false;
            if (instance.collector != null) {
                instance.collector.release();
            }
        }
        instance = null;
    }

    public void init() {
        collector = new TrafficCollector();
        collector.init();
        initialized = true;
    }

    public void onPageStart(String activity) {
        if (!initialized || collector == null) {
            return;
        }
        // Posted in this order, the reset is handled before the new name is set, so the flag check
        // compares against the new page.
        collector.start();
        collector.setActivity(activity);
    }

    public void onPageStop() {
        if (!initialized || collector == null) {
            return;
        }
        collector.isAvailable();
    }

}
