/*
 * Provides AES/ECB/PKCS5Padding encryption with hex encoding, a fixed key built from four computed
 * character groups, and an MD5 hex digest. encrypt turns text into default-charset bytes, encrypts
 * them and writes uppercase hex. decrypt undoes this: it parses the hex, decrypts, and builds a
 * string in the default charset. Either method accepts any AES key, not only the one from
 * buildKey.
 */
package com.meituan.android.common.unionid.oneid.crypto;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {
    public SecurityUtil() {
    }

    // Assembles the AES key from four 4-char blocks.
    public static Key buildKey() {
        char[] upperChars = makeUpperAlphabetChars();
        char[] symbolChars = sortedSymbolChars();
        char[] bfChars = alternatingBFChars();
        char[] oddChars = oddRangeChars();
        // Each helper returns exactly four chars, so keyLength is 16, which matches the 4x4 loop
        // below.
        int keyLength = upperChars.length + symbolChars.length + bfChars.length + oddChars.length;
        char[] keyChars = new char[keyLength];

        // Block 0 takes the odd-range group and block 2, the only other even block, takes the
        // sorted group. Block 1 takes the alternating group and block 3 the alphabet group, each
        // copied in index order.
        for(int block = 0; block < 4; ++block) {
            for(int index = 0; index < 4; ++index) {
                if (block == 0) {
                    keyChars[block * 4 + index] = oddChars[index];
                } else if (block % 2 == 0) {
                    keyChars[block * 4 + index] = symbolChars[index];
                } else if (block == 1) {
                    keyChars[block * 4 + index] = bfChars[index];
                } else if (block == 3) {
                    keyChars[block * 4 + index] = upperChars[index];
                }
            }
        }

        // getBytes uses the platform default charset. Every generated char is below 128, so the
        // result is 16 bytes, an AES-128 key.
        return toAesKey((new String(keyChars)).getBytes());
    }

    private static char[] makeUpperAlphabetChars() {
        char[] chars = new char[4];

        for(int i = 0; i < 4; ++i) {
            chars[i] = (char)('A' + i);
        }

        return chars;
    }

    private static char[] sortedSymbolChars() {
        char[] chars = new char[]{'&', 'O', '8', '?'};

        // Ascending bubble sort by char code, so the group's order depends on code values, not on
        // the literal's order.
        for(int i = 0; i < chars.length - 1; ++i) {
            for(int j = 0; j < chars.length - i - 1; ++j) {
                if (chars[j] > chars[j + 1]) {
                    char tmp = chars[j];
                    chars[j] = chars[j + 1];
                    chars[j + 1] = tmp;
                }
            }
        }

        return chars;
    }

    private static char[] alternatingBFChars() {
        char[] chars = new char[4];

        // Even indices get the first code and odd indices the second, giving a pattern of two
        // alternating values.
        for(int i = 0; i < chars.length; ++i) {
            if (i % 2 == 0) {
                chars[i] = 66;
            } else {
                chars[i] = 70;
            }
        }

        return chars;
    }

    private static char[] oddRangeChars() {
        char[] chars = new char[4];
        int count = 0;

        // The range holds exactly four odd values, which fill the array. Widening it would
        // overflow chars with ArrayIndexOutOfBoundsException.
        for(int code = 102; code < 110; ++code) {
            if (code % 2 == 1) {
                chars[count] = (char)code;
                ++count;
            }
        }

        return chars;
    }

    private static Key toAesKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static String encrypt(String text, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return bytesToHex(encryptBytes(text.getBytes(), key, "AES/ECB/PKCS5Padding"));
    }

    public static byte[] encryptBytes(byte[] data, Key key, String transformation) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        // Mode 1 is Cipher.ENCRYPT_MODE. ECB needs no IV, so equal plaintext with the same key
        // always gives equal ciphertext.
        cipher.init(1, key);
        return cipher.doFinal(data);
    }

    public static String decrypt(String hex, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encrypted = hexToBytes(hex);
        byte[] decrypted = decryptBytes(encrypted, key, "AES/ECB/PKCS5Padding");
        return new String(decrypted);
    }

    public static byte[] decryptBytes(byte[] data, Key key, String transformation) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        // Mode 2 is Cipher.DECRYPT_MODE. Wrong key or corrupted input usually surfaces as
        // BadPaddingException.
        cipher.init(2, key);
        return cipher.doFinal(data);
    }

    /**
     * Two hex chars make each byte, and an odd trailing char is dropped. "FF" parses to 255 and
     * byteValue wraps it to -1. Non-hex text throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];

        for(int i = 0; i < bytes.length; ++i) {
            bytes[i] = Integer.valueOf(hex.substring(i * 2, i * 2 + 2), 16).byteValue();
        }

        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        String result;
        if (bytes == null) {
            result = "";
        } else {
            StringBuffer buffer = new StringBuffer(bytes.length * 2);

            for(int i = 0; i < bytes.length; ++i) {
                appendHexByte(buffer, bytes[i]);
            }

            result = buffer.toString();
        }

        return result;
    }

    private static void appendHexByte(StringBuffer buffer, byte b) {
        String digits = "0123456789ABCDEF";
        // b >> 4 sign-extends, but & 15 keeps only the nibble. For byte -1 (0xFF), both nibbles
        // are 15, giving "FF"; byte 10 gives "0A". Output is uppercase with two chars per byte.
        buffer.append(digits.charAt(b >> 4 & 15)).append(digits.charAt(b & 15));
    }

    /**
     * Returns a 32-char lowercase hex digest of the UTF-8 bytes. Null or empty input, or a missing
     * algorithm, returns "".
     */
    public static String md5(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        } else {
            byte[] digest;
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                digest = messageDigest.digest(text.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                Log.d("SecurityUtil", e.getMessage(), e);
                return "";
            }

            StringBuilder builder = new StringBuilder(digest.length * 2);
            byte[] bytes = digest;
            int length = digest.length;

            for(int i = 0; i < length; ++i) {
                byte b = bytes[i];
                // Integer.toHexString drops leading zeros, so byte 5 would give "5"; the added "0"
                // keeps it at "05" and every byte at two chars.
                if ((b & 255) < 16) {
                    builder.append("0");
                }

                builder.append(Integer.toHexString(b & 255));
            }

            return builder.toString();
        }
    }
}
