/*
 * Builds a random 50-character hex id from 24 random values in 0..15, two check values in 0..9,
 * then 24 more random values. Each check value is computed from a working copy of its block: every
 * even-indexed value is doubled and reduced to its digit sum, the block is summed, and the
 * distance to the next multiple of ten is taken.
 */
package com.meituan.android.common.unionid.oneid;

import java.security.SecureRandom;

public class DeviceIdGenerator {
    public static String generate() {
        SecureRandom random = new SecureRandom();

        byte[] oneFullBlock = new byte[50];
        byte[] randomBytesOne = new byte[24];
        byte[] randomBytesTwo = new byte[24];

        random.nextBytes(randomBytesOne);
        random.nextBytes(randomBytesTwo);

        for (int i = 0; i < randomBytesOne.length; i++) {
            //keep only the low four bits
            randomBytesOne[i] = (byte) (randomBytesOne[i] & 0x0f);
            randomBytesTwo[i] = (byte) (randomBytesTwo[i] & 0x0f);
        }

        // The blocks are copied before doubleAlternateDigits runs, so positions 0-23 and 26-49
        // hold the raw values and the doubling only feeds the check values.
        System.arraycopy(randomBytesOne, 0, oneFullBlock, 0, randomBytesOne.length);
        System.arraycopy(randomBytesTwo, 0, oneFullBlock, 26, randomBytesTwo.length);

        doubleAlternateDigits(randomBytesOne);
        doubleAlternateDigits(randomBytesTwo);

        byte blockOneCheckDigit = computeCheckDigit(randomBytesOne);
        byte blockTwoCheckDigit = computeCheckDigit(randomBytesTwo);

        oneFullBlock[24] = blockOneCheckDigit;
        oneFullBlock[25] = blockTwoCheckDigit;

        return bytesToHex(oneFullBlock);
    }


    private static void doubleAlternateDigits(byte[] data) {
        for (int i = 0; i < data.length; i = i + 2) {
            data[i] = (byte) (data[i] * 2);
            // Reduces to the digit sum. With inputs 0..15 the largest doubled value is 30, so one
            // pass is enough: 7 gives 14 then 5, and 15 gives 30 then 3.
            while (data[i] >= 10) {
                data[i] = (byte) (data[i] % 10 + (data[i] / 10) % 10);
            }
        }
    }

    private static byte computeCheckDigit(byte[] data) {
        int accum = 0;
        for (byte i : data) {
            accum += i;
        }
        // For example, a sum of 47 gives 7 and then 10 - 7 = 3. A sum ending in 0 gives 10, which
        // the next check folds to 0.
        byte checkDigit = (byte) (10 - (byte) (accum % 10));
        if (checkDigit == 10) {
            checkDigit = 0;
        }
        return checkDigit;
    }

    private static String bytesToHex(byte[] data) {
        StringBuffer buf = new StringBuffer(data.length);
        for (int i = 0; i < data.length; i++) {
            // Every value is in 0..15 and non-negative, so toHexString yields exactly one
            // character and the result always has 50 characters.
            buf.append(Integer.toHexString(data[i]));
        }
        return new String(buf);
    }

}
