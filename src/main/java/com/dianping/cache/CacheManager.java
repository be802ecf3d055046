/*
 * Keeps one shared cache manager per process, created lazily under the class lock by getInstance;
 * whichever call creates it fixes the context, URL and type, and later arguments are ignored. It
 * also holds a worker pool, a main-thread handler, per-key access times, a pending URL list and a
 * lock object for that shared state.
 */
package com.dianping.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CacheManager {

    private static CacheManager instance;

    static boolean DEBUG = BaseMonitor.DEBUG;
    /**
     * With an unbounded queue, tasks wait in the queue rather than add threads, so the pool stays
     * at its three core threads.
     */
    private static Executor executor = new ThreadPoolExecutor(3, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue());
    final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;

    private String url;
    private int type;
    private int duration = 300000;
    private HashMap<String, Long> lastAccessTimes = new HashMap<String, Long>();
    private List<String> pendingUrls = new LinkedList<String>();
    private final Object lock = new Object();

    private CacheManager(Context context, String url, int type) {
        this.context = context;
        this.url = url;
        this.type = type;
    }

    public static CacheManager getInstance(Context context, int type, String url) {
        synchronized (CacheManager.class) {
            if (instance == null) {
                instance = new CacheManager(context, url, type);
            }
            return instance;
        }
    }


}
