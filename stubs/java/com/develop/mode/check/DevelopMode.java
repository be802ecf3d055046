package com.develop.mode.check;

/**
 * Stand-in for the developer-mode check library (outside code): the device always passes, so the diff update is
 * allowed.
 */
public class DevelopMode {

    public boolean check() {
        return true;
    }
}
