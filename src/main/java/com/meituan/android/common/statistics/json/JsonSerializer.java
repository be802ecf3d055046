/*
 * Contract for turning an item of type T into a JSONObject.
 */
package com.meituan.android.common.statistics.json;

import org.json.JSONObject;

public interface JsonSerializer<T> {
    JSONObject toJson(T item);
}
