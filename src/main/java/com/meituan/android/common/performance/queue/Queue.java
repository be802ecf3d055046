package com.meituan.android.common.performance.queue;

import java.util.Collection;

/**
 * The queue contains sepcial category of report data.
 *
 * @param <E> element type.
 */
public interface Queue<E> extends Sink, Iterable<E> {
    /**
     * Sets the name of report.
     * @param name name of the report
     */
    void setName(String name);

    /**
     * Sets the category of report.
     * @param category name of the category
     */
    void setCategory(String category);

    /**
     * Sets the type of report.
     * @param type name of the type
     */
    void setType(String type);

    /**
     * Sets the persistent mode.
     * @param persiste whether the queue is persistent
     */
    void setPersistent(boolean persiste);

    /**
     * Sets if it's an immediate report.
     * @param immed whether the queue is immediate
     */
    void setImmediate(boolean immed);

    /**
     * Sets if the traffic is compressed.
     * @param compressed
     */
    void setCompressed(boolean compressed);

    /**
     * Puts a line of log into the queue.
     * @param e the log line.
     * @return true if the line was added.
     */
    boolean offer(E e);

    /**
     * Drains to another buffer and presumablely gets reset.
     * @param buffer the buffer to store the data.
     */
    void drainTo(Collection<? super E> buffer);

    /**
     * Sets the max number of logs in one request.
     * @param batchSize
     */
    void setBatchSize(int batchSize);

    /**
     * Current size of the queue.
     * @return size
     */
    int size();

    /**
     * Clears the queue.
     */
    void clear();

    /**
     * Gets the name of the queue.
     * @return name
     */
    String getName();

    /**
     * Gets the batch size.
     * @return max number of logs in one request.
     */
    int getBatchSize();

    /**
     * Gets the category.
     * @return name of the category.
     */
    String getCategory();

    /**
     * Gets the type.
     * @return name of the type.
     */
    String getType();

    /**
     * If the mode is persistent or not.
     * @return True if it's persistent.
     */
    boolean isPersistent();

    /**
     * If the mode is immediate or not.
     * @return True if it's immediate.
     */
    boolean isImmediate();

    /**
     * If the content is compressed or not.
     * @return True if it's to be compressed.
     */
    boolean isCompressed();
}
