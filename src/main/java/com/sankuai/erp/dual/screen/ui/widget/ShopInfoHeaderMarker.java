package com.sankuai.erp.dual.screen.ui.widget;

/**
 * 商店信息头部的标记注解
 */
public @interface ShopInfoHeaderMarker {

}
