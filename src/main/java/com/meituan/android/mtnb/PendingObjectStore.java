/*
 * Passes objects between components through a static map keyed by string; put stores and take
 * removes, so each stored object is handed out at most once.
 */
package com.meituan.android.mtnb;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PendingObjectStore {
    private static Map<String, Object> cache;

    /**
     * Keeps the object under key until {@link #take} hands it out.
     */
    public static void put(String key, Object object) {
        synchronized (PendingObjectStore.class) {
            if (cache == null) {
                cache = new HashMap<>();
            }
            cache.put(key, object);
        }
    }

    /**
     * Returns null for a null or empty key, before any put, or when the key is absent.
     */
    public static Object take(String key) {
        Object object = null;
        synchronized (PendingObjectStore.class) {
            if (!TextUtils.isEmpty(key)) {
                if (cache != null) {
                    object = cache.remove(key);
                }
            }
        }
        return object;
    }
}
