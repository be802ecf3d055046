/*
 * Public order and member fields; toString prints both, with null ones shown as "null".
 */
package com.sankuai.erp.dualscreen.entity;

/**
 * POS 推送的订单与会员数据
 */
public class OrderVip {
    public OrderVO order;
    public VipVO vip;

    @Override
    public String toString() {
        return "OrderVip{order=" + order + ", vip=" + vip + "}";
    }
}
