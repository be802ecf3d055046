/*
 * Measures this process's share of total CPU time from the kernel counters in /proc/stat and
 * /proc/<pid>/stat. Both are read twice, 360 ms apart, and the deltas are compared; read or parse
 * failures are logged and give 0 for that counter instead of throwing.
 */
package com.meituan.android.common.performance.cpu;

import android.os.Process;

import com.meituan.android.common.performance.util.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CpuInfo {

    private final String tag = "MTPerformance.CpuInfo";

    private double lastCpuRate = 0.0;
    private long lastSampleTime = 0;

    public double getAppCpuRate() {

        double totalCpuTime1 = getTotalCpuTime();
        double appCpuTime1 = getAppCpuTime();

        try {
            // Blocks the calling thread so the two snapshots cover a measurable interval, so each
            // call takes at least 360 ms.
            Thread.sleep(360);
        } catch (Throwable e) {
            Logger.error(getClass().getSimpleName(), e.toString());
        }

        double totalCpuTime2 = getTotalCpuTime();
        double appCpuTime2 = getAppCpuTime();

        double diffCpuTime = (totalCpuTime2 - totalCpuTime1);

        // Percentage of all CPU time used by this app: a total delta of 200 and an app delta of 10
        // give 100*10/200 = 5.0, and a zero total delta returns 0 rather than dividing by zero.
        return (diffCpuTime != 0) ? 100 * (appCpuTime2 - appCpuTime1) / diffCpuTime : 0;
    }

    public long getTotalCpuTime() { //获取系统总CPU使用时间
        String[] cpuInfos = null;
        try {
            // Only the first line, the aggregate counters, is read, and it is split on single
            // spaces.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String load = reader.readLine();
            reader.close();
            cpuInfos = load.split(" ");
        } catch (IOException e) {
            Logger.error(tag, "CpuInfo - getTotalCpuTime :" + e.getMessage(), e);
        }
        long totalCpu = 0L;
        try {
            // If the read failed, cpuInfos is null and the resulting exception is caught here,
            // leaving totalCpu at 0; the sum adds seven fields, indexes 2 to 8.
            totalCpu = Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])
                    + Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[5])
                    + Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);
        } catch (Throwable e) {
            Logger.error(getClass().getSimpleName(), e.toString());
        }
        return totalCpu;
    }

    public long getAppCpuTime() { //获取应用占用的CPU时间
        String[] cpuInfos = null;
        try {
            int pid = Process.myPid();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + pid + "/stat")), 1000);
            String load = reader.readLine();
            reader.close();
            cpuInfos = load.split(" ");
        } catch (IOException e) {
            Logger.error(tag, "CpuInfo - getAppCpuTime :" + e.getMessage(), e);
        }
        long appCpuTime = 0l;
        try {
            // Adds the four counters at indexes 13 to 16 of the process stat line; a failed read
            // or a short line leaves 0.
            appCpuTime = Long.parseLong(cpuInfos[13])
                    + Long.parseLong(cpuInfos[14]) + Long.parseLong(cpuInfos[15])
                    + Long.parseLong(cpuInfos[16]);
        } catch (Throwable e) {
            Logger.error(getClass().getSimpleName(), e.toString());
        }
        return appCpuTime;
    }
}
