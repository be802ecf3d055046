/*
 * Hosts the customer-facing secondary screen as a horizontal row of at most two shown panes, built
 * from an order view, two banner views and a VIP/QR panel. Public show and update calls push data
 * into those children and then turn into ScreenAction events. dispatchEvent asks
 * ScreenStateMachine for the next ScreenState from currentMode, and only a changed state triggers
 * applyMode. applyMode rebuilds the row with the order view at index 0 and one banner or the VIP
 * panel after it. Child sizes are fixed once at construction, from a configured size or from the
 * second display's real metrics.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sankuai.erp.dual.screen.ui.ScreenAction;
import com.sankuai.erp.dual.screen.ui.ScreenState;
import com.sankuai.erp.dual.screen.ui.ScreenStateMachine;
import com.sankuai.erp.dual.screen.ui.SecondaryScreenView;
import com.sankuai.erp.dual.screen.ui.util.DisplayMetricsUtils;
import com.sankuai.erp.dual.screen.ui.util.ScreenUtils;
import com.sankuai.erp.dualscreen.entity.OrderVO;
import com.sankuai.erp.dualscreen.entity.SecondaryScreenVO;
import com.sankuai.erp.dualscreen.entity.VipVO;
import com.sankuai.erp.platform.util.CollectionUtils;
import com.sankuai.erp.platform.component.logging.Logger;

/**
 * 副屏视图，该视图为副屏的容器。
 * 提供显示订单，会员，轮播，二维码的功能，
 * 根据副屏控制器（状态机）给出的状态显示相应的布局。
 */
public class SecondaryScreenLayout extends LinearLayout
        implements SecondaryScreenView {

    /**
     * 订单信息容器
     */
    private OrderView orderView;
    /**
     * 订单容器内的banner
     */
    private BannerView rightBannerView;
    /**
     * 闲时大图banner
     */
    private BannerView leftBannerView;
    /**
     * vip容器图
     */
    private VipQrPanel vipView;
    /**
     * 内容容器
     */
    private LinearLayout contentContainer;
    /**
     * 占比
     */
    private float layoutRatio = 0.39F;

    /**
     * Starts as LOOP, which matches the constructor's layout (left banner only, not playing);
     * because setType ignores unchanged states, any event whose next state is still LOOP
     * rearranges nothing.
     */
    private ScreenState currentMode = ScreenState.LOOP;


    public SecondaryScreenLayout(Context context) {
        this(context, null);
    }

    public SecondaryScreenLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecondaryScreenLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Called before initViews, so whatever DisplayMetricsUtils adapts is already in place when
        // the child views are built.
        DisplayMetricsUtils.adaptToWidth(context, 1366.0F);
        initViews(context);
    }

    @Override
    public View showLoop() {
        // Delegates to showOrderPanelNow, which only starts the order view playing and dispatches
        // no event, so the screen state does not change here.
        return showOrderPanelNow();
    }

    @Override
    public View showHome() {
        // Delegates to showLoopPanelNow, which dispatches SHOW_LOOP and lets the state machine
        // pick the layout.
        return showLoopPanelNow();
    }

    @Override
    public View showOrder(OrderVO vo) {
        return showOrderInfo(vo);
    }

    @Override
    public View showOrderWithVip(OrderVO vo, VipVO vip) {
        return showOrderAndVip(vo, vip);
    }


    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        // The container is this layout itself; applyMode and the attach helpers rearrange its
        // direct children, and setType applies a mode only once this is set.
        contentContainer = this;
        orderView = new OrderView(context);
        leftBannerView = new BannerView(context);
        rightBannerView = new BannerView(context);
        vipView = new VipQrPanel(context);
        // Fixed ids let attachFirstView detect an already attached view through findViewById;
        // rightBannerView gets no id.
        orderView.setId(4096);
        leftBannerView.setId(4097);
        vipView.setId(4098);


        Pair<Integer, Integer> configuredSize = ScreenUtils.getConfiguredSize(context);
        // A configured size is used only when both dimensions are given; -1 in either one falls
        // back to the second display's real size.
        if (configuredSize != null && configuredSize.first != -1 && configuredSize.second != -1) {
            setCustomDisplayView(configuredSize.first, configuredSize.second);
        } else {
            setNormalDisplayView(context);
        }
    }

    private void setNormalDisplayView(Context context) {
        int realWidth;
        int realHeight;

        Display display = ScreenUtils.getSecondDisplay(context);
        // With no second display, no layout params are set and nothing is attached, so the row
        // stays empty until a mode change attaches views.
        if (display != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            // The larger side always becomes the width, so a portrait display is laid out as
            // landscape; for example, 768x1366 metrics give realWidth 1366 and realHeight 768.
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                //竖屏
                realWidth = displayMetrics.heightPixels;
                realHeight = displayMetrics.widthPixels;
            } else {
                //横屏
                realWidth = displayMetrics.widthPixels;
                realHeight = displayMetrics.heightPixels;
            }
            // Splits the width between the wide pane (1 - layoutRatio) and the narrow order pane
            // (layoutRatio); for 1366 px that is round(833.26)=833 and round(532.74)=533, while
            // the left banner alone takes the full width.
            int lp1Width = Math.round(realWidth * (1 - layoutRatio));
            int lp2Width = Math.round(realWidth * layoutRatio);
            LayoutParams lp0 = new LayoutParams(realWidth, realHeight);
            LayoutParams lp1 = new LayoutParams(lp1Width, realHeight);
            LayoutParams lp2 = new LayoutParams(lp2Width, realHeight);
            LayoutParams lp3 = new LayoutParams(lp1Width, realHeight); //等同于lp1

            orderView.setLayoutParams(lp2);
            leftBannerView.setLayoutParams(lp0);
            rightBannerView.setLayoutParams(lp1);
            // CENTER_CROP fills the full-width idle banner; CENTER_INSIDE keeps the whole image
            // visible in the narrower banner beside the order.
            leftBannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            rightBannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            vipView.setLayoutParams(lp3);

            // The row is still empty, so attachSecondView appends and the left banner becomes the
            // only child, at index 0, with playback stopped.
            showLeftBanner().setBannersPlaying(false);
        }
    }

    /**
     * Same sizing as setNormalDisplayView, but uses the caller's dimensions as given, with no
     * portrait-to-landscape swap.
     */
    private void setCustomDisplayView(int realWidth, int realHeight) {
        int lp1Width = Math.round(realWidth * (1 - layoutRatio));
        int lp2Width = Math.round(realWidth * layoutRatio);
        LayoutParams lp0 = new LayoutParams(realWidth, realHeight);
        LayoutParams lp1 = new LayoutParams(lp1Width, realHeight);
        LayoutParams lp2 = new LayoutParams(lp2Width, realHeight);
        LayoutParams lp3 = new LayoutParams(lp1Width, realHeight); //等同于lp1

        orderView.setLayoutParams(lp2);
        leftBannerView.setLayoutParams(lp0);
        rightBannerView.setLayoutParams(lp1);
        leftBannerView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rightBannerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        vipView.setLayoutParams(lp3);

        showLeftBanner().setBannersPlaying(false);
    }

    /**
     * 切换显示模式
     */
    private void applyMode() {
        // 特定设备上不切换布局
        if (!ScreenUtils.isAlpsS21Device()) {
            // Each order state sets the banners' panel mode first, then puts the order view first
            // and the right banner or VIP panel second; only ORDER_LOOP starts banner playback,
            // LOOP stops it, and the other states leave it as it was.
            switch (currentMode) {
                case ORDER_LOOP:
                    leftBannerView.showOrderPanel();
                    rightBannerView.showOrderPanel();
                    showOrderView().showRightBanner().setBannersPlaying(true);
                    break;
                case ORDER_QR:
                    leftBannerView.showOrderPanel();
                    rightBannerView.showOrderPanel();
                    showOrderView().showVipView();
                    vipView.showQrPanel();
                    break;
                case ORDER_VIP:
                    leftBannerView.showOrderPanel();
                    rightBannerView.showOrderPanel();
                    showOrderView().showVipView();
                    vipView.showVipPanel();
                    break;
                case LOOP:
                    leftBannerView.showLoopPanel();
                    rightBannerView.showLoopPanel();
                    // hideFirstChild acts only when two children exist, so the order view stays
                    // attached but GONE while the left banner fills the row.
                    hideFirstChild().showLeftBanner().setBannersPlaying(false);
                    break;
                case ORDER_QR_VIP:
                    leftBannerView.showOrderPanel();
                    // Unlike the other order states, the right banner is switched to its loop
                    // panel here.
                    rightBannerView.showLoopPanel();
                    showOrderView().showVipView();
                    vipView.showQrVipPanel();
                default:
                    break;
            }
        }
    }

    public View getView() {
        return this;
    }

    /**
     * 展示订单信息
     *
     * @param vo order vo
     */
    public SecondaryScreenLayout showOrderInfo(OrderVO vo) {
        // A null vo still reaches the order view and still dispatches SHOW_ORDER, but the banners
        // keep their previous shop info.
        if (orderView != null) {
            orderView.showOrder(vo);
            if (vo != null) {
                leftBannerView.updateShopVO(vo.getShopVO());
                rightBannerView.updateShopVO(vo.getShopVO());
            }
        }
        dispatchEvent(ScreenAction.SHOW_ORDER);
        return this;
    }

    public SecondaryScreenLayout showOrderAndVip(OrderVO vo, VipVO vip) {
        if (orderView != null) {
            orderView.showOrder(vo);
            // The VIP data is set before SHOW_VIP is dispatched, so the panel is already filled if
            // applyMode attaches it.
            vipView.setVipInfo(vip);
        }
        dispatchEvent(ScreenAction.SHOW_VIP);
        return this;
    }

    public SecondaryScreenLayout showOrderPanelNow() {
        if (orderView != null) {
            // Dispatches no event, so the state and the child arrangement stay as they are.
            orderView.setPlaying(true);
        }
        return this;
    }

    public SecondaryScreenLayout showLoopPanelNow() {
        dispatchEvent(ScreenAction.SHOW_LOOP);
        return this;
    }

    @Override
    public View showVip(VipVO vip) {
        // Unlike showOrderAndVip, this dispatches no SHOW_VIP; the VIP data is only staged and the
        // current layout is kept.
        showOrderPanelNow();
        if (vipView != null) {
            vipView.setVipInfo(vip);
        }
        return this;
    }

    /**
     * 设置数据源配置
     *
     * @param vo SecondaryScreenVO model
     */
    @Override
    public void setSecondaryScreenVO(SecondaryScreenVO vo) {
        // A null vo is ignored and earlier shop info stays; both banners receive the same banner
        // list.
        if (vo != null) {
            if (leftBannerView != null) {
                leftBannerView.setShopVO(vo.getShopVO());
                leftBannerView.setLoopADs(vo.getBanners());
            }
            if (rightBannerView != null) {
                rightBannerView.setShopVO(vo.getShopVO());
                rightBannerView.setLoopADs(vo.getBanners());
            }
            if (vipView != null) {
                vipView.setShopInfo(vo.getShopVO());
            }
        }
    }

    @Override
    public void updateOrder(OrderVO vo) {
        // A null order, or one whose item list CollectionUtils reports as empty, leaves the
        // displayed order untouched.
        if (vo != null && !CollectionUtils.isEmpty(vo.getItems())) {
            if (orderView != null) {
                orderView.updateOrder(vo.getItems(), vo.getPosVersionCode());
            }
        }
    }

    @Override
    public void updatePointAndCoupons(String point, String coupon) {
        if (vipView != null) {
            vipView.updatePointAndCoupons(point, coupon);
        }

    }

    @Override
    public void showCodeUrl(OrderVO.CodeUrlVO codeUrlVO) {
        // A null URL clears the QR image before HIDE_QR, so a stale code is not left behind when
        // the panel is shown again.
        if (codeUrlVO == null) {
            vipView.setQrCode(null);
            dispatchEvent(ScreenAction.HIDE_QR);
        } else {
            vipView.setQrCode(codeUrlVO.getUrl());
            dispatchEvent(ScreenAction.SHOW_QR);
        }
    }

    @Override
    public void setCodeShowStatus(boolean isShow) {
        // Only hiding is acted on; showing the code is driven by showCodeUrl.
        if (!isShow) {
            dispatchEvent(ScreenAction.HIDE_QR);
        }
    }

    private void dispatchEvent(ScreenAction event) {
        // The transition is computed from the current mode, so the same event can lead to
        // different states; the trace logs old state, event and new state.
        ScreenState mode = ScreenStateMachine.nextState(currentMode, event);
        Logger.trace("SecondaryScreenLayout", currentMode + "-->" + event + "-->" + mode + ",," + this);
        setType(mode);
    }

    private void setType(ScreenState type) {
        // An unchanged state skips applyMode, so repeated events do not rebuild the children.
        if (currentMode != type) {
            currentMode = type;
            if (contentContainer != null) {
                applyMode();
            }
        }
    }

    private SecondaryScreenLayout showOrderView() {
        attachFirstView(orderView);
        return this;
    }


    private SecondaryScreenLayout showRightBanner() {
        attachSecondView(rightBannerView);
        return this;
    }

    private SecondaryScreenLayout showLeftBanner() {
        attachSecondView(leftBannerView);
        return this;
    }

    private SecondaryScreenLayout showVipView() {
        attachSecondView(vipView);
        return this;
    }


    private SecondaryScreenLayout hideFirstChild() {
        // With a single child, that child is the full-width pane itself, so it is left visible.
        if (contentContainer.getChildCount() > 1) {
            contentContainer.getChildAt(0).setVisibility(GONE);
        }
        return this;
    }

    private SecondaryScreenLayout setBannersPlaying(boolean isPlaying) {
        leftBannerView.setPlaying(isPlaying);
        rightBannerView.setPlaying(isPlaying);
        return this;
    }


    /**
     * 将view显示为第一子控件
     *
     * @param view ui element
     */
    private void attachFirstView(View view) {
        // Needed because hideFirstChild may have left this view attached but GONE.
        view.setVisibility(View.VISIBLE);
        View firstChild = contentContainer.getChildAt(0);
        // Looked up before any removal, so a non-null result means the view is already in the row;
        // if it was at index 1, removing index 0 moves it to the front.
        View existView = contentContainer.findViewById(view.getId());
        if (view != firstChild) {
            if (firstChild != null) {
                contentContainer.removeViewAt(0);
            }
            if (existView == null) {
                contentContainer.addView(view, 0);
            } else if (contentContainer.getChildAt(0) != view) {
                // The view is attached deeper than index 1, so the row is cleared and the view
                // alone is put first.
                contentContainer.removeAllViews();
                contentContainer.addView(view, 0);
            }
        }
    }

    /**
     * 将view添加为容器第二个子元素 parent
     *
     * @param view child view
     */
    private void attachSecondView(View view) {
        view.setVisibility(View.VISIBLE);
        View secondChild = contentContainer.getChildAt(1);
        if (view != secondChild) {
            if (secondChild != null) {
                int childCount = contentContainer.getChildCount();
                if (childCount > 1) {
                    // Removes from the end down to index 1, so earlier indices stay valid and the
                    // first child is kept.
                    for (int i = childCount - 1; i > 0; i--) {
                        contentContainer.removeViewAt(i);
                    }
                }
            }
            // On an empty container this append lands at index 0, making the view the first child.
            contentContainer.addView(view);
        }
    }

}
