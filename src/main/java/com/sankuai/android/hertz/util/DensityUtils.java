/*
 * Converts density-independent pixels to pixels by multiplying by the display density, so 2dp at
 * density 3.0 gives 6.0.
 */
package com.sankuai.android.hertz.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DensityUtils {

    public static float dpToPx(float dp, Resources r) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        return dp * metrics.density;
    }
    
}
