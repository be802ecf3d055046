package com.dianping.nvnetwork.tunnel.Encrypt;

/**
 * One secure tunnel frame. To send: flag, isSecure, securePayload (JSON) and source (bytes), from
 * which SecureTools.createProtocolData makes payload (clear JSON), array (the content, encrypted
 * when isSecure) and the lengths. Read: flag, isSecure, payload, array.
 */
public class SecureProtocolData {
    public int flag;
    public boolean isSecure;
    public String id;
    public String securePayload;
    public byte[] source;
    public String payload;
    public byte[] array;
    public int totalLength;
    public int noSecureLength;
    /**
     * SocketSecureManager reads this, not flag, to spot a key response or a key error.
     */
    public int encryptFlag;

    @Override
    public String toString() {
        // Prints only the array length, never its bytes.
        return "flag=" + flag + " secure=" + isSecure + " payload=" + payload + " array=" + (array == null ? 0 : array.length);
    }
}
