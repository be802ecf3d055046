/*
 * Contract for the layout that SecondaryScreen loads: the show methods switch what is displayed
 * and return a View, while the update and set methods change the content already shown.
 */
package com.sankuai.erp.dual.screen.ui;

import android.view.View;

import com.sankuai.erp.dualscreen.entity.OrderVO;
import com.sankuai.erp.dualscreen.entity.SecondaryScreenVO;
import com.sankuai.erp.dualscreen.entity.VipVO;

public interface SecondaryScreenView {

    View showLoop();

    View showHome();

    void updatePointAndCoupons(String point, String coupons);

    View showOrder(OrderVO orderVO);

    View showOrderWithVip(OrderVO orderVO, VipVO vipVO);

    View showVip(VipVO vipVO);

    void showCodeUrl(OrderVO.CodeUrlVO codeUrlVO);

    void updateOrder(OrderVO orderVO);

    void setCodeShowStatus(boolean isShowCode);

    void setSecondaryScreenVO(SecondaryScreenVO secondaryScreenVO);
}
