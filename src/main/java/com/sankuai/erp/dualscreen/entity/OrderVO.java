/*
 * Order data for the secondary screen: shop, dish rows, benefits, a bottom summary and a version
 * code. Benefits are a separate list of BenefitInfoItemVO, and convertToItemBean turns each one
 * into an ItemBean row of type 1 with the amount in price. Most fields have only getters here.
 */
package com.sankuai.erp.dualscreen.entity;

import java.util.List;

/**
 * 订单信息：门店、菜品、优惠与底部应收
 */
public class OrderVO {
    private ShopVO shopVO;
    private List<ItemBean> items;
    private List<BenefitInfoItemVO> benefits;
    private BottomBean bottom;
    private int posVersionCode;

    public ShopVO getShopVO() {
        return shopVO;
    }

    public void setShopVO(ShopVO shopVO) {
        this.shopVO = shopVO;
    }

    public List<ItemBean> getItems() {
        return items;
    }

    public List<BenefitInfoItemVO> getBenefits() {
        return benefits;
    }

    public BottomBean getBottom() {
        return bottom;
    }

    public int getPosVersionCode() {
        return posVersionCode;
    }

    @Override
    public String toString() {
        // Logs only the item count rather than the items, and leaves benefits out.
        return "OrderVO{shopVO=" + shopVO + ", items=" + (items == null ? 0 : items.size()) + ", bottom=" + bottom + "}";
    }

    /**
     * 菜品行；type 为 1 时是优惠行
     */
    public static class ItemBean {
        /**
         * Public, unlike the other fields; convertToItemBean sets it to 1.
         */
        public int type;
        private String name;
        private String count;
        private String price;
        private List<Integer> icons;

        public String getName() {
            return name;
        }

        public String getCount() {
            return count;
        }

        public String getPrice() {
            return price;
        }

        public List<Integer> getIcons() {
            return icons;
        }
    }

    /**
     * 优惠信息：名称与优惠金额
     */
    public static class BenefitInfoItemVO {
        private String name;
        private String value;

        /**
         * Each call builds a new ItemBean, and its count and icons are left null.
         */
        public ItemBean convertToItemBean() {
            ItemBean item = new ItemBean();
            item.type = 1;
            item.name = name;
            item.price = value;
            return item;
        }
    }

    /**
     * 底部汇总，centerText 为应收金额
     */
    public static class BottomBean {
        private String centerText;

        public String getCenterText() {
            return centerText;
        }

        @Override
        public String toString() {
            return "BottomBean{centerText=" + centerText + "}";
        }
    }

    /**
     * 支付二维码地址
     */
    public static class CodeUrlVO {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
