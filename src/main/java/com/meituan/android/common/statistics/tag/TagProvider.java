/*
 * Holds one process-wide concurrent map of the current page's tags. getCurrentTags returns that
 * live map itself, so callers read and change it in place.
 */
package com.meituan.android.common.statistics.tag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 当前页面的标签
 */
public class TagProvider {
    private static final TagProvider INSTANCE = new TagProvider();
    private final Map<String, Object> tags = new ConcurrentHashMap<>();

    public static TagProvider getInstance() {
        return INSTANCE;
    }

    public Map<String, Object> getCurrentTags() {
        return tags;
    }
}
