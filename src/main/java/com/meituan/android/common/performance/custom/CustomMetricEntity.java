/*
 * Wraps one custom metric report, made of a type string, a metrics map and an optional tags map,
 * and turns it into JSON for the uploader. The maps are held as the references passed to the
 * setters.
 */
package com.meituan.android.common.performance.custom;

import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.util.JsonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMetricEntity extends BaseEntity {

    private String type;
    private Map<String, Object> metrics;
    private Map<String, Object> tags;

    public void setType(String type) {
        this.type = type;
    }

    public void setMetrics(Map<String, Object> metrics) {
        this.metrics = metrics;
    }

    public Map<String, Object> getMetrics() {
        return metrics;
    }

    public void setTags(Map<String, Object> tags) {
        this.tags = tags;
    }

    public Map<String, Object> getTags() {
        return tags;
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is swallowed, so the caller may get a partly filled object, for example
        // one with "type" but without "metrics".
        try {
            jsonObject.put("type", type);
            jsonObject.put("metrics", JsonUtils.toJson(getMetrics()));
            // Tags are left out when null or empty, so a report without tags carries only the
            // "type" and "metrics" keys.
            if (null != tags && tags.size() > 0) {
                jsonObject.put("tags", JsonUtils.toJson(getTags()));
            }
        } catch (JSONException e) {
        }
        return jsonObject;
    }

}
