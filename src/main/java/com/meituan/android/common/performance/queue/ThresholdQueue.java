/*
 * Keeps elements in an unbounded LinkedBlockingQueue and asks its sink to flush when the element
 * count passes a positive threshold.
 */
package com.meituan.android.common.performance.queue;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * It flushes to the sink if the threshold is reached.
 *
 * @param <E> element type.
 */
class ThresholdQueue<E> extends BaseQueue<E> {

    private BlockingQueue<E> buffer = new LinkedBlockingQueue<E>();


    ThresholdQueue(Sink sink) {
        super(sink);
    }

    @Override
    public boolean offer(E e) {
        boolean ret = buffer.offer(e);
        // Flushes only when threshold > 0: with threshold 3 the fourth accepted element triggers a
        // flush, while the default -1 never does.
        if (ret && buffer.size() > threshold && threshold > 0) {
            flush();
        }
        return ret;
    }

    @Override
    public void drainTo(Collection<? super E> c) {
        buffer.drainTo(c);
    }

    @Override
    public int size() {
        return buffer.size();
    }

    @Override
    public void clear() {
        buffer.clear();
    }
}
