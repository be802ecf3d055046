/*
 * Builds a type 1 packet with no payload by passing null to the base class encoder.
 */
package com.dianping.nvnetwork.packet;

import java.net.DatagramPacket;

public class PingPacket extends BasePacket {
   public PingPacket() {
      this.type = 1;
   }

   public DatagramPacket toPacket() throws Exception {
      byte[] encoded = this.encode(null);
      return new DatagramPacket(encoded, encoded.length);
   }
}
