/*
 * View helpers: make a dialog's root view consume clicks, and prefer the application context over
 * the context passed in.
 */
package com.sankuai.erp.platform.util;

import android.content.Context;
import android.view.View;

public class ViewUtils {

    /**
     * 对话框内容根视图拦截点击，触摸不会落到其下的视图
     */
    public static void setup(View root) {
        if (root != null) {
            root.setClickable(true);
        }
    }

    public static Context getAppContext(Context context) {
        // Falls back to the given context when getApplicationContext returns null. A null context
        // throws NullPointerException.
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
