/*
 * Plain record for one cached log; batchByEnv parses its tags as JSON text.
 */
package com.meituan.android.common.kitefly;

/**
 * 缓存的日志内容
 */
class CachedLog {
    String type;
    long timestamp;
    String tags;
    String content;
    String fileName;
    int priority;
    int retryCount;
}
