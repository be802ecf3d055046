/*
 * Abstract Queue base that stores a queue's descriptive settings and forwards flush and setEnabled
 * to the Sink given at construction. Its data operations accept nothing and hold nothing.
 * Subclasses such as ThresholdQueue override offer, drainTo, size and clear to keep real elements.
 */
package com.meituan.android.common.performance.queue;

import java.util.Collection;
import java.util.Iterator;

/**
 * A default implementation that basically does nothing.
 * It offers the base interface of a queue.
 *
 * @param <E> the element type.
 */
abstract class BaseQueue<E> implements Queue<E> {

    /**
     * threshold stays -1 in every class shown, which disables size-triggered flushing in
     * ThresholdQueue.
     */
    protected String category;
    protected String type;
    protected String name;
    protected boolean persistent;
    protected boolean immediate;
    protected boolean compressed;
    protected int threshold = -1;
    /**
     * 0 by default; setBatchSize ignores negative values, so -5 leaves the current size in place.
     */
    protected int batchSize = 0;
    protected Sink sink;

    /**
     * The sink may be null, in which case flush and setEnabled do nothing.
     */
    public BaseQueue(Sink sink) {
        this.sink = sink;
    }

    @Override
    public void flush() {
        if (sink != null) {
            sink.flush();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (sink != null) {
            sink.setEnabled(enabled);
        }
    }

    /**
     * Returning false signals that the element was not stored; it is discarded.
     */
    @Override
    public boolean offer(E item) {
        return false;
    }

    @Override
    public void drainTo(Collection<? super E> buffer) {

    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public void clear() {

    }

    @Override
    public void setName(String name) {
        // Null, empty or whitespace-only names such as "  " are ignored and the previous name is
        // kept; setCategory and setType apply the same rule.
        if (name != null && name.trim().length() != 0) {
            this.name = name;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setBatchSize(int batchSize) {
        if (batchSize >= 0) {
            this.batchSize = batchSize;
        }
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public void setCategory(String category) {
        if (category != null && category.trim().length() != 0) {
            this.category = category;
        }
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public void setType(String type) {
        if (type != null && type.trim().length() != 0) {
            this.type = type;
        }
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    @Override
    public boolean isImmediate() {
        return immediate;
    }

    @Override
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    @Override
    public boolean isCompressed() {
        return compressed;
    }

    @Override
    public Iterator<E> iterator() {
        // Always empty: hasNext is false, next returns null and remove does nothing.
        // ThresholdQueue does not override this, so iterating one yields no elements even when its
        // buffer holds some.
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public E next() {
                return null;
            }

            @Override
            public void remove() {
            }
        };
    }
}
