/*
 * Holds class-wide registry state: a sequence counter, a debug flag copied from BaseMonitor at
 * class load, a worker pool, a version code starting at zero, and instances keyed by string.
 */
package com.dianping.cache;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class CacheRegistry {

    static int sequence = 0;

    private static final String TAG = CacheRegistry.class.getSimpleName();

    static boolean DEBUG = BaseMonitor.DEBUG;

    private static Executor executor = new ThreadPoolExecutor(3, 4, 30, TimeUnit.SECONDS, new LinkedBlockingQueue());

    private static HashMap<String, CacheRegistry> instances = new HashMap<String, CacheRegistry>();

    private static int versionCode = 0;

}
