/*
 * Vertical block of member fields (grade, name, masked phone, points, stored balance, coupon
 * count) inflated from layout_vip_info. setVipInfo fills all six from a VipVO, and
 * updatePointAndCoupons later refreshes only points and coupons.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dual.screen.ui.util.StringUtils;
import com.sankuai.erp.dualscreen.entity.VipVO;

/**
 * Description : 基础会员信息追加视图
 * <br/>
 */
public class VipInfosLayout extends LinearLayout {
    private TextView balanceView;
    private TextView gradeView;
    private TextView nameView;
    private TextView couponsView;
    private TextView scoreView;
    private TextView phoneView;

    public VipInfosLayout(Context context) {
        this(context, null);
    }

    public VipInfosLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VipInfosLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_vip_info, this);
        setOrientation(VERTICAL);
        gradeView = findViewById(R.id.ds_tv_vip_grade);
        nameView = findViewById(R.id.ds_tv_vip_name);
        phoneView = findViewById(R.id.ds_tv_vip_phone);
        scoreView = findViewById(R.id.ds_tv_vip_score);
        balanceView = findViewById(R.id.ds_tv_vip_balance);
        couponsView = findViewById(R.id.ds_tv_vip_coupons);

    }

    public void setVipInfo(VipVO vip) {
        // A null vip leaves every field showing its previous text.
        if (vip != null) {
            gradeView.setText(vip.getLevelDesc());
            nameView.setText(vip.getName());
            phoneView.setText(maskPhone(vip.getPhone()));

            // 积分
            scoreView.setText(StringUtils.defaultIfEmpty(vip.getPoint(), "0"));
            // 余额（储值）
            String balance = StringUtils.defaultIfEmpty(vip.getStoredValue(), "￥0");
            balanceView.setText(balance);

            // The coupon count gets the 张 suffix, so a missing value shows "0张" and "3" shows
            // "3张".
            String coupons = StringUtils.defaultIfEmpty(vip.getCoupons(), "0") + "张";
            couponsView.setText(coupons);
        }
    }

    public void updatePointAndCoupons(String point, String coupon) {
        // Uses the same defaults as setVipInfo, so a partial refresh looks the same as a full
        // fill.
        scoreView.setText(StringUtils.defaultIfEmpty(point, "0"));
        String coupons = StringUtils.defaultIfEmpty(coupon, "0") + "张";
        couponsView.setText(coupons);
    }

    private String maskPhone(String phone) {
        // A null or empty phone becomes "", and numbers shorter than 11 characters are returned
        // unmasked.
        if (TextUtils.isEmpty(phone)) {
            phone = "";
        }else if (phone.length() >= 11) {
            // Each digit with three digits just before it and four just after it becomes '*', so
            // the first three and last four stay visible; "12345678901" becomes "123****8901".
            phone = phone.replaceAll("(?<=\\d{3})\\d(?=\\d{4})", "*");
        }
        return phone;
    }

}
