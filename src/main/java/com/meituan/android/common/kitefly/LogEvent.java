/*
 * Holds one log record (type, content, timestamp, extras and level) assembled through
 * LogEntryBuilder, which Config filters by level and serializes.
 */
package com.meituan.android.common.kitefly;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LogEvent {
    public int level = -1;
    public String type;
    public String content;
    public long timestamp;
    public Map<String, Object> extras;

    private LogEvent() {
    }

    public LogEvent(LogEntryBuilder builder) {
        this.type = builder.type;
        this.content = builder.content;
        this.timestamp = builder.timestamp;
        this.extras = builder.extras;
        this.level = builder.level;
    }

    public static class LogEntryBuilder {
        private long timestamp;
        private Map<String, Object> extras;
        private String content;
        private String type;
        private int level = -1;

        public LogEntryBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public LogEntryBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * Keeps the given map itself, so later changes by the caller show up in the event.
         */
        public LogEntryBuilder setExtras(Map extras) {
            this.extras = extras;
            return this;
        }

        public LogEntryBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Requires a non-empty type. The builder has no level setter, so its -1 default becomes 4
         * here; a missing extras map becomes an empty one.
         */
        public LogEvent build() {
            if (TextUtils.isEmpty(type)) {
                throw new IllegalStateException("log's type must be not empty");
            }

            if (this.level == -1) {
                this.level = 4;
            }

            if (extras == null) {
                extras = new HashMap<>();
            }
            return new LogEvent(this);
        }
    }
}
