package com.meituan.snare;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the crash SDK's registry (outside code): the first registration installs the hook (the Snare's own, or
 * a new one) as the default uncaught-exception handler.
 */
public class SnareRegistry {
    static final List<Snare> snares = new CopyOnWriteArrayList<>();
    private static boolean installed;

    public static synchronized void register(Snare snare) {
        snares.add(snare);
        if (!installed) {
            installed = true;
            Thread.setDefaultUncaughtExceptionHandler(snare.handler != null ? snare.handler : new SnareHandler());
        }
    }

    public static void unregister(Snare snare) {
        snares.remove(snare);
    }
}
