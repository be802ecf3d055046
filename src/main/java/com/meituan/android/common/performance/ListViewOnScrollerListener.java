/*
 * Pauses the shared ScrollTracker while an AbsListView is being dragged or flung and resumes it
 * when the list settles. It can attach itself to a list by reflection, and only does so when that
 * list has no scroll listener yet.
 */
package com.meituan.android.common.performance;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.meituan.android.common.performance.fps.ScrollTracker;

import java.lang.reflect.Field;

public class ListViewOnScrollerListener implements OnScrollListener {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scroll and fling both pause, idle resumes, and any other state value is ignored.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                ScrollTracker.getInstance().resume();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case OnScrollListener.SCROLL_STATE_FLING:
                ScrollTracker.getInstance().pause();
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Reads AbsListView's private listener field by reflection. A non-AbsListView argument, or any
     * reflection or access failure caught below, leaves the list untouched.
     */
    public void setOnScrollerListener(Object rcv) {
        if (rcv instanceof AbsListView) {
            try {
                Class cls = Class.forName("android.widget.AbsListView");
                Field field = cls.getDeclaredField("mOnScrollListener");
                field.setAccessible(true);
                Object o = field.get(rcv);
                // only attach when no listener has been set yet
                if (o == null)
                    ((AbsListView) rcv).setOnScrollListener(this);
            } catch (Throwable t) {
                ;
            }
        }
    }

}
