/*
 * Event names whose getValue gives the wire string; PAGE_VIEW serializes as PV.
 */
package com.meituan.android.common.statistics.entity;

/**
 * 事件名
 */
public enum EventName {
    PAGE_VIEW("PV");

    private final String value;

    EventName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
