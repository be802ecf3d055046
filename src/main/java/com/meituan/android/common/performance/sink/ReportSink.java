package com.meituan.android.common.performance.sink;

import com.meituan.android.common.performance.monitor.BaseEntity;
import com.meituan.android.common.performance.queue.Queue;

import java.util.Map;

/**
 * 数据采集上报接口，完成数据的上报入库工作
 *
 * */

public interface ReportSink {

    /**
     * 上报数据
     *
     * @param map sources
     */
    void uploadReports(Map<String, Queue<BaseEntity>> map);

    /**
     * 存储crash,anr
     *
     * @param map sources
     * @param b spatialTask
     */
    void storeCrashAndAnr(Map<String, Queue<BaseEntity>> map, boolean b);

    /**
     * 强制上报数据
     */
    void flush();
}
