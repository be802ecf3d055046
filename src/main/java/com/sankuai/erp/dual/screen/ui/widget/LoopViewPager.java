/*
 * Shows pages built by a ViewFactory in a ViewPager that wraps around. With n ≥ 2 items the
 * adapter exposes n + 2 pages: page 0 copies the last item and page n + 1 copies the first. When
 * scrolling settles on either copy, the pager jumps without animation to the matching real page. A
 * Handler-posted runnable advances one page per interval while autoPlay is set; dragging clears
 * autoPlay. Dots, one per item, follow the selected page with scale animations. setAdapter builds
 * everything, attach and detach start and stop auto-scroll, and release clears pending callbacks.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.sankuai.erp.dual.screen.ui.R;

/**
 *
 * 支持无限循环的ViewPager
 */
public class LoopViewPager extends FrameLayout {
    private Context mContext;
    private ViewPager viewPager;
    private ViewFactory viewFactory;
    private LinearLayout dotsContainer;

    /**
     * Keyed by dot index. It stops the scale animators from replaying on a dot that is already in
     * the wanted state.
     */
    private SparseBooleanArray dotStates; //true表示该点处于选中(放大)状态
    private Animator dotSelectedAnimator;
    private Animator dotUnselectedAnimator;

    /**
     * A page index of the pager, copies included, not a data index. Both the runnable and
     * onPageSelected update it.
     */
    private int currentPosition;
    private int realCount;          // 原始图片个数(未循环前)

    private Handler mHandler;
    private Runnable autoScrollRunnable;
    private int interval = 3000;
    /**
     * 4500 ms with the default interval; setInterval keeps it at 1.5 times the interval.
     */
    private int resumeDelay = (int) (interval * 1.5); // 暂停自动滚动的时间

    private boolean showDots;
    private boolean autoPlay;
    private int dotWidth = 12;
    private int dotHeight = 12;

    private OnItemClickListener onItemClickListener;

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews runs first because setDotsVisible needs dotsContainer. The Handler binds to the
     * Looper of the thread running this constructor.
     */
    public LoopViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initViews();
        loadDotAnimators();
        initAutoScrollRunnable();
    }

    private void initViews() {
        LayoutInflater.from(mContext).inflate(R.layout.layout_loop_viewpager, this);
        viewPager = findViewById(R.id.vp_image);
        dotsContainer = findViewById(R.id.ll_dot);
        setDotsVisible(false);
    }

    public void setBackgroundBlack() {
        viewPager.setBackgroundColor(Color.BLACK);
    }

    public void setBackgroundTransparent() {
        viewPager.setBackgroundColor(Color.TRANSPARENT);
    }

    private void loadDotAnimators() {
        dotSelectedAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.scale_to_large);
        dotUnselectedAnimator = AnimatorInflater.loadAnimator(mContext, R.animator.scale_to_small);
    }

    private void initAutoScrollRunnable() {
        mHandler = new Handler();
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (autoPlay) {
                    // Example with realCount 3: pages go 1→2→3→4, and from 4 the formula gives (4
                    // % 4) + 1 = 1. Normally page 4, the copy of the first item, is already
                    // swapped to page 1 when scrolling goes idle.
                    currentPosition = (currentPosition % (realCount + 1)) + 1;
                    viewPager.setCurrentItem(currentPosition);
                    mHandler.postDelayed(autoScrollRunnable, interval);
                } else {
                    // While paused, the runnable keeps re-posting itself at resumeDelay instead of
                    // stopping, so auto-scroll continues once a scroll state sets autoPlay again.
                    mHandler.postDelayed(autoScrollRunnable, resumeDelay);
                }
            }
        };
    }

    /**
     * Affects the next post only; a runnable already waiting keeps its old delay. Example: 2000
     * gives a resumeDelay of 3000.
     */
    public LoopViewPager setInterval(int interval) {
        this.interval = interval;
        this.resumeDelay = (int) (this.interval * 1.5);
        return this;
    }

    /**
     * A non-null factory rebuilds the pager and dots and restarts auto-scroll; null is only
     * stored.
     */
    public LoopViewPager setAdapter(ViewFactory viewFactory) {
        this.viewFactory = viewFactory;
        if (this.viewFactory != null) {
            commit();
        }
        return this;
    }

    private void commit() {
        // The count is read once here, so a changed item count needs another setAdapter call.
        this.realCount = viewFactory.getCount();
        setupPager();
        startAutoScroll();
    }

    /**
     * Also decides whether updateDots restyles dots. Turning dots on later changes nothing until
     * the next page selection.
     */
    public LoopViewPager setDotsVisible(boolean visible) {
        this.showDots = visible;
        dotsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The stop before posting keeps only one pending runnable when this runs more than once, for
     * example from setAdapter and onAttachedToWindow. The first advance comes a full interval
     * later.
     */
    private void startAutoScroll() {
        if (realCount < 2) {
            autoPlay = false;
        } else {
            autoPlay = true;
            stopAutoScroll();
            mHandler.postDelayed(autoScrollRunnable, interval);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /*
     * 如果真实的图片个数小于2,那么只显示一张图片,且不循环.
     * 如果真实的图片个数是n(n>1),那么显示n+2张图片，首尾各追加一张图片,想象成一个环
     */
    private void setupPager() {
        viewPager.setAdapter(new LoopPagerAdapter());
        if (realCount < 2) {
            currentPosition = 0;
            viewPager.setCurrentItem(currentPosition);
        } else {
            // Page 1 shows item 0, the first real page.
            currentPosition = 1;
            viewPager.setCurrentItem(currentPosition);
        }
        // A new adapter replaces the listener of the one before.
        viewPager.clearOnPageChangeListeners();
        addPageChangeListener();
        addDots();
    }

    /**
     * One dot per item when the pager loops; dot i belongs to page i + 1.
     */
    private void addDots() {
        dotsContainer.removeAllViews();
        dotStates = new SparseBooleanArray();
        // The loop condition creates no dots for fewer than two items.
        for (int i = 0; realCount > 1 && i < realCount; i++) {
            View dot = new View(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotWidth, dotHeight);
            // Half a dot width on each side puts one dot width between neighbours.
            params.setMargins(dotWidth / 2, 0, dotWidth / 2, dotHeight);
            dot.setBackgroundResource(R.drawable.dot_unselected);
            dotsContainer.addView(dot, params);
        }
        updateDots(currentPosition);
    }

    private class LoopPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // With fewer than two items there is one page per item and no copies. With n items
            // there are n + 2 pages.
            return realCount < 2 ? realCount :realCount + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = null;
            // Example with realCount 3: page 0 shows item 2, page 4 shows item 0, and pages 1 to 3
            // show items 0 to 2. With a single item, page 0 asks for item realCount - 1 = 0.
            if (position == 0) {
                itemView = viewFactory.createView(container, realCount - 1);
            } else if (position == realCount + 1 ) {
                itemView = viewFactory.createView(container, 0);
            } else {
                itemView = viewFactory.createView(container, position - 1);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // The data index of the page, copies included: with realCount 3, pages 0
                        // to 4 give 2, 0, 1, 2, 0; a single item is page 0.
                        onItemClickListener.onItemClick(v, realCount < 2 ? 0 : (position + realCount - 1) % realCount);
                    }
                }
            });
            // The view is added to the container here, so the factory must return a view without a
            // parent, and a new one per call: the same item is requested for both a real page and
            // its copy.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * 监听页面切换,更新指示点并处理首尾页的跳转
     */
    private void addPageChangeListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // updateDots also stores the page in currentPosition, so auto-scroll continues
                // from a page the user swiped to.
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                onPageScrollState(state);
            }
        });
    }

    /**
     * Dot i lights up for page i + 1. On the copy pages 0 and n + 1 no dot matches, so none is
     * highlighted until the jump to the real page.
     */
    private void updateDots(int position) {
        currentPosition = position;
        if (showDots) {
            for (int i = 0; i < dotsContainer.getChildCount(); i++) {
                if (i == position - 1) {
                    dotsContainer.getChildAt(i).setBackgroundResource(R.drawable.dot_selected);
                    if (!dotStates.get(i)) {
                        dotSelectedAnimator.setTarget(dotsContainer.getChildAt(i));
                        dotSelectedAnimator.start();
                        dotStates.put(i, true);
                    }
                } else {
                    dotsContainer.getChildAt(i).setBackgroundResource(R.drawable.dot_unselected);
                    if (dotStates.get(i)) {
                        dotUnselectedAnimator.setTarget(dotsContainer.getChildAt(i));
                        dotUnselectedAnimator.start();
                        dotStates.put(i, false);
                    }
                }
            }
        }
    }

    private void onPageScrollState(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                // The jump uses smoothScroll false, so swapping the copy for the real page shows
                // no motion. It triggers onPageSelected, which updates the dots and
                // currentPosition.
                if (viewPager.getCurrentItem() == 0) { // 手动定位到第一个位置
                    viewPager.setCurrentItem(realCount, false);
                } else if (viewPager.getCurrentItem() == realCount + 1) { //手动定位到最后一个位置
                    viewPager.setCurrentItem(1, false);
                }
                autoPlay = true;
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                // A drag pauses auto-advance; the runnable keeps polling at resumeDelay until idle
                // or settling sets autoPlay again.
                autoPlay = false;
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                autoPlay = true;
                break;
            default:
                break;
        }
    }

    //region 自动启停机制
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the runnable after the view returns to a window; it is stopped when the view is
        // detached.
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    private void stopAutoScroll() {
        mHandler.removeCallbacks(autoScrollRunnable);
    }
    //endregion

    public void release() {
        // Passing null removes every pending callback and message on this handler, not only
        // autoScrollRunnable.
        mHandler.removeCallbacksAndMessages(null);
        mContext = null;
    }

    /**
     * getCount is read once per setAdapter. createView receives a data index from 0 to getCount()
     * - 1.
     */
    public interface ViewFactory {
        int getCount();

        View createView(ViewGroup container, int position);
    }

    /**
     * position is the data index, never a page index that includes copies.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

}
