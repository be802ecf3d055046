/*
 * Side panel with a shop header, member info and a payment QR code container. The three show
 * methods choose whether the info block, the QR container or both are visible. setQrCode either
 * sets new QR content or replaces the code view with an empty one.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dualscreen.entity.ShopVO;
import com.sankuai.erp.dualscreen.entity.VipVO;

/**
 * 会员信息与支付二维码面板
 */
public class VipQrPanel extends LinearLayout {
    private ShopInfoHeader shopHeader;
    private VipInfosLayout vipInfos;
    private FrameLayout qrContainer;
    private QrCodeView qrCodeView;

    public VipQrPanel(Context context) {
        this(context, null);
    }

    public VipQrPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_vip_qr_panel, this);
        shopHeader = findViewById(R.id.vip_shop_header);
        vipInfos = findViewById(R.id.vip_infos);
        qrContainer = findViewById(R.id.vip_qr_container);
        qrCodeView = findViewById(R.id.vip_qr_code);
    }

    public void setVipInfo(VipVO vip) {
        vipInfos.setVipInfo(vip);
    }

    public void setShopInfo(ShopVO shopVO) {
        shopHeader.fillShopInfo(shopVO);
    }

    public void updatePointAndCoupons(String point, String coupon) {
        vipInfos.updatePointAndCoupons(point, coupon);
    }

    /**
     * 空地址清除二维码图片
     */
    public void setQrCode(String url) {
        // A null or empty url swaps in a fresh QrCodeView rather than editing the old one, so no
        // earlier code stays on screen.
        if (TextUtils.isEmpty(url)) {
            qrContainer.removeView(qrCodeView);
            qrCodeView = new QrCodeView(getContext());
            // The new view takes the old id so lookups by vip_qr_code still find it, and the field
            // now points to it for later setQrCode calls.
            qrCodeView.setId(R.id.vip_qr_code);
            qrContainer.addView(qrCodeView);
        } else {
            qrCodeView.setQrContent(url);
        }
    }

    /** 仅二维码 */
    public void showQrPanel() {
        // None of the three show methods change the shop header's visibility.
        vipInfos.setVisibility(GONE);
        qrContainer.setVisibility(VISIBLE);
    }

    /** 仅会员 */
    public void showVipPanel() {
        vipInfos.setVisibility(VISIBLE);
        qrContainer.setVisibility(GONE);
    }

    /** 会员与二维码 */
    public void showQrVipPanel() {
        vipInfos.setVisibility(VISIBLE);
        qrContainer.setVisibility(VISIBLE);
    }
}
