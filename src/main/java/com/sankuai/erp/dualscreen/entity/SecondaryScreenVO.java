/*
 * Secondary-screen settings holding the shop name, logo URL and banner URLs.
 */
package com.sankuai.erp.dualscreen.entity;

import java.util.List;

/**
 * 副屏配置：门店名称、logo 与轮播图地址
 */
public class SecondaryScreenVO {
    private String shopName;
    private String logoUrl;
    private List<String> banners;

    public String getShopName() {
        return shopName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public List<String> getBanners() {
        return banners;
    }

    /**
     * Each call builds a new ShopVO from shopName and logoUrl; a null or empty name makes its
     * isEmpty return true.
     */
    public ShopVO getShopVO() {
        ShopVO shop = new ShopVO();
        shop.setName(shopName);
        shop.setIconUrl(logoUrl);
        return shop;
    }
}
