package com.meituan.android.common.performance.tracker;

import android.content.Context;

import com.meituan.android.common.performance.PerformanceAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the times each page is shown (the page hooks tell it); each report sends the counts since
 * the last one ("mobile.page.view" counters tagged with the page name).
 */
public class ActivityTracker {

    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private final Map<String, Integer> views = new HashMap<>();

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void onPageShown(String name) {
        Integer count = views.get(name);
        views.put(name, count == null ? 1 : count + 1);
    }

    public void report(Context context) {
        Map<String, Integer> counts;
        synchronized (this) {
            // Copying and clearing under the lock sends pages shown during the loop below to the
            // next report instead of losing them.
            counts = new HashMap<>(views);
            views.clear();
        }
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            Map<String, Object> values = new HashMap<>();
            values.put("mobile.page.view", count.getValue());
            Map<String, Object> tags = new HashMap<>();
            tags.put("pageName", count.getKey());
            // One counter per page. If no page was shown since the last report, nothing is sent.
            PerformanceAgent.report("counter", values, tags);
        }
    }
}
