/*
 * Header showing a shop's logo and name, inflated from header_shop_info into this RelativeLayout.
 * fillShopInfo sets each part's visibility from the given ShopVO and loads the logo through the
 * shared image loader.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dual.screen.ui.util.SharedImageLoader;
import com.sankuai.erp.dualscreen.entity.ShopVO;
import com.sankuai.erp.platform.component.logging.Logger;

/**
 * 商店信息容器，logo + title
 * <br/>
 */
public class ShopInfoHeader extends RelativeLayout {
    private ImageView logoView;
    private TextView titleView;

    public ShopInfoHeader(Context context) {
        this(context, null);
    }

    public ShopInfoHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShopInfoHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating into this attaches the layout directly, so the ids below are found among this
        // view's own children.
        LayoutInflater.from(context).inflate(R.layout.header_shop_info, this);
        logoView = findViewById(R.id.iv_logo);
        titleView = findViewById(R.id.tv_title);
    }


    public void fillShopInfo(ShopVO shopVO) {
        Logger.trace("ShopInfoHeader", "门店信息填充:" + shopVO);
        // A null shop hides both the logo and the title.
        if (shopVO == null) {
            logoView.setVisibility(GONE);
            titleView.setVisibility(GONE);
        } else {
            String iconUrl = shopVO.getIconUrl();
            // An empty icon URL hides only the logo; the title is handled separately.
            if (TextUtils.isEmpty(iconUrl)) {
                logoView.setVisibility(GONE);
            } else {
                logoView.setVisibility(VISIBLE);
                SharedImageLoader.getInstance().loadImage(getContext(), 0, iconUrl, logoView, ImageView.ScaleType.FIT_CENTER);
            }
            // Visibility follows shopVO.isEmpty(), but the name text is set either way, so a
            // hidden title still holds the latest name.
            titleView.setVisibility(shopVO.isEmpty() ? GONE : VISIBLE);
            titleView.setText(shopVO.getName());
        }

    }
}
