/*
 * A process-wide running total kept in a singleton. Additions arrive as messages to a Handler on
 * the main looper, so total changes only on the main thread. TrafficCollector reads this total as
 * the image byte count and subtracts it from the app's uid traffic.
 */
package com.meituan.android.common.performance.collector.traffic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ByteCounter {

    private static volatile ByteCounter instance = null;
    private long total;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // the message's what field carries the amount to add
            total += msg.what;
        }
    };

    public static ByteCounter getInstance() {
        if (instance == null) {
            synchronized (ByteCounter.class) {
                if (instance == null) {
                    instance = new ByteCounter();
                }
            }
        }
        return instance;
    }

    public long getTotal() {
        return total;
    }
}
