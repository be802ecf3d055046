/*
 * Shows a carousel of banner images, used full screen or at the side, with an optional shop
 * header. Any change to the banner list or to the playing flag rebuilds the pager adapter in
 * refresh. That adapter captures the page count at that moment: all banners while playing, at most
 * one when stopped. Pages are plain ImageViews loaded through the shared image loader with the
 * current scale type.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dual.screen.ui.util.SharedImageLoader;
import com.sankuai.erp.dualscreen.entity.ShopVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图与门店信息；停止播放时只展示第一张
 */
public class BannerView extends FrameLayout {
    private LoopViewPager pager;
    private ShopInfoHeader shopHeader;
    /**
     * Never null, because setLoopADs swaps null for an empty list; the caller's list is kept by
     * reference, so later changes to it change what createView reads.
     */
    private List<String> banners = new ArrayList<>();
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
    /**
     * Starts false, so only the first banner shows until setPlaying(true).
     */
    private boolean playing;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_banner_view, this);
        pager = findViewById(R.id.banner_pager);
        shopHeader = findViewById(R.id.banner_shop_header);
        // Builds an adapter right away so the pager has one before any banners arrive.
        refresh();
    }

    public void setShopVO(ShopVO shopVO) {
        shopHeader.fillShopInfo(shopVO);
    }

    /**
     * 订单带来的门店信息，为空时保留当前展示
     */
    public void updateShopVO(ShopVO shopVO) {
        if (shopVO != null) {
            shopHeader.fillShopInfo(shopVO);
        }
    }

    public void setLoopADs(List<String> urls) {
        // A new list always triggers refresh, even when playing is unchanged.
        banners = urls == null ? new ArrayList<String>() : urls;
        refresh();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // Does not call refresh, so only pages created after this call use the new scale type.
        this.scaleType = scaleType;
    }

    /**
     * 订单界面的侧边轮播，不显示门店信息
     */
    public void showOrderPanel() {
        shopHeader.setVisibility(GONE);
    }

    /**
     * 首页全屏轮播，显示门店信息
     */
    public void showLoopPanel() {
        shopHeader.setVisibility(VISIBLE);
    }

    public void setPlaying(boolean playing) {
        // An unchanged value skips refresh and avoids rebuilding the adapter.
        if (this.playing != playing) {
            this.playing = playing;
            refresh();
        }
    }

    private void refresh() {
        // E.g. 3 banners give a count of 3 while playing and 1 when stopped; 0 banners give 0
        // either way.
        final int count = playing ? banners.size() : Math.min(1, banners.size());
        pager.setAdapter(new LoopViewPager.ViewFactory() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public View createView(ViewGroup container, int position) {
                ImageView imageView = new ImageView(getContext());
                // With no banner the pager asks for no page.
                if (position >= 0 && position < banners.size()) {
                    SharedImageLoader.getInstance().loadImage(getContext(), 0, banners.get(position), imageView, scaleType);
                }
                return imageView;
            }
        });
    }
}
