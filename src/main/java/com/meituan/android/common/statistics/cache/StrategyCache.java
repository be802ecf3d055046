/*
 * Keeps one process-wide instance that maps string keys to SessionInfo entries and tracks which
 * key is current. Lookups run under the read half of a ReentrantReadWriteLock, so concurrent
 * readers do not block each other. The instance is built on first access to getInstance.
 */
package com.meituan.android.common.statistics.cache;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StrategyCache {
    private LinkedHashMap<String, SessionInfo> cache;
    private String currentKey;
    private ReentrantReadWriteLock lock;
    private int maxSize;

    /**
     * The JVM runs this static initializer once, when getInstance first touches the holder, so
     * construction happens exactly once without explicit locking.
     */
    private static class SingletonHolder {
        static StrategyCache instance = null;

        static {
            SingletonHolder.instance = new StrategyCache();
        }
    }

    private StrategyCache() {
        this.maxSize = 30;
        this.currentKey = null;
        this.lock = new ReentrantReadWriteLock();
        this.cache = new LinkedHashMap(0x40);
    }

    public static StrategyCache getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns null when no current key is set, and also when the map has no entry for it. The
     * finally block releases the read lock on every path, including the early return.
     */
    public SessionInfo getCurrentStrategy() {
        SessionInfo strategy = null;
        try {
            this.lock.readLock().lock();
            if(this.currentKey == null) {
                return strategy;
            }

            strategy = this.cache.get(this.currentKey);
            return strategy;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            this.lock.readLock().unlock();
        }

        return strategy;
    }

    /**
     * Null or empty keys return null without taking the lock. Any exception during lookup is
     * printed and also yields null.
     */
    public SessionInfo getStrategy(String key) {
        SessionInfo strategy = null;
        if(!TextUtils.isEmpty(key)) {
            try {
                this.lock.readLock().lock();
                return this.cache.get(key);
            }
            catch(Exception e) {
                e.printStackTrace();
                return strategy;
            }
            finally {
                this.lock.readLock().unlock();
            }
        }

        return strategy;
    }
}
