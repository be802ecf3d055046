/*
 * Loads images into ImageViews. An Integer resource id is set at once. A String is decoded on a
 * two-thread pool, either as an http(s) URL or as a file path, and the bitmap is posted back to
 * the main thread. The result is applied only if the view's tag still equals that URL. A failed or
 * undecodable load leaves the placeholder showing.
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.sankuai.erp.platform.component.logging.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 默认图片加载：drawable id 直接设置；http/file 地址在后台线程解码后回到主线程设置，失败时保留占位图
 */
public class DefaultImageLoader implements ImageLoader {

    private static final String TAG = "DefaultImageLoader";

    /**
     * At most two decodes run at the same time, and further requests wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void loadImage(Context context, int placeholderId, Object resId, ImageView view) {
        // A placeholder id of 0 means no placeholder, so the previous image stays until the new
        // one is set.
        if (placeholderId != 0) {
            view.setImageResource(placeholderId);
        }
        // The tag marks the latest request, so a slow earlier load does not overwrite a newer one.
        view.setTag(resId);
        // Resource ids are set synchronously; a resId that is neither Integer nor String sets
        // nothing beyond the placeholder.
        if (resId instanceof Integer) {
            view.setImageResource((Integer) resId);
        } else if (resId instanceof String) {
            loadUrl((String) resId, view);
        }
    }

    @Override
    public void loadImage(Context context, int placeholderId, Object resId, ImageView view, ImageView.ScaleType scaleType) {
        view.setScaleType(scaleType);
        loadImage(context, placeholderId, resId, view);
    }

    private void loadUrl(final String url, final ImageView view) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(url);
                // A null bitmap means the load threw or the data was not a decodable image;
                // nothing is posted, so the placeholder stays.
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An Integer tag never equals the URL string, so a later resource-id
                        // request also wins over this load.
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String url) {
        try {
            // Network URLs use 10-second connect and read timeouts, and the connection is
            // disconnected even if decoding throws.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            }
            return BitmapFactory.decodeFile(url.startsWith("file://") ? url.substring(7) : url);
        } catch (Exception e) {
            Logger.warn(TAG, "load " + url + " failed", e);
            return null;
        }
    }
}
