/*
 * Reads the current JVM heap figures from Runtime, shifted right by 10 to give KiB; used memory is
 * total minus free.
 */
package com.meituan.android.common.performance.collector.memory;

public class MemoryUsage {

    public MemoryUsage() {
    }

    public long getTotalMemory() {
        return Runtime.getRuntime().totalMemory() >> 10;
    }

    public long getFreeMemory() {
        return Runtime.getRuntime().freeMemory() >> 10;
    }

    public long getUsedMemory() {
        Long totalMemory = getTotalMemory();
        Long freeMemory = getFreeMemory();
        return totalMemory - freeMemory;
    }
}
