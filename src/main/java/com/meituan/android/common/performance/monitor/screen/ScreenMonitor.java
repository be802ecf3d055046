package com.meituan.android.common.performance.monitor.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.meituan.android.common.performance.PerformanceAgent;
import com.meituan.android.common.performance.queue.PerfQueueManagers;

/**
 * When the screen goes off, the metrics queued so far are uploaded instead of waiting for the
 * next round.
 */
public class ScreenMonitor extends BroadcastReceiver {

    private static volatile ScreenMonitor instance;
    private boolean started;

    public static ScreenMonitor getInstance() {
        if (instance == null) {
            synchronized (ScreenMonitor.class) {
                if (instance == null) {
                    instance = new ScreenMonitor();
                }
            }
        }
        return instance;
    }

    /** Nothing to prepare: start registers the receiver, once. */
    public void init() {
    }

    /**
     * The synchronized started flag means the receiver is registered at most once. Without a
     * context, started stays false and a later call can still register.
     */
    public synchronized void start() {
        Context context = PerformanceAgent.getContext();
        if (!started && context != null) {
            started = true;
            // Android delivers ACTION_SCREEN_OFF only to receivers registered at runtime, not to
            // ones declared in the manifest.
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // Registered without a Handler, onReceive runs on the main thread, so the flush runs
            // there too.
            PerfQueueManagers.getInstance().flush();
        }
    }
}
