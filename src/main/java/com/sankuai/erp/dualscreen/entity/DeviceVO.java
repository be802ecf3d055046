/*
 * Code and amount pair for the customer display; the default is code 10 with amount "0.00", and
 * DeviceTO.convert sets code 12 or 13.
 */
package com.sankuai.erp.dualscreen.entity;

/**
 * 客显展示数据：10 总计 0.00，11 总计，12 找零，13 实收
 */
public class DeviceVO {
    private int codes;
    private String amount;

    public static DeviceVO createDefaultVO() {
        DeviceVO vo = new DeviceVO();
        vo.codes = 10;
        vo.amount = "0.00";
        return vo;
    }

    public int getCodes() {
        return codes;
    }

    public void setCodes(int codes) {
        this.codes = codes;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
