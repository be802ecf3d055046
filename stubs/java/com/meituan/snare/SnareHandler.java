package com.meituan.snare;

/**
 * Stand-in for the crash SDK's hook (outside code): as the default uncaught-exception handler it hands every
 * registered Snare's listener a CrashInfo built from the crash, then passes the crash to the handler it replaced.
 */
public class SnareHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable crash) {
        CrashInfo info = new CrashInfo(crash);
        for (Snare snare : SnareRegistry.snares) {
            snare.listener.onCrash(info);
        }
        if (previous != null) {
            previous.uncaughtException(thread, crash);
        }
    }
}
