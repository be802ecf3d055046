/*
 * Maps each customer-display field to the lamp character that the serial driver writes before that
 * field's text.
 */
package com.sankuai.erp.device.serial.customershow;

/**
 * 客显字段，每个字段对应客显屏上的一个指示灯
 */
public enum SerialDisplayField {
    /** 总计 */
    TOTAL_PRICE('2'),
    /** 收款 */
    GETHERING('3'),
    /** 找零 */
    ODD_CHANGE('4');

    private final char lamp;

    SerialDisplayField(char lamp) {
        this.lamp = lamp;
    }

    public char getLamp() {
        return lamp;
    }
}
