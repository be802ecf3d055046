/*
 * Builds the content of a secure frame and takes it apart again, with pack and parseData being
 * inverses over the same layout. createProtocolData packs securePayload and source. It attempts
 * encryption through SocketSecureManager with a clear JSON object that holds the id. It then fills
 * the payload and the two length fields that SecureProtocol.write sends.
 */
package com.dianping.nvnetwork.tunnel.tool;

import com.dianping.nvnetwork.tunnel.Encrypt.SecureProtocolData;
import com.dianping.nvnetwork.tunnel.Encrypt.SocketSecureManager;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Packs a frame's content as the JSON length (4 bytes, big-endian), the JSON and the body bytes,
 * and encrypts it with the current key when the frame asks for it.
 */
public class SecureTools {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The parsed result: secureLoad is the JSON text and rsp the bytes after it.
     */
    public static class ParseData {
        public String secureLoad;
        public byte[] rsp;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0;
    }

    public static byte[] pack(String json, byte[] body) {
        byte[] text = json == null ? new byte[0] : json.getBytes(UTF8);
        int length = body == null ? 0 : body.length;
        // For example, json "{}" (2 bytes) and a 3-byte body give 4+2+3 = 9 bytes, starting 00 00
        // 00 02.
        ByteBuffer buffer = ByteBuffer.allocate(4 + text.length + length).putInt(text.length).put(text);
        if (body != null) {
            buffer.put(body);
        }
        return buffer.array();
    }

    public static ParseData parseData(byte[] array) {
        ParseData data = new ParseData();
        ByteBuffer buffer = ByteBuffer.wrap(array);
        // With fewer than 4 bytes, or a length that is negative or longer than what follows, the
        // array is taken as unpacked: it is returned whole as rsp and secureLoad stays null.
        int length = array.length < 4 ? -1 : buffer.getInt();
        if (length < 0 || length > buffer.remaining()) {
            data.rsp = array;
            return data;
        }
        data.secureLoad = new String(array, 4, length, UTF8);
        // After getInt, remaining counts the bytes past the prefix, and subtracting the JSON
        // length leaves the body: a 9-byte array with length 2 has 5 remaining and a 3-byte body.
        data.rsp = new byte[buffer.remaining() - length];
        System.arraycopy(array, 4 + length, data.rsp, 0, data.rsp.length);
        return data;
    }

    /**
     * Fills payload, array and the lengths; without a key the frame goes out in clear
     * (isSecure false).
     */
    public static void createProtocolData(SecureProtocolData data) {
        byte[] packed = pack(data.securePayload, data.source);
        JSONObject clear = new JSONObject();
        try {
            if (data.id != null) {
                clear.put("i", data.id);
            }
            // encrypt is called only when the caller asked for a secure frame; a false result or
            // any exception sends the frame in clear.
            data.isSecure = data.isSecure && SocketSecureManager.newInstance().encrypt(packed, clear, data);
        } catch (Exception e) {
            data.isSecure = false;
        }
        if (!data.isSecure) {
            data.array = packed;
        }
        data.payload = clear.length() == 0 ? "" : clear.toString();
        data.noSecureLength = data.payload.getBytes(UTF8).length;
        // totalLength counts the clear payload bytes plus the array, which is the split
        // SecureProtocol.read makes.
        data.totalLength = data.noSecureLength + data.array.length;
    }
}
