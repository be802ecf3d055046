/*
 * Supplies int ids from one shared atomic counter, and packs byte arrays or string hashes into
 * fixed-width numbers.
 */
package com.dianping.push;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

class IdGenerator {

    /**
     * Starts at a clock-seeded random value; increments wrap from Integer.MAX_VALUE to
     * Integer.MIN_VALUE.
     */
    private static final AtomicInteger sequence = new AtomicInteger(new Random(System.nanoTime()).nextInt());

    public static int nextId() {
        return sequence.getAndIncrement();
    }

    public static long bytesToLong(byte[] bytes) {
        long value = 0;

        for(int i = 0; i < 8; i++) {
            // Big-endian: bytes[0] ends up in the highest byte, so the array needs at least eight
            // bytes.
            value = (value << 8) | (bytes[i] & 0xFF);
        }

        return value;
    }

    public static char bytesToChar(byte[] bytes) {
        return (char) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    public static int hashString(String input) {
        int h = input.hashCode();
        // Folds the high half into the low half, so every result lies in 0 to 65535.
        return (h >>> 16) ^ (h & 0xFFFF);
    }
}
