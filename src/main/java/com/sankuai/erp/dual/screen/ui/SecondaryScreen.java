/*
 * Android Presentation that shows the order, member, QR and carousel views on a secondary display
 * through a SecondaryScreenView loaded in onCreate. The show methods call ensureShowing first,
 * which checks the display and the overlay permission and calls show() when needed, so they can
 * bring the screen up. The update and code methods act only on a layout that already exists.
 * Resources are swapped for DisplayResources so sizes follow the target display, and the window
 * type is chosen by SDK level before the layout is set.
 */
package com.sankuai.erp.dual.screen.ui;

import android.app.Presentation;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.sankuai.erp.dual.screen.ui.util.PresentationUtils;
import com.sankuai.erp.dual.screen.ui.widget.SecondaryScreenLayout;
import com.sankuai.erp.dualscreen.entity.OrderVO;
import com.sankuai.erp.dualscreen.entity.SecondaryScreenVO;
import com.sankuai.erp.dualscreen.entity.VipVO;
import com.sankuai.erp.platform.component.logging.Logger;

public class SecondaryScreen extends Presentation {
    private static final String TAG = SecondaryScreen.class.getSimpleName();
    private final String backgroundColor = "#FBF7ED";
    /**
     * Null until onCreate runs, which happens on the first show(); the update methods check for
     * null, and ensureShowing answers false while it is null.
     */
    private SecondaryScreenView screenLayout;//继承自View
    private Context mContext;
    private Display display;
    /**
     * Kept so onCreate can pass it to the layout when setSecondaryScreenVO ran before the screen
     * was created.
     */
    private SecondaryScreenVO secondaryScreenVO;
    public SecondaryScreen(Context outerContext, Display display) {
        super(outerContext, display);
        mContext = outerContext;
        this.display = display;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWindowSettings();
        setContentView(R.layout.layout_secondary_screen);
        // The view with id ssl must implement SecondaryScreenView, or this assignment throws
        // ClassCastException.
        screenLayout = findViewById(R.id.ssl);
        screenLayout.setSecondaryScreenVO(secondaryScreenVO);
    }

    private void applyWindowSettings() {
        Window window = getWindow();
        if (window != null) {
            if (Build.VERSION.SDK_INT >= 31) {
                // From SDK 31 the presentation's window context fixes its window type, and adding
                // the window under another type throws, so the type is left as it is.
            } else if (Build.VERSION.SDK_INT >= 19) {
                // API 25 to 30 use TYPE_PHONE, API 19 to 24 use TYPE_TOAST, and below 19
                // TYPE_SYSTEM_ALERT is used.
                if (Build.VERSION.SDK_INT > 24) {
                    window.setType(WindowManager.LayoutParams.TYPE_PHONE);
                } else {
                    window.setType(WindowManager.LayoutParams.TYPE_TOAST);
                }
            } else {
                window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.setBackgroundColor(getResources().getColor(R.color.dual_screen_main_background));
            }
        }
    }

    /**
     * Returns true only once the screen has been created (screenLayout set), so callers never use
     * screenLayout before onCreate has run, whether showing failed or was skipped.
     */
    private boolean ensureShowing() {
        // With no display nothing can be shown, so callers skip their update.
        if (display == null) {
            return false;
        }
        // 无悬浮窗权限时不尝试显示
        if (Build.VERSION.SDK_INT > 24 && !Settings.canDrawOverlays(mContext)) {
            // Without show() the layout exists only if the screen was shown before.
            return screenLayout != null;
        }
        Logger.info(TAG, "[safeShow] isShowing() = " + isShowing());
        // On first use, show() runs onCreate, which sets screenLayout; an exception is only
        // logged, and the null check that follows decides the result.
        if (!isShowing()) {
            try {
                show();
            } catch (Exception e) {
                Logger.error(TAG, "on Presentation show error", e);
            }
        }
        return screenLayout != null;
    }

    /**
     * 显示订单
     */
    public void showOrderView(OrderVO orderVO) {
        // If showing fails, the order is dropped rather than kept for later.
        if (ensureShowing()) {
            screenLayout.showOrder(orderVO);
        }
    }

    /**
     * 轮播状态
     */
    public void showLoopView() {
        if (ensureShowing()) {
            screenLayout.showLoop();
        }
    }

    /**
     * 显示订单+会员
     */
    public void showOrderWithVipView(OrderVO orderVO, VipVO vipVO) {
        if (ensureShowing()) {
            screenLayout.showOrderWithVip(orderVO, vipVO);
        }
    }

    /**
     * 显示首页
     */
    public void showHomeView() {
        if (ensureShowing()) {
            screenLayout.showHome();
        }
    }

    /**
     * 显示会员界面
     */
    public void showVipView(VipVO vipVO) {
        if (ensureShowing()) {
            screenLayout.showVip(vipVO);
        }
    }

    public void setSecondaryScreenVO(SecondaryScreenVO secondaryScreenVO) {
        this.secondaryScreenVO = secondaryScreenVO;
        if (screenLayout != null) {
            screenLayout.setSecondaryScreenVO(secondaryScreenVO);
        }
    }

    /**
     * 订单刷新
     */
    public void updateOrder(OrderVO orderVO) {
        // The update and code methods never call show(), so they do nothing until a show method
        // has succeeded once.
        if (screenLayout != null) {
            screenLayout.updateOrder(orderVO);
        }
    }

    /**
     * 仅刷新会员积分+优惠券信息
     */
    public void updateVipInfo(VipVO vipVO) {
        // A null vipVO is ignored.
        if(vipVO!=null){
            if (screenLayout != null) {
                screenLayout.updatePointAndCoupons(vipVO.getPoint(),vipVO.getCoupons());
            }
        }
    }

    public void showCodeUrl(OrderVO.CodeUrlVO codeUrlVO) {
        if (screenLayout != null) {
            screenLayout.showCodeUrl(codeUrlVO);
        }
    }

    public void setCodeShowStatus(boolean isShowCode) {
        if (screenLayout != null) {
            screenLayout.setCodeShowStatus(isShowCode);
        }
    }

    @Override
    public Resources getResources() {
        // Built anew on every call from the superclass resources' assets, metrics and
        // configuration, with the metrics then read from this presentation's display.
        return new DisplayResources(super.getResources().getAssets(), super.getResources().getDisplayMetrics(), super.getResources().getConfiguration(), display);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the window is dismissed and receives this presentation's context.
        PresentationUtils.onDismiss(getContext());
    }


}
