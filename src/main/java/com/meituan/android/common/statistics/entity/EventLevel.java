/*
 * Three report levels, each carrying a fixed int (0, 1 or 2) that getValue returns.
 */
package com.meituan.android.common.statistics.entity;

/**
 * 事件上报级别，值即事件在存储中的优先级
 */
public enum EventLevel {
    /** 写入后立即上报该级别的事件 */
    IMMEDIATE(0),
    /** 随定时上报 */
    URGENT(1),
    /** 写入后立即上报全部事件 */
    ALL(2);

    private final int value;

    EventLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
