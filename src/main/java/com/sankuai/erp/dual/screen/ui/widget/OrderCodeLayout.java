/*
 * Fills a list container, inflated into this layout, with one BenefitItemView per benefit entry of
 * an order, replacing any rows from an earlier bind.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dualscreen.entity.OrderVO;

import java.util.List;

/**
 * 订单优惠信息列表布局
 *
 */

public class OrderCodeLayout extends LinearLayout {
    private Context mContext;

    private LinearLayout itemsContainer;

    public OrderCodeLayout(Context context) {
        this(context, null);
    }

    public OrderCodeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderCodeLayout(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        init(context);
    }

    void init(Context context) {
        mContext = context;
        // Inflating with this as parent attaches the layout's views as children, so findViewById
        // below can find the container.
        LayoutInflater.from(mContext).inflate(R.layout.layout_code, this);
        itemsContainer = findViewById(R.id.ll_list);
    }

    /**
     * Old rows are removed first so repeated binds do not stack. A null benefit list hides the
     * container; an empty list leaves it visible but empty; null entries are skipped. The order
     * itself is dereferenced without a null check.
     */
    public void bindOrder(OrderVO order) {
        itemsContainer.removeAllViews();
        List<OrderVO.BenefitInfoItemVO> benefits = order.getBenefits();
        if (benefits != null) {
            itemsContainer.setVisibility(View.VISIBLE);
            int count = benefits.size();
            for (int i = 0; i < count; i++) {
                OrderVO.BenefitInfoItemVO winfo = benefits.get(i);
                if (winfo != null) {
                    final OrderVO.ItemBean item = winfo.convertToItemBean();
                    BenefitItemView view = new BenefitItemView(mContext);
                    view.bind(item);
                    itemsContainer.addView(view);
                }
            }
        } else {
            itemsContainer.setVisibility(View.GONE);
        }
    }
}
