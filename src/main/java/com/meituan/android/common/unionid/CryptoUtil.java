/*
 * Builds a fixed 16-character AES key from four generated four-character blocks, and uses it to
 * encrypt strings to uppercase hex and to decrypt that hex back to strings. buildKey assembles the
 * blocks and wraps the bytes with toAesKey. encrypt and decrypt each make one AES/ECB/PKCS5Padding
 * pass through encryptBytes or decryptBytes, with bytesToHex and hexToBytes converting at the
 * edges. No state is kept between calls, so the caller must pass the same key in both directions.
 */
package com.meituan.android.common.unionid;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

  /**
   * The blocks go into the token in reverse order: row 0 takes part D, row 1 part C, row 2 part B
   * and row 3 part A. The loops hard-code four rows of four, so every part must stay exactly four
   * characters long.
   */
  public static Key buildKey() {
    char[] keyPartA = buildKeyPartA();
    char[] keyPartB = buildKeyPartB();
    char[] keyPartC = buildKeyPartC();
    char[] keyPartD = buildKeyPartD();

    char[] token = new char[keyPartA.length + keyPartB.length + keyPartC.length + keyPartD.length];
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        if (i == 0) {
          token[i * 4 + j] = keyPartD[j];
        } else {
          if (i % 2 == 0) {
            token[i * 4 + j] = keyPartB[j];
          } else {
            if (i == 1) {
              // 顺数
              token[i * 4 + j] = keyPartC[j];
            } else if (i == 3) {
              // 顺数
              token[i * 4 + j] = keyPartA[j];
            }
          }
        }
      }
    }

    String keyText = new String(token);
    // getBytes() uses the platform default charset. Cipher.init rejects the key with
    // InvalidKeyException unless it comes to 16, 24 or 32 bytes, so any change to the parts must
    // keep that length.
    byte[] keyBytes = keyText.getBytes();
    return toAesKey(keyBytes);
  }

  /***
   * 指定范围，顺序
   */
  private static char[] buildKeyPartA() {
    char[] ret = new char[4];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = (char) ('A' + i);
    }
    return ret;
  }

  /***
   * 固定值，排序
   */
  private static char[] buildKeyPartB() {
    char[] ret = {'0', '0', '0', '0'};
    // This is a bubble sort. Pass i carries the largest remaining character to index length-1-i,
    // so the inner bound shrinks by one each pass. When all elements are equal, no swap happens
    // and the array comes back unchanged.
    for (int i = 0; i < ret.length - 1; i++) {
      for (int j = 0; j < ret.length - i - 1; j++) {
        if (ret[j] > ret[j + 1]) {
          // 冒泡算法
          char temp = ret[j];
          ret[j] = ret[j + 1];
          ret[j + 1] = temp;
        }
      }
    }
    return ret;
  }

  /***
   * 范围，间隔，转换成字符
   */
  private static char[] buildKeyPartC() {
    char[] ret = new char[4];
    for (int i = 0; i < ret.length; i++) {
      // Even indexes get the first code and odd indexes the second, so the block alternates
      // between two characters.
      if (i % 2 == 0) {
        ret[i] = (char) 66;
      } else {
        ret[i] = (char) 70;
      }
    }
    return ret;
  }

  /***
   * 范围，取值
   */
  private static char[] buildKeyPartD() {
    char[] ret = new char[4];
    int index = 0;
    // The scan runs from 'f' up to, but not including, 'n' (eight code points) and keeps only the
    // odd ones. That gives exactly four values, which matches the array size, so index never goes
    // past 3.
    for (int i = 'f'; i < 'n'; i++) {
      if (i % 2 == 1) {
        ret[index] = (char) i;
        index++;
      }
    }
    return ret;
  }

  private static Key toAesKey(byte[] key) {
    return new SecretKeySpec(key, "AES");
  }

  protected static String encrypt(String text, Key key) throws
      InvalidKeyException,
      NoSuchAlgorithmException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException {
    // text.getBytes() uses the default charset, which must match the new String(bytes) in decrypt
    // for a round trip to succeed.
    byte[] bytes = encryptBytes(
        text.getBytes(),
        key,
        "AES/ECB/PKCS5Padding");
    // PKCS5 padding rounds the ciphertext up to a multiple of 16 bytes. For example, a 5-byte text
    // pads to 16 bytes, which becomes 32 hex characters.
    return bytesToHex(bytes);
  }

  protected static byte[] encryptBytes(byte[] plaintext, Key key,
      String algorithm) throws IllegalBlockSizeException,
      BadPaddingException, NoSuchAlgorithmException,
      NoSuchPaddingException, InvalidKeyException {
    Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] ciphertext = cipher.doFinal(plaintext);
    return ciphertext;
  }

  protected static String decrypt(String text, Key key) throws
      InvalidKeyException,
      NoSuchAlgorithmException,
      BadPaddingException,
      IllegalBlockSizeException,
      NoSuchPaddingException {
    byte[] bytes = decryptBytes(
        hexToBytes(text),
        key,
        "AES/ECB/PKCS5Padding");
    return new String(bytes);
  }

  /**
   * Despite its name, plaintext receives the ciphertext bytes from hexToBytes, and the array
   * returned holds the decrypted bytes.
   */
  protected static byte[] decryptBytes(byte[] plaintext, Key key,
      String algorithm) throws InvalidKeyException,
      NoSuchAlgorithmException,
      NoSuchPaddingException,
      IllegalBlockSizeException,
      BadPaddingException {
    Cipher cipher = Cipher.getInstance(algorithm);
    cipher.init(Cipher.DECRYPT_MODE, key);
    byte[] ciphertext = cipher.doFinal(plaintext);
    return ciphertext;
  }

  private static byte[] hexToBytes(String strhex) {
    // Each byte takes two hex characters, so an odd trailing character is dropped, and a non-hex
    // pair throws NumberFormatException. The pair "FF" parses to 255, which byteValue turns into
    // -1, restoring the signed byte.
    int l = strhex.length() / 2;
    byte[] result = new byte[l];
    for (int i = 0; i < l; i++) {
      result[i]
          = Integer.valueOf(strhex.substring(i * 2, i * 2 + 2), 16).byteValue();
    }
    return result;
  }

  private static String bytesToHex(byte[] bytes) {
    // A null array gives "" rather than an exception.
    if (bytes == null) {
      return "";
    } else {
      StringBuffer sb = new StringBuffer(bytes.length * 2);
      for (int i = 0; i < bytes.length; ++i) {
        appendHexByte(sb, bytes[i]);
      }
      return sb.toString();
    }
  }

  private static void appendHexByte(StringBuffer sb, byte b) {
    final String hexChars = "0123456789ABCDEF";
    // The high nibble is written before the low one. The mask removes sign extension: for b = -1,
    // b >> 4 is -1, and & 0xf gives 15, so the output is "FF".
    sb.append(hexChars.charAt((b >> 4) & 0xf)).append(hexChars.charAt(b & 0xf));
  }
}
