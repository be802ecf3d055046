/*
 * Computes the MD5 digest of a byte array as a 32-character lower-case hex string, returning null
 * when the input is null or the MD5 algorithm is unavailable.
 */
package com.dianping.nvnetwork.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    public static String md5(byte[] message) {
        if (message != null) {
            StringBuffer hexString = new StringBuffer("");
            MessageDigest md;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
            md.update(message);
            byte[] digest = md.digest();
            for (int i = 0; i<digest.length ; i++) {
                int v = digest[i];
                // Java bytes are signed, so 0xff arrives as -1; adding 256 gives 255, which prints
                // as ff.
                if (v < 0) {
                    v += 256;
                }
                // Pads small values so each byte yields two characters, e.g. 10 becomes 0a rather
                // than a.
                if (v < 16) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(v));
            }

            return hexString.toString();
        }
        return null;

    }
}
