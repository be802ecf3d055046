/*
 * Finds the secondary display and reads the screen size configured for this device.
 * getSecondDisplay returns index 1 of DisplayManager's displays, but only when exactly two
 * displays are present. getConfiguredSize parses the config.json asset with Gson and matches its
 * entries against Build.MODEL and Build.BRAND.
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Display;

import com.google.gson.Gson;
import com.sankuai.erp.dual.screen.ui.DeviceConfig;
import com.sankuai.erp.platform.util.ViewUtils;

/**
 * 屏幕检测工具类
 *
 */
public class ScreenUtils {
    /**
     * 判断设备是否有副屏
     */
    private static boolean hasSecondDisplay(Context context) {
        // Requires exactly two displays, so one display or three displays both give false.
        return ((DisplayManager) ViewUtils.getAppContext(context).getSystemService(Context.DISPLAY_SERVICE))
                .getDisplays().length == 2;
    }

    /**
     * 返回副屏
     */
    public static Display getSecondDisplay(Context context) {
        if (!hasSecondDisplay(context)) {
            return null;
        }

        return ((DisplayManager) ViewUtils.getAppContext(context).getSystemService(Context.DISPLAY_SERVICE))
                .getDisplays()[1];
    }

    /**
     * 是否 alps S21 设备
     * <p>
     * 根据 {@link Build} 信息判断是否是 alps S21 设备
     */
    public static boolean isAlpsS21Device() {
        // Both model and brand must match exactly, including case.
        return TextUtils.equals("S21", Build.MODEL) && TextUtils.equals("alps", Build.BRAND);
    }

    /**
     * 读取配置信息
     */
    public static Pair<Integer, Integer> getConfiguredSize(Context context) {
        Pair<Integer, Integer> result = null;

        // Expects this asset to parse into a DeviceConfig that has a list of configs.
        String configValue = AssetReader.readAssetText(context, "config.json");

        Gson gson = new Gson();
        DeviceConfig config = gson.fromJson(configValue, DeviceConfig.class);

        // There is no break, so when several specs match, the last one wins. If none match, null
        // is returned.
        for (DeviceConfig.DeviceSpec spec : config.getConfigs()) {
            if (TextUtils.equals(spec.getModel(), Build.MODEL)
                    && TextUtils.equals(spec.getBrand(), Build.BRAND)) {
                result = new Pair<>(spec.getWidth(), spec.getHeight());
            }
        }

        return result;
    }
}
