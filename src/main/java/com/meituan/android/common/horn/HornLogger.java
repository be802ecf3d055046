/*
 * Debug logging passthrough: d forwards tag and message unchanged to Log.d.
 */
package com.meituan.android.common.horn;

import android.util.Log;

/**
 * 调试日志
 */
class HornLogger {

    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
