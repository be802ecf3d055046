/*
 * Process-wide entry point for custom events: a lazily created singleton that owns one
 * CustomMetricReporter. Call init before reporting so the module's uploader gets its type. release
 * drops the singleton, so the next getInstance builds a fresh one with a new module.
 */
package com.meituan.android.common.performance.custom;

import java.util.Map;

public class EventReporter {

    /**
     * Set by init and cleared by release. report does not read it, so the flag is only exposed
     * through isInitialized.
     */
    private boolean initialized;
    private CustomMetricReporter customModule = new CustomMetricReporter();
    private static volatile EventReporter instance;

    /**
     * Double-checked locking. The volatile field makes other threads see the instance only after
     * it is fully built.
     */
    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the flag on the old instance too, so code still holding that instance sees
     * isInitialized return false.
     */
    public static void release() {
        if (instance != null) {
            instance.initialized = false;
        }
        instance = null;
    }

    public void init(){
        customModule.init();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void report(final String type, final Map<String, Object> metrics, final Map<String, Object> tags) {
        customModule.report(type, metrics, tags);
    }

}
