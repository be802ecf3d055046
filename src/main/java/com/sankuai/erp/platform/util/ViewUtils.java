package com.sankuai.erp.platform.util;

import android.content.Context;

public class ViewUtils {

    public static Context getAppContext(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
