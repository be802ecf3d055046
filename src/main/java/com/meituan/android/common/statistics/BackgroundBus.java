/*
 * Runs submitted tasks one after another, in post order, on a single background-priority thread
 * that starts when the class loads. The handler bound to that thread's looper is created on the
 * first post.
 */
package com.meituan.android.common.statistics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class BackgroundBus {
    private static final BackgroundBus INSTANCE = new BackgroundBus();
    private final HandlerThread handlerThread = new HandlerThread("statistic.bus", Process.THREAD_PRIORITY_BACKGROUND);
    private Handler mHandler;

    public static BackgroundBus getInstance() {
        return INSTANCE;
    }

    private BackgroundBus() {
        handlerThread.start();
    }

    private Handler getHandler() {
        synchronized (this) {
            if (mHandler == null) {
                // getLooper waits until the started thread has prepared its looper, so the handler
                // never binds to a missing looper.
                mHandler = new Handler(handlerThread.getLooper());
            }
            return mHandler;
        }
    }

    public void post(Runnable runnable) {
        synchronized (this) {
            getHandler().post(runnable);
        }
    }
}
