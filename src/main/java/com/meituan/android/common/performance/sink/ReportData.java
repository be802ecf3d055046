/*
 * One batch of upload entries, with the metadata filled in by AsyncReportSink.
 */
package com.meituan.android.common.performance.sink;

import org.json.JSONArray;

/**
 * 一组待上报的数据
 */

public class ReportData {
    public String name;
    public String tag;
    public int type;
    public boolean persistent;
    public JSONArray items = new JSONArray();
}
