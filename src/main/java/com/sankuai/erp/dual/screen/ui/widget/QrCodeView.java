/*
 * Shows a QR code image for a string and builds the bitmap through QrBitmapFactory only when the
 * content differs from the last content that produced an image.
 */
package com.sankuai.erp.dual.screen.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sankuai.erp.dual.screen.ui.R;
import com.sankuai.erp.dual.screen.ui.util.QrBitmapFactory;

/**
 * 显示二维码图片的视图
 */
public class QrCodeView extends LinearLayout {

    private ImageView qrImageView;
    private String qrContent;

    public QrCodeView(Context context) {
        this(context, null);
    }

    public QrCodeView(Context context, AttributeSet atts) {
        super(context, atts);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_qr_code, this);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        qrImageView = findViewById(R.id.ds_iv_qr_code);
    }

    public QrCodeView setQrContent(String content) {
        // Null or unchanged content is ignored. qrContent is stored only after a bitmap was
        // produced, so a null bitmap keeps the previous image and the same content is tried again
        // on the next call.
        if (content != null && !content.equals(qrContent)) {
            Bitmap bitmap = QrBitmapFactory.createQrBitmap(content);
            if (bitmap != null) {
                qrImageView.setImageBitmap(bitmap);
                qrContent = content;
            }
        }
        return this;
    }
}
