/*
 * Returns input unless it is null or empty. A string of only whitespace is returned unchanged.
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.text.TextUtils;

/**
 * 字符串的工具类
 */
public class StringUtils {

    public static String defaultIfEmpty(String input, String defaultString) {
        if (!TextUtils.isEmpty(input))
            return input;
        else
            return defaultString;
    }
}
