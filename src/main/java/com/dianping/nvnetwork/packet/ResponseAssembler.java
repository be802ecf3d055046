/*
 * Collects the chunks of a response into slots indexed by chunk position. The first chunk fixes
 * how many slots there are. Once every slot is filled, parseResponse joins the chunk data in index
 * order and gunzips it. It then splits the result into a NUL-terminated JSON header and a body,
 * and builds a PacketResponse from the two. Calling parseResponse before isFinished is true
 * throws.
 */
package com.dianping.nvnetwork.packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ResponseAssembler {
   public ResponseChunk[] chunks;

   public int totalChunks() {
      return this.chunks == null?0:this.chunks.length;
   }

   public int receivedChunks() {
      int received = 0;
      if(this.chunks != null) {
         int length = this.chunks.length;

         for(int index = 0; index < length; ++index) {
            if(this.chunks[index] != null) {
               ++received;
            }
         }
      }

      return received;
   }

   public boolean isFinished() {
      int total = this.totalChunks();
      if(total > 0 && this.receivedChunks() == total) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only the first chunk's count sizes the array, and a first chunk with count 0 or less is
    * dropped. A chunk whose index falls outside the array is ignored; with count 3, index 3 is
    * dropped. A repeated index overwrites the earlier chunk.
    */
   public void addChunk(ResponseChunk chunk) {
      if(this.chunks == null) {
         if(chunk.count <= 0) {
            return;
         }

         this.chunks = new ResponseChunk[chunk.count];
      }

      if(chunk.index < 0 || chunk.index >= this.chunks.length) {
         return;
      }

      this.chunks[chunk.index] = chunk;
   }

   public PacketResponse parseResponse() throws Exception {
      if(!this.isFinished()) {
         throw new Exception("response chain not finished");
      } else {
         // The product only sets the initial capacity; the buffer still grows as needed.
         ByteArrayOutputStream output = new ByteArrayOutputStream(1384 * this.chunks.length);
         ResponseChunk[] received = this.chunks;

         for(ResponseChunk chunk : received) {
            output.write(chunk.data);
         }

         output.close();
         ByteArrayInputStream compressed = new ByteArrayInputStream(output.toByteArray());
         GZIPInputStream gzip = new GZIPInputStream(compressed);
         // Reusing the stream is fine because toByteArray already returned a copy of the
         // compressed bytes.
         output.reset();
         byte[] buffer = new byte[1024 * 4];

         int read;
         while((read = gzip.read(buffer)) != -1) {
            output.write(buffer, 0, read);
         }

         gzip.close();
         compressed.close();
         output.close();
         byte[] data = output.toByteArray();
         int length = data.length;

         // The data is a NUL-terminated JSON header followed by the body bytes.
         int end;
         for(end = 0; end < length && data[end] != 0; ++end) {
            ;
         }

         JSONObject header = new JSONObject(new String(data, 0, end, "utf-8"));
         // For data "{...}\0abc", end points at the NUL and the body is the 3 bytes after it. If
         // there is no NUL byte, end equals length, the size is -1 and array creation throws.
         byte[] body = new byte[length - end - 1];
         System.arraycopy(data, end + 1, body, 0, length - end - 1);
         PacketResponse response = new PacketResponse();
         // Key "c" is required and getInt throws if it is missing; "h" is optional and leaves
         // headers unset when absent.
         response.statusCode = header.getInt("c");
         JSONObject headerFields = header.optJSONObject("h");
         if(headerFields != null) {
            HashMap<String, String> headers = new HashMap<>();
            Iterator<String> keys = headerFields.keys();

            while(keys.hasNext()) {
               String key = keys.next();
               headers.put(key, headerFields.getString(key));
            }

            response.headers = headers;
         }

         response.body = body;
         return response;
      }
   }
}
