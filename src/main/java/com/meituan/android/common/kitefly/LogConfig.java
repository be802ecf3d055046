/*
 * Reporting rule for one log type, held in mutable package-private fields; a new instance starts
 * with the defaults set here.
 */
package com.meituan.android.common.kitefly;

/**
 * 单个日志类型的上报规则；默认值即关闭远程配置时的规则：level 1、任意网络、失败缓存、采样开启、开关打开
 */
class LogConfig {
    int level = 1;
    /** 0 仅 Wi-Fi，其他值任意网络 */
    int netType = 1;
    boolean cache = false;
    boolean cacheOnFail = true;
    boolean sampleRate = true;
    boolean realtime = false;
    LogSwitch logSwitch = LogSwitch.ENABLE;

    enum LogSwitch {
        ENABLE,
        DISABLE
    }
}
