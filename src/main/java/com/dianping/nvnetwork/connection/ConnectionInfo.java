/*
 * A lazily built, process-wide holder that answers the connection type by asking a NetworkTypeInfo
 * made from the application context. getInstance is synchronized, so only one instance is ever
 * created.
 */
package com.dianping.nvnetwork.connection;

import android.content.Context;

import com.dianping.nvnetwork.util.NetworkTypeInfo;

/**
 * 连接类型，同网络类型
 */
public class ConnectionInfo {
    private static ConnectionInfo instance;
    private final NetworkTypeInfo networkInfo;

    private ConnectionInfo(Context context) {
        networkInfo = new NetworkTypeInfo(context.getApplicationContext());
    }

    public static synchronized ConnectionInfo getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionInfo(context);
        }
        return instance;
    }

    public int getConnectionType() {
        return networkInfo.getNetworkType();
    }
}
