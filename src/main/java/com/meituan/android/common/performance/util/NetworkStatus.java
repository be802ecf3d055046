/*
 * Gives the current network name from the agent's context; without a context it returns the same
 * unknown label NumberUtils uses.
 */
package com.meituan.android.common.performance.util;

import com.meituan.android.common.performance.PerformanceAgent;

/**
 * 当前网络名
 */
public class NetworkStatus {

    public static String getNetworkName() {
        return PerformanceAgent.getContext() == null ? "未知" : NumberUtils.getNetworkType(PerformanceAgent.getContext());
    }
}
