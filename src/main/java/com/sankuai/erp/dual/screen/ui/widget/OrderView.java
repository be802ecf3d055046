/*
 * Order screen made of a shop header, a RecyclerView of order items, a benefits layout and the
 * receivable amount. showOrder fills all four from an OrderVO. updateOrder only swaps the item
 * list, so the header, benefits and receivable keep the values from the last showOrder.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dual.screen.ui.adapter.OrderItemAdapter;
import com.sankuai.erp.dualscreen.entity.OrderVO;

import java.util.List;

/**
 * 订单视图：门店信息、菜品列表、优惠信息与应收金额
 */
public class OrderView extends LinearLayout {
    private ShopInfoHeader shopHeader;
    private RecyclerView itemList;
    private OrderCodeLayout benefitsLayout;
    private TextView receivableView;
    private OrderItemAdapter adapter;

    public OrderView(Context context) {
        this(context, null);
    }

    public OrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_order_view, this);
        shopHeader = findViewById(R.id.order_shop_header);
        itemList = findViewById(R.id.rv_order_items);
        benefitsLayout = findViewById(R.id.order_benefits);
        receivableView = findViewById(R.id.tv_receivable);
        itemList.setLayoutManager(new LinearLayoutManager(context));
        // The adapter starts with no items and is kept for the view's life; later calls only hand
        // it new lists.
        adapter = new OrderItemAdapter(null);
        itemList.setAdapter(adapter);
    }

    public void showOrder(OrderVO vo) {
        // A null order leaves the current display unchanged.
        if (vo == null) {
            return;
        }
        shopHeader.fillShopInfo(vo.getShopVO());
        adapter.setItems(vo.getItems());
        benefitsLayout.bindOrder(vo);
        // Without a bottom summary the receivable text is cleared to an empty string.
        receivableView.setText(vo.getBottom() == null ? "" : vo.getBottom().getCenterText());
    }

    /**
     * 刷新菜品列表
     */
    public void updateOrder(List<OrderVO.ItemBean> items, int posVersionCode) {
        adapter.setItems(items);
    }

    /**
     * 订单面板保持展示时滚动到最新的菜品
     */
    public void setPlaying(boolean playing) {
        // Scrolls to the last item, e.g. position 4 when there are 5 items; playing false or an
        // empty list does nothing.
        if (playing && adapter.getItemCount() > 0) {
            itemList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }
}
