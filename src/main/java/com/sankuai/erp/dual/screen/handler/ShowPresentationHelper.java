/*
 * Drives the secondary-screen presentation from pushed codes and JSON payloads. The constructor
 * looks for a second display. Without one no dialog is made and every push is ignored; otherwise
 * the dialog is created and given the screen configuration saved in ScreenPrefs. doAction
 * refreshes the payment-code flag from ConfigState on each push. It then updates the code URL
 * (9100), saves and applies a new screen configuration (7000), or parses an OrderVip, brands it
 * with the configured shop and shows the view chosen by the code.
 */
package com.sankuai.erp.dual.screen.handler;

import android.content.Context;
import android.text.TextUtils;
import android.view.Display;

import com.google.gson.Gson;
import com.sankuai.erp.dual.screen.prefs.ScreenPrefs;
import com.sankuai.erp.dual.screen.ui.SecondaryScreen;
import com.sankuai.erp.dual.screen.ui.util.ScreenUtils;
import com.sankuai.erp.dualscreen.entity.OrderVO;
import com.sankuai.erp.dualscreen.entity.OrderVip;
import com.sankuai.erp.dualscreen.entity.SecondaryScreenVO;
import com.sankuai.erp.dualscreen.entity.ShopVO;
import com.sankuai.erp.platform.component.logging.Logger;
import com.sankuai.erp.platform.util.CollectionUtils;
import com.sankuai.screen.action.ActionHandler;

/**
 * 副屏展示帮助类，根据推送数据更新副屏内容
 */
public class ShowPresentationHelper implements ActionHandler {
    private SecondaryScreen dialog;
    private SecondaryScreenVO secondaryScreenVO;
    private Gson gson;

    public ShowPresentationHelper(Context context) {
        this.gson = new Gson();
        Display display = null;
        // An IndexOutOfBoundsException is logged as a device with no second screen; both catches
        // leave display null.
        try {
            display = ScreenUtils.getSecondDisplay(context);
        } catch (IndexOutOfBoundsException e) {
            Logger.error("DualScreen|ShowPresentationHelper", "该设备没有双屏");
        } catch (Exception e) {
            Logger.error("DualScreen|ShowPresentationHelper", "获取第二块屏幕错误：\n" + e.getMessage());
        }

        if (display == null) {
            Logger.error("DualScreen|ShowPresentationHelper", "该设备没有双屏");
        } else {
            dialog = new SecondaryScreen(context, display);
            // Reads the configuration last stored by a 7000 push.
            secondaryScreenVO = gson.fromJson(ScreenPrefs.getSecondScreen(), SecondaryScreenVO.class);
            dialog.setSecondaryScreenVO(secondaryScreenVO);
        }
    }

    @Override
    public void doAction(int codes, String datas) {
        if (dialog == null) {
            Logger.error("DualScreen|ShowPresentationHelper", "[mSecondaryScreenDialog] == null");
            return;
        }
        // 是否支持投屏显示
        dialog.setCodeShowStatus(ConfigState.getInstance().isCodeShowSupported());

        // 更新投屏URL
        if (codes == 9100) {
            // An empty payload passes a null URL to the dialog.
            OrderVO.CodeUrlVO codeUrl = null;
            if (!TextUtils.isEmpty(datas)) {
                codeUrl = gson.fromJson(datas, OrderVO.CodeUrlVO.class);
            }
            dialog.showCodeUrl(codeUrl);
            Logger.info("DualScreen|ShowPresentationHelper", "[doAction] updateCode");
        }

        // 副屏配置，保存后再解析
        else if (codes == 7000) {
            // The raw text is stored before parsing, even when empty, so the constructor later
            // reads exactly what was pushed.
            ScreenPrefs.setSecondScreen(datas);
            if (TextUtils.isEmpty(datas)) {
                secondaryScreenVO = null;
                dialog.setSecondaryScreenVO(null);
            } else {
                secondaryScreenVO = gson.fromJson(datas, SecondaryScreenVO.class);
                dialog.setSecondaryScreenVO(secondaryScreenVO);
            }
            Logger.info("DualScreen|ShowPresentationHelper", "[doAction] parse config");
        } else {
            OrderVip orderVip = null;
            // Code 1000 (home) needs no payload, so it skips parsing and reaches the switch with
            // orderVip null; for every other code orderVip is non-null after the next check.
            if (codes != 1000) {
                orderVip = gson.fromJson(datas, OrderVip.class);
            }
            if (orderVip == null && codes != 1000) {
                Logger.info("DualScreen|ShowPresentationHelper", "[doAction] return");
                return;
            } else if (orderVip != null && orderVip.order != null && CollectionUtils.isEmpty(orderVip.order.getItems())) {
                // Reached for any code whose order has no items; the screen goes home.
                Logger.info("DualScreen|ShowPresentationHelper", "[doAction] showLoop");
                dialog.showHomeView();
                return;
            }
            if (secondaryScreenVO != null) {
                // The order and the vip share one ShopVO, so a name set for the vip also shows on
                // the order. The configured name wins; when it is empty, the order's shop name is
                // used. For example, an empty config, order shop A and vip shop B give A on both.
                ShopVO shop = new ShopVO();
                String shopName = secondaryScreenVO.getShopName();
                shop.setName(shopName);
                shop.setIconUrl(secondaryScreenVO.getLogoUrl());

                if (orderVip != null) {
                    if (orderVip.order != null) {
                        if (orderVip.order.getShopVO() != null && TextUtils.isEmpty(shopName)) {
                            shopName = orderVip.order.getShopVO().getName();
                        }
                        shop.setName(shopName);
                        orderVip.order.setShopVO(shop);
                    }
                    if (null != orderVip.vip) {
                        shop.setName((orderVip.vip.getShopVO() != null && TextUtils.isEmpty(shopName)) ? orderVip.vip.getShopVO().getName() : shopName);
                        orderVip.vip.setShopVO(shop);
                    }
                }
            }
            // A vip-only push (5000, 9000) may carry no order; the screen methods skip a null
            // order or vip.
            switch (codes) {
                case 3000://有订单，有积分
                    dialog.showOrderWithVipView(orderVip.order, orderVip.vip);
                    break;
                case 2000://有订单，无积分
                    dialog.showOrderView(orderVip.order);
                    break;
                case 9000://更新积分和可用券码
                    dialog.updateVipInfo(orderVip.vip);
                    break;
                case 8000:
                    // 推送订单数据
                    dialog.updateOrder(orderVip.order);
                    break;
                case 5000://会员数据
                    dialog.showVipView(orderVip.vip);
                    break;
                case 1000://首页
                    dialog.showHomeView();
                    break;
                case 4000:
                    dialog.showLoopView();
                    break;
                // A code with no case changes nothing on screen, after any shop merge.
                default:
                    break;
            }
        }
    }
}
