/*
 * Holds one heap sample and serializes it as
 * {"type":"timer","metrics":{"mobile.memory":memory},"tags":{"offset":offset}}.
 */
package com.meituan.android.common.performance.collector.memory;

import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoryEntity extends BaseEntity {

    private long memory;

    /**
     * Milliseconds from the config timestamp, truncated to a whole second by MemoryCollector after
     * the first second.
     */
    private long offset;

    public void setMemory(long memory) {
        this.memory = memory;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public JSONObject toJson() {
        // params is created before the try, so a JSONException only gets logged, and the caller
        // still receives a non-null object, possibly missing keys.
        JSONObject params = new JSONObject();
        try {
            params.put("type", "timer");
            JSONObject metrics = new JSONObject();
            metrics.put("mobile.memory", memory);
            JSONObject tags = new JSONObject();
            tags.put("offset", offset);
            params.put("metrics", metrics);
            params.put("tags", tags);
        } catch (JSONException e) {
            Logger.error("MemoryEntity", "MemoryEntity - toJson :" + e.getMessage(), e);
        }
        return params;
    }
}
