package com.meituan.snare;

/**
 * Stand-in for the crash SDK's listener (outside code).
 */
public interface CrashListener {
    void onCrash(CrashInfo crashInfo);
}
