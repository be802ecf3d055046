package com.meituan.android.common.horn;

/**
 * 调试开关
 */
public class HornDebug {
    /** 请求转发到 mock 服务器 */
    public static volatile boolean mockEnabled = false;
}
