package com.dianping.nvnetwork.packet;

import java.util.HashMap;

/**
 * A response assembled from UDP chunks.
 */
public class PacketResponse {
   /**
    * Plain holder. FallbackExecutor reads statusCode for its 2xx success check.
    */
   public int statusCode;
   public HashMap<String, String> headers;
   public byte[] body;
}
