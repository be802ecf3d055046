/*
 * Once registered as lifecycle callbacks, it appends each create, start, resume, pause, stop and
 * destroy to a shared list of the last ten actions. On resume and pause it also notifies the
 * registered ActivityListeners. On resume each listener gets clearIfIdle, then markActive; on
 * pause it gets only markActive. init must supply the Application before start takes effect.
 */
package com.meituan.android.common.performance.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the application's Activities: keeps the last lifecycle actions for crash reports and
 * tells listeners when a page comes back (clearIfIdle, then markActive) or leaves (markActive).
 */
public class PerfUtils implements Application.ActivityLifecycleCallbacks {

    public static final String DEFAULT_ACTIVITY_NAME = "unknown";
    private static final int MAX_ACTIONS = 10;
    private static final PerfUtils INSTANCE = new PerfUtils();
    /**
     * Static and shared across threads; every access locks on the list itself.
     */
    private static final LinkedList<String> actions = new LinkedList<>();

    /**
     * Copy-on-write, so the callbacks can loop over listeners while others are being added.
     */
    private final List<ActivityListener> listeners = new CopyOnWriteArrayList<>();
    private Application application;
    private boolean started;

    public static PerfUtils getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    public synchronized void start() {
        if (!started && application != null) {
            started = true;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * There is no duplicate check, so a listener added twice is notified twice.
     */
    public void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    /** The recent actions, oldest first, one "Name.action" per line. */
    public static String getActions() {
        // Returns an empty string when nothing has been recorded; every entry, the last included,
        // ends with a newline.
        StringBuilder sb = new StringBuilder();
        synchronized (actions) {
            for (String action : actions) {
                sb.append(action).append('\n');
            }
        }
        return sb.toString();
    }

    private static void record(Activity activity, String action) {
        synchronized (actions) {
            actions.add(activity.getClass().getSimpleName() + "." + action);
            // Keeps at most ten entries: each add beyond ten drops the oldest, so after twelve
            // actions the list holds actions 3 to 12.
            if (actions.size() > MAX_ACTIONS) {
                actions.removeFirst();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        record(activity, "onCreate");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        record(activity, "onStart");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        record(activity, "onResume");
        for (ActivityListener listener : listeners) {
            // clearIfIdle runs first, so it judges idleness before markActive records this resume.
            listener.clearIfIdle();
            listener.markActive();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        record(activity, "onPause");
        for (ActivityListener listener : listeners) {
            listener.markActive();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        record(activity, "onStop");
    }

    /**
     * Saving instance state is not recorded among the actions.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        record(activity, "onDestroy");
    }

    /**
     * 上报内容压缩开关
     */
    public static boolean isCompressDisabled() {
        // Always returns false, so this method never disables compression.
        return false;
    }
}
