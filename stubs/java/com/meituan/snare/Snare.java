package com.meituan.snare;

import android.content.Context;

/**
 * Stand-in for the crash SDK's client (outside code): a listener, a tag, and the hook it wants installed.
 */
public class Snare {
    final CrashListener listener;
    final String tag;
    final SnareHandler handler;

    private Snare(Builder builder) {
        listener = builder.listener;
        tag = builder.tag;
        handler = builder.handler;
    }

    public static class Builder {
        private final CrashListener listener;
        private String tag;
        private SnareHandler handler;

        public Builder(Context context, CrashListener listener) {
            this.listener = listener;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setSnare(SnareHandler handler) {
            this.handler = handler;
            return this;
        }

        public Snare build() {
            return new Snare(this);
        }
    }
}
