package com.meituan.android.common.performance.util;

/**
 * 上报内容压缩开关
 */
public class PerfUtils2 {

    public static boolean isCompressDisabled() {
        return false;
    }
}
