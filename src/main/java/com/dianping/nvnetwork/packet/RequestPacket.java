/*
 * Builds the request datagram of packet type 2. The constructor does all the encoding and keeps
 * the compressed bytes in data; toPacket only puts the BasePacket header in front of them.
 */
package com.dianping.nvnetwork.packet;

import com.dianping.nvnetwork.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * A request in one datagram: gzip of a NUL-terminated JSON header {"m","u","h"} and the body, the
 * layout ResponseAssembler reads back for responses.
 */
public class RequestPacket extends BasePacket {
   public byte[] data;

   public RequestPacket(Request request) throws IOException {
      // Type 2 marks a request; id, sequence and network type are left at their defaults for the
      // sender to fill in.
      this.type = 2;
      JSONObject header = new JSONObject();
      try {
         header.put("m", request.method());
         header.put("u", request.url());
         // Null headers become an empty object, so "h" is always present.
         header.put("h", request.getHeaders() == null ? new JSONObject() : new JSONObject(request.getHeaders()));
      } catch (Exception e) {
         throw new IOException(e);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
         gzip.write(header.toString().getBytes("utf-8"));
         // The zero byte ends the JSON header, so the reader can split the header from the body at
         // the first NUL.
         gzip.write(0);
         // A body stream takes precedence over the string body; the stream is read to its end but
         // not closed here.
         if (request.getBodyStream() != null) {
            InputStream body = request.getBodyStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = body.read(buffer)) > 0) {
               gzip.write(buffer, 0, read);
            }
         } else if (request.getBody() != null) {
            gzip.write(request.getBody().getBytes("utf-8"));
         }
      }
      // The bytes are taken after the gzip stream has closed, so they include the gzip trailer.
      this.data = bytes.toByteArray();
   }

   public DatagramPacket toPacket() {
      byte[] encoded = this.encode(this.data);
      // No address is set here; UdpTunnel.sendRequest sets it before sending.
      return new DatagramPacket(encoded, encoded.length);
   }
}
