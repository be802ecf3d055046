package com;

import android.content.Context;

/**
 * Stand-in for the dual-screen vendor library (outside code): setting up and releasing it does nothing here.
 */
public class DualScreenManager {

    public enum ScreenMode {
        CUSTOMER_SHOW
    }

    public static void init(Context context, ScreenMode screenMode) {
    }

    public static void release() {
    }
}
