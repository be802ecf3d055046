/*
 * One cached log row, as read back by LogCacheStore.queryLogs.
 */
package com.meituan.android.common.babel.cache;

public class LogRecord {
    public int id;
    public String content;
    public long time;
    public String uploaded;
    public String type;
}
