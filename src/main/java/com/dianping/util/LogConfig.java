/*
 * Keeps static logging settings: an open flag that defaults to true, a context, and an optional
 * token provider whose token getProviderId returns, or an empty string when none is set.
 */
package com.dianping.util;

import android.content.Context;

public class LogConfig {
    private static Context mContext;
    private static boolean open = true;
    private static Provider provider;

    public interface Provider {
        String getToken();
    }

    static String getProviderId() {
        return provider != null ? provider.getToken() : "";
    }

    static Context getContext() {
        return mContext;
    }

    public static boolean isOpen() {
        return open;
    }

    public static void setOpen(boolean open) {
        LogConfig.open = open;
    }

}
