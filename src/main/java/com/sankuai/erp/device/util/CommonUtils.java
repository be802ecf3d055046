/*
 * Null-tolerant helpers: an emptiness check, equality that treats two nulls as equal, and closing
 * a stream while swallowing its IOException.
 */
package com.sankuai.erp.device.util;

import java.io.Closeable;
import java.io.IOException;

public class CommonUtils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean objectsEqual(Object a, Object b) {
        // objectsEqual(null, null) is true, and objectsEqual(null, "x") is false.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * 关闭流
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
