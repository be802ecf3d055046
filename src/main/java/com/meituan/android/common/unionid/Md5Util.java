/*
 * Returns the MD5 of a string's UTF-8 bytes as 32 lowercase hex characters. It returns "" for null
 * or empty input, or if the digest cannot be computed.
 */
package com.meituan.android.common.unionid;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
  private final static String logTag;

  static {
    logTag = Md5Util.class.getSimpleName();
  }

  public static String md5(String string) {
    if (TextUtils.isEmpty(string)) {
      return "";
    }

    byte[] hash;

    try {
      hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
      Log.d(logTag, e.getMessage(), e);
      return "";
    }

    StringBuilder hex = new StringBuilder((hash.length * 2));
    for (byte aHash : hash) {
      // Integer.toHexString drops leading zeros, so bytes below 0x10 are padded: 0x0A becomes "a",
      // then "0a".
      if ((aHash & 0xFF) < 0x10) {
        hex.append("0");
      }
      hex.append(Integer.toHexString(aHash & 0xFF));
    }
    return hex.toString();
  }
}
