/*
 * Writes and reads secure tunnel frames without doing any encryption itself. write sends an array
 * that is already prepared, and read returns the clear payload and the raw array in a
 * SecureProtocolData. DataPacketType names the flag values, and its static checks sort them into
 * key exchange and key error frames.
 */
package com.dianping.nvnetwork.tunnel.protocol;

import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Secure tunnel frame: flag (2 bytes, signed), secure (1 byte), total length and clear length (4
 * bytes each, big-endian), the clear UTF-8 payload, then the array (encrypted when secure).
 */
public abstract class SecureProtocol {

    /**
     * Each constant maps to the flag number carried in the frame's first two bytes.
     */
    public enum DataPacketType {
        HEARTBEAT(0),
        HTTP_REQUEST(102),
        /** 客户端公钥 */
        KEY_REQUEST(64),
        /** 服务端用公钥加密的密钥 */
        KEY_RESPONSE(65),
        KEY_EXPIRED_RESPONSE(66),
        TID_NOEXIST_RESPONSE(67),
        KEY_NOEXIST_RESPONSE(68),
        KEY_TIMEOUT_RESPONSE(71);

        private final int type;

        DataPacketType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /** 密钥交换与密钥错误 */
        public static boolean isSecureProtocol(int flag) {
            // True for 64 and 65 and for the four key error flags 66, 67, 68 and 71.
            return flag == KEY_REQUEST.type || flag == KEY_RESPONSE.type || isSecureException(flag);
        }

        public static boolean isSecureException(int flag) {
            return flag == KEY_EXPIRED_RESPONSE.type || flag == TID_NOEXIST_RESPONSE.type
                    || flag == KEY_NOEXIST_RESPONSE.type || flag == KEY_TIMEOUT_RESPONSE.type;
        }
    }

    public abstract boolean loggable();

    public abstract void log(String msg);

    public void write(OutputStream os, int flag, String payload, byte[] data, boolean secure, int totalLength, int noSecureLength) throws IOException {
        DataOutputStream out = new DataOutputStream(os);
        out.writeShort(flag);
        out.writeByte(secure ? 1 : 0);
        out.writeInt(totalLength);
        out.writeInt(noSecureLength);
        if (noSecureLength > 0) {
            out.write(payload.getBytes("UTF-8"));
        }
        if (data != null) {
            out.write(data);
        }
        out.flush();
        if (loggable()) {
            log("frame out " + flag + " secure=" + secure + " " + totalLength);
        }
    }

    /** Null at the end of the stream. */
    public SecureProtocolData read(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        SecureProtocolData data = new SecureProtocolData();
        try {
            data.flag = in.readShort();
        } catch (EOFException e) {
            return null;
        }
        // Any secure byte other than 1 reads as not secure.
        data.isSecure = in.readByte() == 1;
        data.totalLength = in.readInt();
        data.noSecureLength = in.readInt();
        byte[] payload = new byte[data.noSecureLength];
        in.readFully(payload);
        data.payload = new String(payload, "UTF-8");
        data.array = new byte[data.totalLength - data.noSecureLength];
        in.readFully(data.array);
        if (loggable()) {
            log("frame in " + data);
        }
        return data;
    }
}
