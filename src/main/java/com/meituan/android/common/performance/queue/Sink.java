package com.meituan.android.common.performance.queue;

/**
 * The report engine that buffered data is flushed to.
 * It can be turned on and off.
 */
public interface Sink {
    /**
     * Turns on and off the engine.
     *
     * @param enabled Whether it is enabled.
     */
    void setEnabled(boolean enabled);

    /**
     * Flushes the data to sink.
     */
    void flush();
}
