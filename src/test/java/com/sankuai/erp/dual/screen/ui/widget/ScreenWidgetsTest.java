/*
 * Widget-level tests of the order list, the looping banner pager and the flow layout, using fixed
 * 400×200 layouts. The pager tests give LoopViewPager a factory whose pages are tagged with their
 * items. They then click pages by tag and check the item index passed to the listener and the
 * number of dots. The order test checks that repeating the same items keeps the row count, and the
 * flow test checks that clearing the adapter removes every child and requests a new layout.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dualscreen.entity.OrderVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenWidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Measures exactly 400×200 and lays out at the origin, so the views build their children
     * without a real screen.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 200);
    }

    /** Pages built from a list, as the banner builds them; each page is tagged with its item. */
    private LoopViewPager.ViewFactory pages(final List<String> items) {
        // getCount gives the number of items; the pager decides which positions it asks for.
        return new LoopViewPager.ViewFactory() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public View createView(ViewGroup container, int position) {
                View view = new View(app);
                view.setTag(items.get(position));
                return view;
            }
        };
    }

    /**
     * Clicks the first page whose tag equals the item, and does nothing if no page has it.
     */
    private static void clickPage(ViewPager pager, String item) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (item.equals(pager.getChildAt(i).getTag())) {
                pager.getChildAt(i).performClick();
                return;
            }
        }
    }

    @Test
    public void theOrderListKeepsItsRowsWhenTheSameItemsComeAgain() {
        OrderView view = new OrderView(app);
        OrderVO order = new Gson().fromJson("{\"items\":[{\"name\":\"牛肉面\"},{\"name\":\"可乐\"}]}", OrderVO.class);
        view.showOrder(order);
        // updateOrder with the very same items must leave the adapter at two rows rather than
        // adding them again.
        view.updateOrder(order.getItems(), 0);
        assertEquals(2, ((RecyclerView) view.findViewById(R.id.rv_order_items)).getAdapter().getItemCount());
    }

    @Test
    public void loopPagerClicksGiveTheItemIndexAndDotsFollowTheItems() {
        LoopViewPager pager = new LoopViewPager(app);
        final List<Integer> clicks = new ArrayList<>();
        pager.setOnItemClickListener(new LoopViewPager.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                clicks.add(position);
            }
        });
        // The inner ViewPager holds the pages that are created.
        ViewPager inner = (ViewPager) pager.findViewById(R.id.vp_image);
        // The pager makes its pages only once it is on a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(pager);

        // No item: no page is asked for.
        pager.setAdapter(pages(new ArrayList<String>()));
        layOut(pager);
        assertEquals(0, inner.getChildCount());

        // One item: its only page is item 0.
        pager.setAdapter(pages(Arrays.asList("a")));
        layOut(pager);
        // Clicking the single page records item index 0.
        clickPage(inner, "a");

        // Three items: page 0 is the copy of the last item; one dot per item.
        pager.setDotsVisible(true);
        pager.setAdapter(pages(Arrays.asList("a", "b", "c")));
        layOut(pager);
        // Clicking the page tagged "c" records 2, the item index, rather than its page position.
        clickPage(inner, "c");
        // Both clicks were recorded in order: 0 for the single item, then 2 for "c".
        assertEquals(Arrays.asList(0, 2), clicks);
        assertEquals(3, ((ViewGroup) pager.findViewById(R.id.ll_dot)).getChildCount());
    }

    @Test
    public void flowLayoutClearedOfItsAdapterLaysOutAgain() {
        FlowLayout flow = new FlowLayout(app);
        // Two adapter items give two children once the layout has run.
        flow.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_list_item_1, Arrays.asList("满减", "赠菜")));
        layOut(flow);
        assertEquals(2, flow.getChildCount());
        // A null adapter removes every child and asks for a new layout.
        flow.setAdapter(null);
        assertEquals(0, flow.getChildCount());
        assertTrue(flow.isLayoutRequested());
    }
}
