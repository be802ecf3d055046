package com.sankuai.erp.dual.screen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Lets the main looper and the background threads run until the condition holds, 30 s (or the seconds given) at most. */
public class Idle {

    public static void until(Callable<Boolean> condition) throws Exception {
        until(condition, 30);
    }

    public static void until(Callable<Boolean> condition, int seconds) throws Exception {
        // The multiplication uses a long so that large second counts cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The real sleep lets background threads run, and the 20 ms idle advances the main
        // looper's clock so delayed posts fire. On timeout the method returns quietly, so callers
        // must assert afterwards.
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
