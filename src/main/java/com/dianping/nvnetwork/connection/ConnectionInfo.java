package com.dianping.nvnetwork.connection;

import android.content.Context;

import com.dianping.nvnetwork.util.NetworkInfo2;

/**
 * 连接类型，同网络类型
 */
public class ConnectionInfo {
    private static ConnectionInfo instance;
    private final NetworkInfo2 networkInfo;

    private ConnectionInfo(Context context) {
        networkInfo = new NetworkInfo2(context.getApplicationContext());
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
