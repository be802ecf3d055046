/*
 * Wraps a NetworkHelper built from the given Context and passes getNetworkType straight through to
 * it.
 */
package com.dianping.nvnetwork.util;

import android.content.Context;

import com.dianping.monitor.NetworkHelper;

/**
 * 当前网络类型：0 未知，1 wifi，2 2G，3 3G，4 4G
 */
public class NetworkTypeInfo {
    private final NetworkHelper helper;

    public NetworkTypeInfo(Context context) {
        helper = new NetworkHelper(context);
    }

    public int getNetworkType() {
        return helper.getNetworkType();
    }
}
