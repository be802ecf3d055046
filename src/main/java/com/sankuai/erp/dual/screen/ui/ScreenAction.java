/*
 * Events that move the secondary screen between its ScreenState values.
 */
package com.sankuai.erp.dual.screen.ui;

/**
 * 驱动副屏状态切换的事件
 */
public enum ScreenAction {
    SHOW_LOOP,
    SHOW_ORDER,
    SHOW_VIP,
    SHOW_QR,
    HIDE_QR
}
