package com.sankuai.erp.dual.screen.ui;

/**
 * 副屏状态
 */
public enum ScreenState {
    /** 首页轮播 */
    LOOP,
    /** 订单 + 轮播 */
    ORDER_LOOP,
    /** 订单 + 会员 */
    ORDER_VIP,
    /** 订单 + 支付二维码 */
    ORDER_QR,
    /** 订单 + 二维码 + 会员 */
    ORDER_QR_VIP
}
