package com.sankuai.screen.channel;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the POS link library (outside code): the channel between the POS app on the main screen and this app.
 * The POS side (the launcher, tests) calls {@link #send}; a code reaches the listener on the main thread only when it
 * was registered.
 */
public enum DualScreenChannel {
    INSTANCE;

    private final Set<Integer> codes = new HashSet<>();
    private volatile ActionListener listener;
    private Handler handler;

    public synchronized void registerCodes(int[] newCodes) {
        for (int code : newCodes) {
            codes.add(code);
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /** Delivers the message to the listener on the main thread; false when nobody is there to take it. */
    public boolean send(final int code, final String data) {
        final ActionListener target = listener;
        synchronized (this) {
            if (target == null || !codes.contains(code)) {
                return false;
            }
            if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
                handler = new Handler(Looper.getMainLooper());
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.doAction(code, data);
            }
        });
        return true;
    }

    public synchronized void release() {
        codes.clear();
        listener = null;
    }
}
