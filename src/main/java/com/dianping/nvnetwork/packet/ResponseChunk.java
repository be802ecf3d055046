package com.dianping.nvnetwork.packet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;

/**
 * One part of a response (payload: 16-bit count, 16-bit index, data); a ping is answered with a
 * chunk of count 0 under the ping's id.
 */
public class ResponseChunk extends BasePacket {
   public int count;
   public int index;
   public byte[] data;

   public ResponseChunk() {
      this.type = 3;
   }

   public static ResponseChunk parse(DatagramPacket packet) throws IOException {
      ResponseChunk chunk = new ResponseChunk();
      // decode guarantees 9 header bytes. A payload under 4 bytes makes getShort throw, which the
      // receive loop catches and logs.
      ByteBuffer payload = ByteBuffer.wrap(chunk.decode(packet));
      // count and index are unsigned, 0..65535.
      chunk.count = payload.getShort() & 65535;
      chunk.index = payload.getShort() & 65535;
      chunk.data = new byte[payload.remaining()];
      payload.get(chunk.data);
      return chunk;
   }

   public DatagramPacket toPacket() {
      int length = this.data == null ? 0 : this.data.length;
      // 1000 data bytes make a 1004-byte payload and a 1013-byte datagram.
      ByteBuffer payload = ByteBuffer.allocate(4 + length).putShort((short) this.count).putShort((short) this.index);
      if (this.data != null) {
         payload.put(this.data);
      }
      byte[] encoded = this.encode(payload.array());
      return new DatagramPacket(encoded, encoded.length);
   }
}
