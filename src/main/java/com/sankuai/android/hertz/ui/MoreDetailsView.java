/*
 * Draws a minus sign, or a plus sign while folding is true: a 2dp horizontal stroke across the
 * middle, plus a vertical stroke through the centre when folding. setFolding redraws only when the
 * value changes.
 */
package com.sankuai.android.hertz.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sankuai.android.hertz.util.DensityUtils;

public class MoreDetailsView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean folding = true;

    public MoreDetailsView(Context res, AttributeSet attrs) {
        super(res, attrs);
        paint.setStrokeWidth(DensityUtils.dpToPx(2, getResources()));
        paint.setColor(0xFF84A6C5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth(), h = getHeight();
        // Integer division rounds odd sizes down, so a view 5px tall draws its horizontal line at
        // y=2.
        final int mh = h / 2, mw = w / 2;
        canvas.drawLine(0, mh, w, mh, paint);
        if (folding) {
            canvas.drawLine(mw, 0, mw, h, paint);
        }
    }

    public void setFolding(boolean folding) {
        if (folding != this.folding) {
            this.folding = folding;
            invalidate();
        }
    }
}
