/*
 * Shop name and logo URL shown in headers; whether a shop counts as empty depends only on the
 * name.
 */
package com.sankuai.erp.dualscreen.entity;

import android.text.TextUtils;

/**
 * 门店信息：名称与 logo
 */
public class ShopVO {
    private String name;
    private String iconUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * 没有门店名称
     */
    public boolean isEmpty() {
        // True for a null or zero-length name, even when iconUrl is set.
        return TextUtils.isEmpty(name);
    }

    @Override
    public String toString() {
        return "ShopVO{name=" + name + ", iconUrl=" + iconUrl + "}";
    }
}
