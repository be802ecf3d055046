/*
 * One benefit row, filled from an ItemBean whose name and price carry the benefit's name and
 * amount, as BenefitInfoItemVO.convertToItemBean sets them.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dualscreen.entity.OrderVO;

/**
 * 优惠行：名称与优惠金额
 */
public class BenefitItemView extends LinearLayout {
    private TextView nameView;
    private TextView valueView;

    public BenefitItemView(Context context) {
        super(context);
        // The params set here make the row as wide as its parent and as tall as its content.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.layout_benefit_item, this);
        nameView = findViewById(R.id.benefit_name);
        valueView = findViewById(R.id.benefit_value);
    }

    public void bind(OrderVO.ItemBean item) {
        nameView.setText(item.getName());
        // For benefit rows the price field holds the benefit amount.
        valueView.setText(item.getPrice());
    }
}
