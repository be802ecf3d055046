/*
 * Reads a text asset as UTF-8 and returns it as one string.
 */
package com.sankuai.erp.device.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读取Asset文件内容
 */
public class AssetReader {
    public static String readAsset(Context context, String path) {

        String readJson;
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(path), "UTF-8")
            );
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                // readLine strips line breaks and none are added back, so an asset containing
                // "a\nb" comes back as "ab".
                stringBuilder.append(mLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // reader is still null if opening the asset failed, so the check avoids calling close
            // on null.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        readJson = stringBuilder.toString();

        return readJson;
    }
}
