/*
 * Copies a map's entries into a new JSONObject; a null map yields an empty object.
 */
package com.meituan.android.common.performance.util;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map 转 JSON
 */
public class JsonUtils {

    public static JSONObject toJson(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // With org.json, a null value removes the key instead of storing JSON null, and a
                // put exception reaches the caller.
                json.put(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }
}
