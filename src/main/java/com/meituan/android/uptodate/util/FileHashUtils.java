package com.meituan.android.uptodate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileHashUtils {

    /**
     * Returns the 32-character lowercase hex MD5 of source, or null if hashing throws.
     */
    public static final String toMd5Hex(final byte[] source) {
        String s = null;
        final char hexDigits[] = { // 用来将字节转换成 16 进制表示的字符
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f' };
        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            md.update(source);
            byte tmp[] = md.digest(); // MD5 的计算结果是一个 128 位的长整数，
            // 用字节表示就是 16 个字节
            char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，
            // 所以表示成 16 进制需要 32 个字符
            int k = 0; // 表示转换结果中对应的字符位置
            for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节
                // 转换成 16 进制字符的转换
                byte byte0 = tmp[i]; // 取第 i 个字节
                // The mask after the shift keeps the index in 0..15 even for negative bytes, e.g.
                // byte 0xAB gives 'a' then 'b'.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换,
                // >>> 为逻辑右移，将符号位一起右移
                str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
            }
            s = new String(str); // 换后的结果转换为字符串

        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Streams the file through MD5 in 8 KB chunks so large files are never fully loaded; returns
     * null if the file cannot be read.
     */
    public static final String fileMd5(File target) {
        char hexDigits[] = { // 用来将字节转换成 16 进制表示的字符
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
                'c', 'd', 'e', 'f' };
        InputStream m_fis = null;
        try {
            m_fis = new FileInputStream(target);
            java.security.MessageDigest m_md = java.security.MessageDigest
                    .getInstance("MD5");
            byte[] m_buffer = new byte[8192];
            int m_length = 0;
            // read returns -1 only at end of file; a zero-length read simply adds nothing to the
            // digest.
            while ((m_length = m_fis.read(m_buffer, 0, 8192)) > -1) {
                m_md.update(m_buffer, 0, m_length);
            }

            byte tmp[] = m_md.digest(); // MD5 的计算结果是一个 128 位的长整数，
            // 用字节表示就是 16 个字节
            char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，
            // 所以表示成 16 进制需要 32 个字符
            int k = 0; // 表示转换结果中对应的字符位置
            for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节
                // 转换成 16 进制字符的转换
                byte byte0 = tmp[i]; // 取第 i 个字节
                str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换,
                // >>> 为逻辑右移，将符号位一起右移
                str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
            }
            return new String(str); // 换后的结果转换为字符串
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, and a failure to close is ignored so the hash
            // result stands.
            if (null != m_fis) {
                try {
                    m_fis.close();
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }
}
