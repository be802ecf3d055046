/*
 * Adapts DataCache onto an EventStore: load queries by priority and count, a successful send
 * deletes the records, and a failed send increases their retry count.
 */
package com.meituan.android.common.statistics.datacache;

import com.meituan.android.common.statistics.storage.EventStore;

import java.util.List;

/**
 * 基于事件存储：上报成功删除，失败累计失败次数
 */
public class DataCacheImpl implements DataCache {
    private final EventStore store;

    public DataCacheImpl(EventStore store) {
        this.store = store;
    }

    @Override
    public List<EventStore.EventRecord> load(int priority, int max) {
        // priority and max are passed through to the store unchanged.
        return store.query(priority, max);
    }

    @Override
    public void onSent(List<EventStore.EventRecord> records) {
        store.delete(records);
    }

    @Override
    public void onFailed(List<EventStore.EventRecord> records) {
        store.increaseRetry(records);
    }
}
