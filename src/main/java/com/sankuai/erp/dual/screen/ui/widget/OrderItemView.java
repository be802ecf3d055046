/*
 * One dish row. bind copies the name, count and price text and rebuilds the icon strip from the
 * item's icon ids through DishIconMapper. A row can be bound again to another item, because the
 * icons are cleared before new ones are added.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dual.screen.ui.util.DishIconMapper;
import com.sankuai.erp.dualscreen.entity.OrderVO;

import java.util.List;

/**
 * 菜品行：名称、标识、数量与价格
 */
public class OrderItemView extends LinearLayout {
    private TextView nameView;
    private LinearLayout iconsView;
    private TextView countView;
    private TextView priceView;

    public OrderItemView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(context).inflate(R.layout.layout_order_item, this);
        nameView = findViewById(R.id.item_name);
        iconsView = findViewById(R.id.item_icons);
        countView = findViewById(R.id.item_count);
        priceView = findViewById(R.id.item_price);
    }

    public void bind(OrderVO.ItemBean item) {
        nameView.setText(item.getName());
        countView.setText(item.getCount());
        priceView.setText(item.getPrice());
        // Clearing first keeps icons from an earlier bind from piling up when the row is reused.
        iconsView.removeAllViews();
        List<Integer> icons = DishIconMapper.mapIconResources(item.getIcons());
        // A null mapping leaves the icon strip empty.
        if (icons != null) {
            for (Integer icon : icons) {
                ImageView iconView = new ImageView(getContext());
                iconView.setImageResource(icon);
                iconsView.addView(iconView);
            }
        }
    }
}
