/*
 * Holds an acknowledgement bitmask and a time value, and serializes them into a datagram. set and
 * get address bits by index, and set grows the byte array on demand. cardinality, bitLength and
 * maskString all read that same array. toPacket puts a two-byte time in front of the mask and
 * passes the payload to the base class encoder.
 */
package com.dianping.nvnetwork.packet;

import java.net.DatagramPacket;

public class AckMaskPacket extends BasePacket {
   public int time;
   /**
    * Null until the first set call; byte i holds indices 8i to 8i+7, highest bit first.
    */
   public byte[] mask;

   public AckMaskPacket() {
      this.type = 5;
   }

   /**
    * Carries over the source's flags and sequence; time and mask start unset.
    */
   public AckMaskPacket(BasePacket source) {
      this.type = 5;
      this.flags = source.flags;
      this.sequence = source.sequence;
   }

   // Bit 0 is the most significant bit of the first byte; the mask grows as needed.
   public void set(int index) {
      int byteIndex = index / 8;
      int needed = byteIndex + 1;
      // Growth copies the old bytes into a longer zeroed array, so earlier bits survive.
      if(this.mask == null || this.mask.length < needed) {
         byte[] grown = new byte[needed];
         if(this.mask != null) {
            System.arraycopy(this.mask, 0, grown, 0, this.mask.length);
         }

         this.mask = grown;
      }

      // For index 10 this ORs 1 << 5 (0x20) into byte 1.
      int value = this.mask[byteIndex] & 255 | 1 << 7 - index % 8;
      this.mask[byteIndex] = (byte)value;
   }

   public boolean get(int index) {
      int byteIndex = index / 8;
      // Indices past the end read as false and do not grow the array.
      if(this.mask != null && byteIndex < this.mask.length) {
         int bit = (this.mask[byteIndex] & 255) & 1 << 7 - index % 8;
         return (bit != 0);
      } else {
         return false;
      }
   }

   public int cardinality() {
      int count = 0;
      if(this.mask != null) {
         byte[] bytes;
         int length = (bytes = this.mask).length;

         for(int position = 0; position < length; ++position) {
            byte current = bytes[position];
            int value = current & 255;
            // A full byte adds 8 at once; any other byte is tested bit by bit.
            if(value == 255) {
               count += 8;
            } else {
               for(int bit = 7; bit >= 0; --bit) {
                  int set = 1 << bit & value;
                  if(set != 0) {
                     ++count;
                  }
               }
            }
         }
      }

      return count;
   }

   // Number of bits up to and including the last set bit of the final byte.
   public int bitLength() {
      if(this.mask != null && this.mask.length != 0) {
         int last = this.mask[this.mask.length - 1] & 255;
         int base = 8 * (this.mask.length - 1);

         // Scanning from the lowest bit finds the highest index first: a final byte of 0x40 gives
         // base + 2, and an all-zero final byte gives base.
         for(int bit = 0; bit < 8; ++bit) {
            int set = 1 << bit & last;
            if(set != 0) {
               return base + 8 - bit;
            }
         }

         return base;
      } else {
         return 0;
      }
   }

   public DatagramPacket toPacket() throws Exception {
      byte[] payload = new byte[this.mask == null ? 2 : 2 + this.mask.length];
      // The time is clamped to 16 bits and written big-endian ahead of the mask.
      int clampedTime = this.time > 65535 ? 65535 : this.time;
      // Time 300 is written as 0x01 then 0x2C.
      payload[0] = (byte)(clampedTime >>> 8 & 255);
      payload[1] = (byte)(clampedTime & 255);
      if (this.mask != null) {
         System.arraycopy(this.mask, 0, payload, 2, this.mask.length);
      }

      byte[] encoded = this.encode(payload);
      return new DatagramPacket(encoded, encoded.length);
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder(super.toString());
      builder.append("time = ").append(this.time).append('\n');
      builder.append("mask = ").append(this.maskString()).append('\n');
      return builder.toString();
   }

   public String maskString() {
      // Zero bits after the last set bit are not shown, and a null or empty mask yields an empty
      // string.
      return this.toBitString(this.bitLength());
   }

   public String toBitString(int length) {
      StringBuilder builder = new StringBuilder(length);

      for(int index = 0; index < length; ++index) {
         builder.append(this.get(index) ? '1' : '0');
      }

      return builder.toString();
   }
}
