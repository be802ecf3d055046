/*
 * Turns a hex color string into an ARGB int and falls back to black.
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.graphics.Color;
import android.text.TextUtils;

public class ColorUtils {
    public static int parseColor(String color) {
        // Only "#" followed by 6 to 8 characters reaches Color.parseColor. "#FFF" gives black
        // without parsing, and "#1234567" passes this check but parseColor throws on it, which
        // also gives black.
        if (!TextUtils.isEmpty(color) && color.charAt(0) == '#' && color.length() >= 7 && color.length() <= 9) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException ignored) {
                // return the default color instead
            }
        }

        return Color.BLACK;
    }
}
