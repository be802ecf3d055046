/*
 * Holds cash payment amounts as text and converts them into the DeviceVO the customer display
 * shows.
 */
package com.sankuai.erp.dualscreen.entity;

import java.math.BigDecimal;

/**
 * 现金支付数据，含实收、找零字段
 */
public class DeviceTO {
    /** 实收 */
    private String gathering;
    /** 找零 */
    private String oddChange;

    /**
     * 有找零时展示找零（12），否则展示实收（13）
     *
     * @throws NumberFormatException 金额不是数字
     */
    public static DeviceVO convert(DeviceTO deviceTO) {
        DeviceVO vo = new DeviceVO();
        // Change is chosen only when it parses to more than zero, e.g. oddChange "0.00" falls back
        // to gathering, and a null gathering then throws NumberFormatException.
        if (deviceTO.oddChange != null && amount(deviceTO.oddChange).signum() > 0) {
            vo.setCodes(12);
            vo.setAmount(amount(deviceTO.oddChange).toPlainString());
        } else {
            vo.setCodes(13);
            vo.setAmount(amount(deviceTO.gathering).toPlainString());
        }
        return vo;
    }

    private static BigDecimal amount(String text) {
        if (text == null) {
            throw new NumberFormatException("null amount");
        }
        // Trims the text and rounds it to two places half up, e.g. " 5.005 " gives 5.01.
        return new BigDecimal(text.trim()).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public String toString() {
        return "DeviceTO{gathering=" + gathering + ", oddChange=" + oddChange + "}";
    }
}
