/*
 * Holds one application CPU-usage sample and serializes it for upload as a "timer" record, with
 * the rate in its metrics under "mobile.cpu" and the sample offset in its tags.
 */
package com.meituan.android.common.performance.cpu;

import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CpuEntity extends BaseEntity {

    private double cpuRate;
    private long offset;
    private final String tag = "CpuEntity";

    public void setCpuRate(double cpuRate) {
        this.cpuRate = cpuRate;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("type", "timer");
            JSONObject value = new JSONObject();
            value.put("mobile.cpu", cpuRate);
            JSONObject tags = new JSONObject();
            tags.put("offset", offset);
            jsonObject.put("metrics", value);
            jsonObject.put("tags", tags);
        } catch (JSONException e) {
            Logger.error(tag, "JsonException:" + e.getMessage(), e);
        }
        return jsonObject;
    }
}
