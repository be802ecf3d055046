/*
 * Feeds a RecyclerView with order item rows, choosing each row's view from the item's type field:
 * type 1 gets a BenefitItemView and any other type gets an OrderItemView. onCreateViewHolder
 * builds the holder for that type, onBindViewHolder hands the item at the position to the holder's
 * view, and setItems swaps the list and redraws every row.
 */
package com.sankuai.erp.dual.screen.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sankuai.erp.dual.screen.ui.widget.BenefitItemView;
import com.sankuai.erp.dual.screen.ui.widget.OrderItemView;
import com.sankuai.erp.platform.util.CollectionUtils;
import com.sankuai.erp.dualscreen.entity.OrderVO;

import java.util.Collections;
import java.util.List;

public class OrderItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Never null: the constructor and setItems replace a null list with an empty one, and any
     * other list is stored as given.
     */
    private List<OrderVO.ItemBean> items;

    public OrderItemAdapter(List<OrderVO.ItemBean> items) {
        if (items == null) {
            this.items = Collections.emptyList();
        } else {
            this.items = items;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the item. The 0 fallback only applies if RecyclerView asks
        // while the list is empty.
        return CollectionUtils.isEmpty(items) ? 0 : items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Only the value 1 selects the benefit layout. 0, 2 or any other value falls through to
        // the plain item view.
        return viewType == 1 ?
                new BenefitHolder(new BenefitItemView(context)) :
                new ItemHolder(new OrderItemView(context));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class, not the view type, picks the binding, so it always matches the view
        // that onCreateViewHolder built.
        if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).itemWidget.bind(items.get(position));
        } else if (holder instanceof BenefitHolder) {
            ((BenefitHolder) holder).benefitView.bind(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return CollectionUtils.isEmpty(items) ? 0 : items.size();
    }

    public void setItems(List<OrderVO.ItemBean> items) {
        // Both branches call notifyDataSetChanged, so every row is rebound and no per-item change
        // events are sent.
        if (CollectionUtils.isEmpty(items)) {
            this.items = Collections.emptyList();
            notifyDataSetChanged();
        } else {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    private static final class ItemHolder extends RecyclerView.ViewHolder {
        OrderItemView itemWidget;
        ItemHolder(View itemView) {
            super(itemView);
            // This cast holds because onCreateViewHolder only ever passes an OrderItemView to this
            // holder.
            this.itemWidget = (OrderItemView) itemView;
        }
    }

    private static final class BenefitHolder extends RecyclerView.ViewHolder {
        BenefitItemView benefitView;
        BenefitHolder(View itemView) {
            super(itemView);
            this.benefitView = (BenefitItemView) itemView;
        }
    }
}
