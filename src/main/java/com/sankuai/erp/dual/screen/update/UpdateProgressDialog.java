/*
 * Shows update download progress in a system-alert dialog with a status line, progress bar,
 * percent and size text, and optional background and cancel buttons. Call setForceUpdate before
 * the first show(): onCreate inflates the layout and binds views and buttons only once, and it
 * reads the flag at that moment. updateProgress then writes into the bound views. It needs
 * onCreate to have run, since every view field starts null.
 */
package com.sankuai.erp.dual.screen.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meituan.android.uptodate.UpdateManager;
import com.sankuai.erp.dual.screen.R;
import com.sankuai.erp.platform.AppContext;
import com.sankuai.erp.platform.component.logging.Logger;

import java.text.MessageFormat;

class UpdateProgressDialog extends Dialog {

    private TextView statusText;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView sizeText;
    private Button positiveButton;
    private View divider;

    /**
     * When true, both buttons and the divider are hidden, so no button can leave the dialog.
     */
    private boolean forceUpdate;

    UpdateProgressDialog(Context context) {
        super(context, R.style.MTDialog);
        Window window = getWindow();
        if (window == null) {
            Logger.error("UpdateProgressDialog", "init UpdateProgressDialog: window == null");
        } else {
            // The system alert type lets the dialog show from a non-activity context.
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Views are bound only when a window exists. Otherwise every view field stays null.
        if (window != null) {
            window.setContentView(R.layout.dialog_update);
            bindViews(window);
        }
    }

    private void bindViews(Window window) {
        // Button labels are resolved through AppContext, not through the dialog's own context.
        Context context = AppContext.getContext();
        statusText = window.findViewById(R.id.download_status);
        progressBar = window.findViewById(R.id.download_progress);
        percentText = window.findViewById(R.id.download_percent);
        sizeText = window.findViewById(R.id.download_size);
        positiveButton = window.findViewById(R.id.button_positive);
        divider = window.findViewById(R.id.divider);
        Button negativeButton = window.findViewById(R.id.button_negative);

        // In non-forced mode Background only closes the dialog. Cancel also unregisters from
        // UpdateManager and cancels it.
        if (!forceUpdate) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(context.getString(R.string.platform_download_background));
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateProgressDialog.this.dismiss();
                }
            });

            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(context.getString(R.string.platform_download_cancel));
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateProgressDialog.this.dismiss();
                    UpdateManager.getInstance(AppContext.getContext()).unregister();
                    UpdateManager.getInstance(AppContext.getContext()).cancel();
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    void updateProgress(int hasRead, int total) {
        Context context = AppContext.getContext();

        // hasRead below total means still downloading. Equal or larger, including 0 of 0, is shown
        // as finished.
        if (hasRead < total) {
            statusText.setText(getString(R.string.update_downloading));
            long percent = 0;
            // A total of 0 or less keeps percent at 0 and avoids dividing by zero.
            if (total > 0) {
                // 100L makes the multiply long, so hasRead*100 cannot overflow int. For example,
                // 512 of 2048 bytes gives 51200 / 2048 = 25.
                percent = hasRead * 100L / total;
            }

            progressBar.setProgress((int) percent);
            percentText.setText(MessageFormat.format("{0}%", percent));

            sizeText.setText(String.format("%s/%s",
                    Formatter.formatFileSize(context, hasRead),
                    Formatter.formatFileSize(context, total)));

            // Each progress update in non-forced mode shows the background button and divider
            // again.
            if (!forceUpdate) {
                positiveButton.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
        } else {
            // The finished state pins the bar at 100 whatever hasRead was.
            progressBar.setProgress(100);
            statusText.setText(getString(R.string.update_download_finish));
            percentText.setText(R.string.platform_download_finish);
            // Both sides show total, for example 2.0 MB/2.0 MB, even if hasRead went past it.
            sizeText.setText(String.format("%s/%s",
                    Formatter.formatFileSize(context, total),
                    Formatter.formatFileSize(context, total)));
        }
    }

    private String getString(@StringRes int resId) {
        return getContext().getString(resId);
    }

    void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }
}
