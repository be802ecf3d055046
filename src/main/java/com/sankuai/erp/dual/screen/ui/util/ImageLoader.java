/*
 * Contract for loading an image from any source object into an ImageView, with an optional scale
 * type.
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.content.Context;
import android.widget.ImageView;

interface ImageLoader {
    void loadImage(Context context, int placeholderId, Object resId, ImageView view);
    void loadImage(Context context, int placeholderId, Object resId, ImageView view, ImageView.ScaleType scaleType);
}
