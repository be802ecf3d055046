/*
 * Reads a whole file from the app's assets as UTF-8. It returns the lines joined with no
 * separator, because readLine drops line breaks, so "a\nb" comes back as "ab".
 */
package com.sankuai.erp.dual.screen.ui.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 提供assets文件夹下资源文件读取工具类
 *
 */
public class AssetReader {

    public static String readAssetText(Context context, String fileName) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
            String s;
            while ((s = reader.readLine()) != null) {
                sb.append(s);
            }
        } catch (IOException e) {
            // If opening or reading fails, the text gathered so far is returned. That is an empty
            // string if the file could not be opened.
            e.printStackTrace();
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}
