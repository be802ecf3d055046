package com.sankuai.erp.platform;

/**
 * 应用信息，由 Application 启动时填充
 */
public class AppInfo {

    /**
     * Both fields start as empty strings, not null, until startup assigns them.
     */
    public static String channel = "";

    /**
     * 设备 uuid，即统计 SDK 回调的 unionId
     */
    public static String uuid = "";

    public static String getUnionId() {
        return uuid;
    }
}
