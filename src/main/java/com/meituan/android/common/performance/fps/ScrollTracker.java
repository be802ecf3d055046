/*
 * A singleton that forwards page and scroll calls to one FpsMonitor created in init(). Every call
 * is ignored until init() has run. release() releases the monitor and drops the singleton, so
 * getInstance() then builds a fresh, uninitialized tracker.
 */
package com.meituan.android.common.performance.fps;

import android.text.TextUtils;

public class ScrollTracker {

    private static volatile ScrollTracker instance = null;

    private FpsMonitor session;

    private boolean initialized;

    public static ScrollTracker getInstance() {
        if (instance == null) {
            synchronized (ScrollTracker.class) {
                if (instance == null) {
                    instance = new ScrollTracker();
                }
            }
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.initialized = false;
            if (instance.session != null) {
                instance.session.release();
            }
        }
        instance = null;
    }

    public void init() {
        // Makes sure the FrameCallbackManager singleton exists before the monitor is built.
        FrameCallbackManager.getInstance();
        session = new FpsMonitor();
        session.init();
        initialized = true;
    }

    public void start() {
        if (!initialized || session == null) {
            return;
        }
        session.start();
    }

    public void pause() {
        if (!initialized || session == null) {
            return;
        }
        session.sendEvent(7);
    }

    public void trackPage(String name, String id) {
        if (!initialized || session == null) {
            return;
        }
        session.setActivity(name);
        // setFragment is skipped for a null or empty id; isAvailable() is called either way.
        if (!TextUtils.isEmpty(id)) {
            session.setFragment(id);
        }
        session.isAvailable();
    }

    public void resume() {
        if (!initialized || session == null) {
            return;
        }
        session.sendEvent(8);
    }

}
