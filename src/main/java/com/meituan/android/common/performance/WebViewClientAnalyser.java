/*
 * Measures WebView page load time from the start callback to the finish callback using
 * SystemClock.uptimeMillis. It reports each load as a timer through PerformanceAgent, and adds an
 * error counter when a load fails. At most one URL is tracked at a time: every callback clears the
 * pending map, and a start that finds an unfinished entry reports it up to the new start. URLs
 * passed to shouldOverrideUrlLoading are skipped.
 */
package com.meituan.android.common.performance;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WebViewClientAnalyser {

    /**
     * Upper bound of 120,000 ms; isBadCase drops any duration outside 0..MAX_TIME.
     */
    private static final int MAX_TIME = 1000 * 120;
    private static final String TAG = "PerformanceWebClient";
    Map<String, Long> reportUrls = new HashMap<>();
    /**
     * URLs are only ever added, so a URL stays skipped for the life of this object.
     */
    Set<String> skipSets = new HashSet<>();

    public void shouldOverrideUrlLoading(String url) {
        skipSets.add(url);
    }

    public void onPageStarted(String url) {
        long start = SystemClock.uptimeMillis();
        // A previous load that never finished is reported as ending now; for instance, a start at
        // 1000 ms followed by another at 3500 ms reports 2500 ms for the first URL.
        if (!reportUrls.isEmpty()) {
            for (String loadUrl : reportUrls.keySet()) {
                reportLoadTime(loadUrl, start - reportUrls.get(loadUrl));
            }
        }
        reportUrls.clear();
        if (skipSets.contains(url)) {
            Log.d(TAG, "skip url on startLoad");
            return;
        }
        reportUrls.put(url, start);
    }

    public void onPageFinished(String url) {
        long end = SystemClock.uptimeMillis();
        if (skipSets.contains(url)) {
            Log.d(TAG, "skip url on loadFinish");
            reportUrls.clear();
            return;
        }
        if (reportUrls.containsKey(url)) {
            reportLoadTime(url, end - reportUrls.get(url));
        }
        reportUrls.clear();
    }

    /**
     * Not checked against skipSets. An error for an untracked URL is still reported with duration
     * 0, which isBadCase accepts.
     */
    public void onReceivedError(String url, int errorCode) {
        long end = SystemClock.uptimeMillis();
        if (reportUrls.containsKey(url)) {
            reportLoadError(url, end - reportUrls.get(url), errorCode);
        } else {
            reportLoadError(url, 0, errorCode);
        }
        reportUrls.clear();
    }

    private void reportLoadTime(String name, long time) {
        try {
            if (!isBadCase(time)) {
                Map<String, Object> tags = new HashMap<>();
                Uri uri = Uri.parse(name);
                String host = uri.getHost();
                String path = uri.getPath();
                // String concatenation turns a null host or path into the text "null" rather than
                // failing.
                tags.put("name", host + path);
                Map<String, Object> values = new HashMap<>();
                values.put("mobile.webview.load", time);
                PerformanceAgent.report("timer", values, tags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void reportLoadError(String name, long time, int code) {
        try {
            if (!isBadCase(time)) {
                Map<String, Object> tags = new HashMap<>();
                Uri uri = Uri.parse(name);
                String host = uri.getHost();
                String path = uri.getPath();
                tags.put("name", host + path);
                tags.put("code", code);
                Map<String, Object> values = new HashMap<>();
                values.put("mobile.webview.load", time);
                PerformanceAgent.report("timer", values, tags);
                Map<String, Object> counterValues = new HashMap<>();
                counterValues.put("mobile.webview.error", "1");
                PerformanceAgent.report("counter", counterValues, tags);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isBadCase(long time) {
        return time < 0 || time > MAX_TIME;
    }
}
