/*
 * Member profile values kept as display strings, with the member's shop attached.
 */
package com.sankuai.erp.dualscreen.entity;

/**
 * 会员信息
 */
public class VipVO {
    private String name;
    private String phone;
    private String levelDesc;
    private String point;
    private String storedValue;
    private String coupons;
    /**
     * The only field here with a setter; all others have getters alone.
     */
    private ShopVO shopVO;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getLevelDesc() {
        return levelDesc;
    }

    public String getPoint() {
        return point;
    }

    public String getStoredValue() {
        return storedValue;
    }

    public String getCoupons() {
        return coupons;
    }

    public ShopVO getShopVO() {
        return shopVO;
    }

    public void setShopVO(ShopVO shopVO) {
        this.shopVO = shopVO;
    }

    @Override
    public String toString() {
        // Phone, stored value and shop are left out of the log text.
        return "VipVO{name=" + name + ", levelDesc=" + levelDesc + ", point=" + point + ", coupons=" + coupons + "}";
    }
}
