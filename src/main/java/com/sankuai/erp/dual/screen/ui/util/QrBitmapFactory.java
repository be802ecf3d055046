/*
 * Renders text as a black-and-white QR code bitmap. QrCodeEncoder encodes the text at error
 * correction level L, with no quiet zone, into a matrix of at least 300 by 300. Each set module
 * becomes a black pixel and every other pixel is white.
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * 生成二维码工具类
 *
 */
public class QrBitmapFactory {
    public static Bitmap createQrBitmap(String contents) {
        BitMatrix result;
        try {
            // Empty contents makes encode throw IllegalArgumentException, which is not caught
            // here. Only a WriterException or a null matrix yields null.
            result = new QrCodeEncoder().encode(contents, BarcodeFormat.QR_CODE, 300, 300, null);
            if (result == null) {
                return null;
            }
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, so the index y * width + x matches the stride that
            // setPixels is given.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
