/*
 * Supplies the app key, session id and log type each Config uses.
 */
package com.meituan.android.common.kitefly;

/**
 * 处理Log需要的环境因子
 */
public abstract class AppEnv {
    public abstract String getAppKey();

    public abstract String getSessionId();

    public abstract String getLogType();
}
