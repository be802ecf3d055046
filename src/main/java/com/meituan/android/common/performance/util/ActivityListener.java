package com.meituan.android.common.performance.util;

/**
 * 应用页面活跃状态
 */
public interface ActivityListener {

    /** 页面回到前台：离开太久时清掉积压的数据 */
    void clearIfIdle();

    /** 页面在前台活动 */
    void markActive();
}
