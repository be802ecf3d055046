package com.meituan.android.common.statistics.datacache;

import com.meituan.android.common.statistics.storage.EventStore;

import java.util.List;

/**
 * 待上报事件的读取与上报结果的记录
 */
public interface DataCache {

    /** The next events to send, oldest first; a negative priority takes every priority. */
    List<EventStore.EventRecord> load(int priority, int max);

    /**
     * Called with the records load returned, after the server accepted them.
     */
    void onSent(List<EventStore.EventRecord> records);

    /**
     * Called with the same records when their batch could not be sent.
     */
    void onFailed(List<EventStore.EventRecord> records);
}
