package com.dianping.nvnetwork.packet;

import java.net.DatagramPacket;

import pnf.this_.object.does.not.Exist;

public class PingPacket extends BasePacket {
   public PingPacket() {
      this.type = 1;
   }

   public DatagramPacket toPacket() throws Exception {
      Exist.b(Exist.a() ? 1 : 0);
      byte[] encoded = this.encode(null);
      return new DatagramPacket(encoded, encoded.length);
   }
}
