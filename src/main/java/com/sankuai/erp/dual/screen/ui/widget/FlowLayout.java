/*
 * Arranges children left to right and wraps to a new row when the next child's measured width
 * would run past the content width. Rows are built and children are positioned inside onMeasure,
 * and the measured height is the sum of the row heights plus padding. Children can come from a
 * BaseAdapter. On each data change, the registered observer hands the views in existing rows to an
 * optional RecycleBin, removes all children, builds new ones from the adapter, and requests
 * layout. The bin gives pooled views back to the adapter as convertView.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 流式布局
 * (水平尺寸由父容器决定,垂直尺寸由子View决定)
 *
 */
public class FlowLayout extends FrameLayout {

    private int lastWidth;              // 上回合布局的水平宽度
    private int measuredHeight;         // 上回合布局的垂直高度
    private int horizontalSpacing = 10; // 水平
    private int verticalSpacing = 10;   // 垂直

    /**
     * Rebuilt from scratch on every measure pass; each Row only records which children share a
     * line and where that line starts.
     */
    private List<Row> rows = new ArrayList<Row>(5);
    private boolean dataChanged = false;
    private BaseAdapter adapter = null;
    private AdapterDataObserver observer = new AdapterDataObserver();

    private RecycleBin recycleBin = null;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        if (width != lastWidth) {
        }
        lastWidth = width;
        dataChanged = false;

        // Force the width to exactly the given size
        widthMeasureSpec = MeasureSpec.EXACTLY | width;

        // Measure child self
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        rows.clear();
        int childCount = getChildCount();
        // Used as the left edge of every row, so each row starts at the left padding.
        int right = getPaddingLeft();
        int bottom = getPaddingTop();
        int contentWidth = width - getPaddingLeft() - getPaddingRight();

        // Expand the layout to include the padding and use this value to set the dimensions.
        int height = getPaddingTop() + getPaddingBottom();

        Row currentRow = null;

        // With no children no row is created, and the measured height is just the vertical
        // padding.
        if (childCount > 0) {
            currentRow = new Row();
            currentRow.left = right;
            currentRow.top = bottom;

            rows.add(currentRow);
        }

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // If it cannot fit on row, start a new row below the current one
            if (currentRow != null && !currentRow.tryAddView(contentWidth, child)) {
                Row newRow = new Row();
                newRow.left = right;
                // getBottom already includes verticalSpacing, so rows sit one spacing apart.
                newRow.top = currentRow.getBottom();
                rows.add(newRow);
                newRow.tryAddView(contentWidth, child);
                currentRow = newRow;
            }
        }

        // Each row adds its tallest child plus verticalSpacing, the last row included. Example:
        // two rows of heights 30 and 20 with padding 0 give 30+10+20+10 = 60.
        for (Row row : rows) {
            height += row.getTotalHeight();
            row.layoutViews(); // move views to proper location(left and top)
        }

        setMeasuredDimension(width, height);
        measuredHeight = height;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are already positioned in onMeasure
    }

    /**
     * Does not remove existing children, so callers clear them first, as the observer does. Each
     * position receives a pooled view as convertView, or null when there is no bin or the bin is
     * empty.
     */
    public void addAdapterViews() {
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                View view = adapter.getView(i, recycleBin == null ? null : recycleBin.obtain(), this);
                addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Passing the same adapter again does nothing. For a new adapter, notifyDataSetChanged fires
     * this layout's observer at once, which builds the child views. A null adapter clears all rows
     * and children.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != adapter) {
            if (this.adapter != null) {
                this.adapter.unregisterDataSetObserver(observer);
            }
            this.adapter = adapter;
            if (this.adapter != null) {
                this.adapter.registerDataSetObserver(observer);
                adapter.notifyDataSetChanged();
            } else {
                recycleRows();
                requestLayout();
                invalidate();
            }
        }
    }

    /**
     * The bin is read when building views and filled when rows are recycled. Setting it before the
     * adapter lets reuse start with the first rebuild.
     */
    public void setRecyclerViewBin(RecycleBin recycleBin) {
        this.recycleBin = recycleBin;
    }

    /**
     * Only views already placed in rows by a measure pass are offered to the bin.
     * removeAllViewsInLayout does not request layout itself, so callers request it afterwards.
     */
    private void recycleRows() {
        for (Row row : rows) {
            row.recycleViews();
        }
        rows.clear();
        removeAllViewsInLayout();//必须移除所有View
    }

    private class AdapterDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            // Reset to false at the next onMeasure.
            dataChanged = true;
            recycleRows();
            addAdapterViews();
            requestLayout(); // onLayout will be called after onMeasure
        }
    }

    /**
     * A first-in, first-out pool holding at most count views; views recycled while the pool is
     * full are dropped.
     */
    public static class RecycleBin {
        private List<View> scrapViews = new LinkedList<View>();
        private int count = 0;

        public RecycleBin(int scrapViewSum) {
            // Keeps capacity at least 1: a requested size of 0 or less becomes 1.
            count = scrapViewSum < 1 ? 1 : scrapViewSum;
        }

        public View obtain() {
            return !scrapViews.isEmpty() ? scrapViews.remove(0) : null;
        }

        public void recycle(View convertView) {
            if (scrapViews.size() < count) {
                scrapViews.add(convertView);
            }
        }
    }

    private class Row {
        public int left;
        public int top;
        /**
         * Grows by each view's width plus horizontalSpacing, so it includes a trailing spacing
         * after the last view.
         */
        public int width;   //已使用的宽度
        public int height;

        public List<View> views = new ArrayList<View>(5);

        public void recycleViews() {
            Iterator<View> iterator = views.iterator();
            while (iterator.hasNext()) {
                View view = iterator.next();
                if (recycleBin != null) {
                    recycleBin.recycle(view);
                }
                iterator.remove();
            }
        }

        /**
         * Places views side by side at the row's top at their measured sizes, so shorter views are
         * top-aligned rather than centered within the row height.
         */
        public void layoutViews() {
            int x = left;
            int y = top;

            for (View view : views) {
                view.layout(x,
                        y,
                        x + view.getMeasuredWidth(),
                        y + view.getMeasuredHeight());
                x = x + view.getMeasuredWidth() + horizontalSpacing;
            }
        }

        /**
         * Example with maxWidth 100 and spacing 10: widths 40 then 40 fit (0+40, then 50+40=90),
         * leaving width at 100; a third view of 30 gives 130 > 100 and is refused.
         */
        public boolean tryAddView(int maxWidth, View view) {
            if ((width + view.getMeasuredWidth()) > maxWidth && !views.isEmpty()) {
                return false;
            }
            views.add(view);
            width += view.getMeasuredWidth() + horizontalSpacing;
            if (height < view.getMeasuredHeight()) {
                height = view.getMeasuredHeight();
            }

            return true;
        }

        public int getBottom() {
            return top + height + verticalSpacing;
        }

        public int getTotalHeight() {
            return height + verticalSpacing;
        }
    }
}
