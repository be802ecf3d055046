/*
 * Carries one log event (type, content, time and extras) built through a fluent builder whose
 * build step rejects an empty type.
 */
package com.meituan.android.common.babel;

import android.text.TextUtils;

import java.util.Map;

public class BabelEvent {
    private BabelEvent() {
    }
    public String type;
    public String content;
    public long time;
    public Map<String,Object> extras;
    /**
     * Copies each builder field as it stands; time stays 0 when setTime was never called.
     */
    public BabelEvent(BabelEventBuilder builder) {
        this.type=builder.type;
        this.content=builder.content;
        this.time=builder.time;
        this.extras=builder.extras;
    }

    public static class BabelEventBuilder {
        private String type;
        private String content;
        private long time;
        private  Map<String, Object> extras;

        public BabelEventBuilder setType(String type) {
            this.type=type;
            return this;
        }

        public BabelEventBuilder setContent(String content) {
            this.content=content;
            return this;
        }

        /**
         * Takes a raw Map, so the unchecked assignment lets maps of any key and value types
         * through.
         */
        public BabelEventBuilder setExtras(Map extras){
            this.extras=extras;
            return this;
        }

        public BabelEventBuilder setTime(long time){
            this.time=time;
            return this;
        }

        /**
         * Throws IllegalStateException when type is null or empty; content, extras and time are
         * not checked.
         */
        public BabelEvent build(){
            if(TextUtils.isEmpty(type)){
                throw new IllegalStateException("log's type must be not empty");
            }
            return new BabelEvent(this);
        }
    }
}
