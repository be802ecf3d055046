/*
 * Reads and writes the local id as UTF-8 text in a file named local_id inside a .oneid folder at
 * the root of external storage. Both methods are static and keep no state.
 */
package com.meituan.android.common.unionid.oneid.cache;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 本地 id 的文件副本，放在外部存储上，卸载应用后仍保留
 */
public class OneIdFileCache {

    private static File file() {
        return new File(new File(Environment.getExternalStorageDirectory(), ".oneid"), "local_id");
    }

    public static String getLocalId() {
        File file = file();
        if (!file.exists()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads the whole file in one call sized from its length and trims the text. A
            // missing, empty or unreadable file yields an empty string.
            byte[] bytes = new byte[(int) file.length()];
            int read = in.read(bytes);
            return read <= 0 ? "" : new String(bytes, 0, read, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }

    public static void setLocalId(String localId) {
        File file = file();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(localId.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {
            // the other two stores still hold it
        }
    }
}
