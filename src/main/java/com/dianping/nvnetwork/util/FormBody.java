/*
 * Encodes a string map as an application/x-www-form-urlencoded UTF-8 body and serves it as an
 * in-memory input stream.
 */
package com.dianping.nvnetwork.util;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 表单请求体：键值按 application/x-www-form-urlencoded 编码
 */
public class FormBody extends ByteArrayInputStream {

    public FormBody(Map<String, String> items) {
        super(encode(items));
    }

    private static byte[] encode(Map<String, String> items) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> item : items.entrySet()) {
                // Pairs are joined by '&' in the map's iteration order, and no separator is added
                // while sb is still empty. A null value encodes as empty, so {a=null} gives "a=",
                // and spaces become '+'.
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(item.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(item.getValue() == null ? "" : item.getValue(), "UTF-8"));
            }
            return sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this only rewraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
