/*
 * Builds one EventStore on the first call, from the application context. Every later call returns
 * that same store, whatever context it passes.
 */
package com.meituan.android.common.statistics.storage;

import android.content.Context;

/**
 * 进程内唯一的事件存储
 */
public class StorageFactory {
    private static EventStore store;

    public static synchronized EventStore getStore(Context context) {
        if (store == null) {
            store = new EventStore(context.getApplicationContext());
        }
        return store;
    }
}
