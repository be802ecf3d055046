/*
 * A process-wide singleton that holds the environment source, the request sender and the
 * observers, and runs UnionIdFetcher.fetch on a background thread. setup, or init with the default
 * implementations, must run before addListener, because the fetch thread reads environment and
 * requestSender as they were set. The fetching flag allows at most one fetch to run at a time.
 * getUnionId reads the id through UnionIdFetcher.
 */
package com.meituan.android.common.unionid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnionIdManager {
    private static UnionIdManager instance;
    private Context mContext;
    private AtomicBoolean fetching;
    private AtomicBoolean initialized;
    private EnvironmentInfo environment;
    private UnionIdListener requestSender;
    private Handler mHandler;
    private List<UnionIdObserver> listeners;

    private UnionIdManager(Context context) {
        // Only the application context is kept, so the long-lived singleton never holds on to an
        // Activity.
        this.mContext = context.getApplicationContext();
        this.fetching = new AtomicBoolean(false);
        this.initialized = new AtomicBoolean(false);
        // This handler is bound to the main looper and is passed to UnionIdFetcher in setup.
        this.mHandler = new Handler(Looper.getMainLooper());
        this.listeners = new ArrayList<UnionIdObserver>();
    }

    public static UnionIdManager getInstance(Context context) {
        // The first caller's context creates the instance; contexts passed by later callers are
        // ignored.
        synchronized (UnionIdManager.class) {
            if (instance == null) {
                instance = new UnionIdManager(context);
            }
            return instance;
        }
    }

    public void init() {
        setup(new DefaultEnvironment(mContext), new DefaultUnionIdListener());
    }

    public void setup(EnvironmentInfo environment, UnionIdListener requestSender) {
        synchronized (this) {
            this.environment = environment;
            this.requestSender = requestSender;
            UnionIdFetcher.init(mContext, mHandler);
        }
    }

    /**
     * 添加监听后立即调用fetch方法
     */
    public void addListener(UnionIdObserver listener) {
        synchronized (this) {
            listeners.add(listener);
            // This check skips starting a thread while a fetch is running. If two threads start
            // anyway, the compareAndSet inside run lets only one of them call fetch.
            if (!fetching.get()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (fetching.compareAndSet(false, true)) {
                            UnionIdFetcher.fetch(environment, requestSender, listeners);
                            // Clearing the flag after fetch returns lets the next addListener
                            // start a new fetch.
                            fetching.set(false);
                        }
                    }
                }).start();
            }
        }
    }

    public String getUnionId() {
        synchronized (this) {
            return UnionIdFetcher.getUnionId(mContext);
        }
    }
}
