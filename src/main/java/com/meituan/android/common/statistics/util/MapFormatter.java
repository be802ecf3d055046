/*
 * Turns a map into JSON text through JSONObject; a null map gives an empty string.
 */
package com.meituan.android.common.statistics.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * 参数表转为 JSON 文本
 */
public class MapFormatter {

    public static String format(Map<?, ?> map) {
        return map == null ? "" : new JSONObject(map).toString();
    }
}
