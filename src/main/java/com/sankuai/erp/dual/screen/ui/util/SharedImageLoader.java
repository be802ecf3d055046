/*
 * A single shared ImageLoader that forwards each loadImage call to a delegate. The delegate is a
 * DefaultImageLoader created on the first getInstance call. Because the constructor is private,
 * callers can only reach the instance through getInstance, which assigns the delegate first.
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.content.Context;
import android.widget.ImageView;

/**
 * 负责图片加载初始化
 *
 */
public class SharedImageLoader implements ImageLoader {
    private static final SharedImageLoader instance = new SharedImageLoader();

    private ImageLoader delegate;

    private SharedImageLoader() {
    }

    public static SharedImageLoader getInstance() {
        if (null == instance.delegate) {
            instance.delegate = new DefaultImageLoader();
        }
        return instance;
    }

    @Override
    public void loadImage(Context context, int placeholderId, Object imgUrl, ImageView imageView) {
        delegate.loadImage(context, placeholderId, imgUrl, imageView);
    }

    @Override
    public void loadImage(Context context, int placeholderId, Object imgUrl, ImageView imageView, ImageView.ScaleType scaleType) {
        delegate.loadImage(context, placeholderId, imgUrl, imageView, scaleType);
    }
}
