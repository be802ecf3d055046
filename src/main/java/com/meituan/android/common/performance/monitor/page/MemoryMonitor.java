/*
 * Tracks one PageTimer per page name in a concurrent map. onPageCreated starts a timer,
 * onPageShown stamps the first show or draw, and onPageEnd removes the timer and reports it. Each
 * event is also passed to CpuMonitor, so page events drive the app load timing too. Calls made
 * before init create no timers, and events for unknown pages are ignored.
 */
package com.meituan.android.common.performance.monitor.page;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryMonitor {

    private static volatile MemoryMonitor instance = null;

    private boolean initialized;
    private ConcurrentHashMap<String, PageTimer> timers = new ConcurrentHashMap<>();

    private Handler mHandler;

    public static MemoryMonitor getInstance() {
        if (null == instance) {
            synchronized (MemoryMonitor.class) {
                if (null == instance) {
                    instance = new MemoryMonitor();
                }
            }
        }
        return instance;
    }

    public static void release() {
        MemoryMonitor monitor = getInstance();
        if (null != monitor) {
            monitor.initialized = false;
            PageTimer timer = null;
            // Ends every open timer so its pending durations are offered before shutdown.
            for (Map.Entry<String, PageTimer> entry : monitor.timers.entrySet()) {
                timer = entry.getValue();
                timer.end();
            }
            if (timer != null) {
                timer.release();
            }
        }
        instance = null;
    }

    public void init() {

        initialized = true;

        mHandler = new Handler(Looper.getMainLooper());
    }

    /** 页面创建：开始计时 */
    public void onPageCreated(String page) {
        if (initialized) {
            PageTimer timer = new PageTimer(page);
            timer.init();
            timer.startTime = SystemClock.uptimeMillis();
            // A second create for the same name replaces the earlier timer in the map.
            timers.put(page, timer);
        }
    }

    /** 页面首次可见 (gload) 或首次绘制 (tload) */
    public void onPageShown(String page, boolean drawn) {
        PageTimer timer = timers.get(page);
        if (timer != null) {
            // Only the first show and the first draw are kept; later events leave the stamps
            // unchanged.
            if (drawn && timer.tloadTime == 0) {
                timer.tloadTime = SystemClock.uptimeMillis();
            } else if (!drawn && timer.gloadTime == 0) {
                timer.gloadTime = SystemClock.uptimeMillis();
            }
            CpuMonitor.getInstance().onPage(timer, false);
        }
    }

    /** 页面离开：上报加载时长 */
    public void onPageEnd(String page) {
        PageTimer timer = timers.remove(page);
        if (timer != null) {
            // CpuMonitor must read the times before end, because a successful end resets them to
            // 0.
            CpuMonitor.getInstance().onPage(timer, true);
            timer.end();
        }
    }

}
