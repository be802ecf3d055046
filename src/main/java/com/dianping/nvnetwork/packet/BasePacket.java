package com.dianping.nvnetwork.packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;

/**
 * A UDP datagram: a 9-byte header (type, flags, 16-bit sequence, 32-bit id, network type), all
 * big-endian, then the payload of the packet type.
 */
public abstract class BasePacket {
   /**
    * The header is 1+1+2+4+1 = 9 bytes.
    */
   public static final int HEADER_LENGTH = 9;

   public int type;
   public int flags;
   public int sequence;
   public int id;
   public int networkType;

   public abstract DatagramPacket toPacket() throws Exception;

   protected byte[] encode(byte[] payload) {
      // Exact size: a 100-byte payload gives a 109-byte array, so array() holds nothing extra.
      ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + (payload == null ? 0 : payload.length));
      // Casts keep only the low bits. type, flags and networkType wrap at 256 and sequence at
      // 65536; id is written whole.
      buffer.put((byte) this.type).put((byte) this.flags).putShort((short) this.sequence).putInt(this.id)
            .put((byte) this.networkType);
      if (payload != null) {
         buffer.put(payload);
      }
      return buffer.array();
   }

   /** Reads the header into this packet and returns the payload. */
   public byte[] decode(DatagramPacket packet) throws IOException {
      // Anything shorter than the header is rejected. An empty payload is allowed.
      if (packet.getLength() < HEADER_LENGTH) {
         throw new IOException("short packet: " + packet.getLength());
      }
      // Wraps only the received bytes, honouring the offset and length.
      ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
      // Masks give type, flags and networkType the range 0..255 and sequence 0..65535; id stays
      // signed.
      this.type = buffer.get() & 255;
      this.flags = buffer.get() & 255;
      this.sequence = buffer.getShort() & 65535;
      this.id = buffer.getInt();
      this.networkType = buffer.get() & 255;
      // The payload is copied out, so it stays valid when the receive buffer is reused.
      byte[] payload = new byte[buffer.remaining()];
      buffer.get(payload);
      return payload;
   }

   @Override
   public String toString() {
      return "type = " + this.type + '\n' + "flags = " + this.flags + '\n' + "sequence = " + this.sequence + '\n'
            + "id = " + this.id + '\n';
   }
}
