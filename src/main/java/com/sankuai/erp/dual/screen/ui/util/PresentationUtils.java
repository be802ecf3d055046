/*
 * Holds one hook for presentation teardown, which passes the given context to
 * DisplayMetricsUtils.resetMetrics.
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.content.Context;

/**
 * Presentation 相关工具
 */
public class PresentationUtils {

    /**
     * 副屏关闭后还原 {@link DisplayMetricsUtils#adaptToWidth} 修改过的屏幕参数
     */
    public static void onDismiss(Context context) {
        DisplayMetricsUtils.resetMetrics(context);
    }
}
