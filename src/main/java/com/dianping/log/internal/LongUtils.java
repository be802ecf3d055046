/*
 * Three-way comparison of longs returning -1, 0 or 1, e.g. compare(5, 3) is 1.
 */
package com.dianping.log.internal;

public class LongUtils {
    public static int compare(long x, long y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

}
