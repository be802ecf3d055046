/*
 * A Handler bound to the main looper, so its callback runs on the UI thread whichever thread
 * constructs it.
 */
package com.sankuai.erp.platform.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 主线程上的消息处理
 */
public class MessageHandler extends Handler {

    public MessageHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }
}
