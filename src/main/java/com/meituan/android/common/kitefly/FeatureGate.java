package com.meituan.android.common.kitefly;

/**
 * 开关
 */
public interface FeatureGate {
    /**
     * 开关
     *
     * @param logKey 日志key
     * @param logType 日志类型
     */
    boolean isEnabled(String logKey, int logType);
}
