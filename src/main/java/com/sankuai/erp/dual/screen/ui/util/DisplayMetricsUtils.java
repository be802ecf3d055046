/*
 * Rescales the screen's horizontal dpi so that a given number of pt units spans the full screen
 * width, and can later reset it. Both methods change the Resources' DisplayMetrics and also the
 * second copy that some Resources subclasses keep, which getTmpMetrics reaches by reflection.
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * DPI 设置工具类
 *
 */
public class DisplayMetricsUtils {

    public static void adaptToWidth(Context context, float width) {
        if (context != null) {
            Point point = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getSize(point);

            // Android converts pt to px as xdpi / 72, so 1 pt becomes point.x / width px. On a
            // 1920 px wide screen with width 1080, xdpi is 128 and 1080 pt span 1920 px. width
            // must not be 0, because float division by 0 gives Infinity.
            context.getResources().getDisplayMetrics().xdpi = (point.x / width) * 72.0F;

            DisplayMetrics tmp = getTmpMetrics(context.getResources());
            if (tmp != null) {
                tmp.xdpi = (point.x / width) * 72.0F;
            }
        }
    }

    public static void resetMetrics(Context context) {
        // There is no null check here, unlike adaptToWidth, so context must not be null.
        context.getResources().getDisplayMetrics().setToDefaults();

        DisplayMetrics tmp = getTmpMetrics(context.getResources());
        if (tmp != null) {
            tmp.setToDefaults();
        }
    }

    private static DisplayMetrics getTmpMetrics(Resources res) {
        DisplayMetrics result = null;
        try {
            // these Resources subclasses keep a second DisplayMetrics in mTmpMetrics
            if ("MiuiResources".equals(res.getClass().getSimpleName()) || "XResources".equals(res.getClass().getSimpleName())) {
                Field mTmpField = Resources.class.getDeclaredField("mTmpMetrics");
                mTmpField.setAccessible(true);

                result = (DisplayMetrics) mTmpField.get(res);
            }
        } catch (Exception ignored) {
        }

        return result;
    }

}
