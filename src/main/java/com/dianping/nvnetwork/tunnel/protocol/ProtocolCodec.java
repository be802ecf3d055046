/*
 * Writes and reads plain tunnel frames on byte streams, and subclasses decide through loggable and
 * log whether each frame is traced. writeFrame sends the header, the text and the body, then
 * flushes. readFrame parses one frame back into a Message2 that holds its flag, text and body.
 */
package com.dianping.nvnetwork.tunnel.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain tunnel frame: flag (2 bytes, signed), text length and body length (4 bytes each,
 * big-endian), the UTF-8 text, the body. Flag -1 is an error frame that closes the tunnel.
 */
public abstract class ProtocolCodec {

    /**
     * One decoded frame; text and buffer start empty and readFrame appends to them once.
     */
    public static class Message2 {
        public int flag;
        public StringBuilder text = new StringBuilder();
        public ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        /**
         * True only for flag -1, the error frame.
         */
        public boolean closeIfError() {
            return flag == -1;
        }

        @Override
        public String toString() {
            return "flag=" + flag + " text=" + text + " body=" + buffer.size();
        }
    }

    public abstract boolean loggable();

    public abstract void log(String text);

    public void writeFrame(OutputStream os, int action, String text, byte[] buffer, int offset, int length) throws IOException {
        // A null text goes out as zero text bytes, so its length field is 0.
        byte[] textBytes = text == null ? new byte[0] : text.getBytes("UTF-8");
        DataOutputStream out = new DataOutputStream(os);
        // writeShort keeps only the low 16 bits of action.
        out.writeShort(action);
        out.writeInt(textBytes.length);
        // The body length is the given length, not buffer.length: offset 4 and length 10 in a
        // 100-byte buffer write 10 bytes.
        out.writeInt(length);
        out.write(textBytes);
        if (length > 0) {
            out.write(buffer, offset, length);
        }
        out.flush();
        if (loggable()) {
            log("frame out " + action + " " + text);
        }
    }

    /** Null at the end of the stream. */
    public Message2 readFrame(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        Message2 msg = new Message2();
        try {
            // An EOF before the flag is a clean end between frames; an EOF later in the frame
            // propagates as an exception.
            msg.flag = in.readShort();
        } catch (EOFException e) {
            return null;
        }
        // The lengths are read as text first, then body; a negative length throws
        // NegativeArraySizeException.
        byte[] text = new byte[in.readInt()];
        byte[] body = new byte[in.readInt()];
        in.readFully(text);
        in.readFully(body);
        msg.text.append(new String(text, "UTF-8"));
        msg.buffer.write(body);
        if (loggable()) {
            log("frame in " + msg);
        }
        return msg;
    }
}
