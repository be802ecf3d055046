/*
 * Holds page settings in static fields shared by the whole process.
 */
package com.meituan.android.common.performance.monitor.page;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class ApiConfig {

    private static String pageName;
    private static String userId;

    private static Set<Object> tags = new HashSet<>();

    public static String getPageName() {
        // A null or empty name falls back to "homepage", so callers never get an empty page name.
        return TextUtils.isEmpty(pageName) ? "homepage" : pageName;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setPageName(String name) {
        // Empty input is ignored, so a name, once set, cannot be cleared back to the default.
        if (TextUtils.isEmpty(name))
            return;

        pageName = name;
    }

}
