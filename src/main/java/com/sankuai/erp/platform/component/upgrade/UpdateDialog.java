/*
 * Shows download progress for an app update and starts the install when the download finishes.
 * UpgradeManager reports through the UpgradeListener methods, each of which packs its value into a
 * Message for uiHandler, and handleMessage alone updates the views by message code. The dialog
 * registers itself with the manager when its view is built and starts the download once the
 * activity exists. For a non-forced update the user can hide the dialog while the download keeps
 * running, or cancel it; a forced update shows no buttons. DialogListener tells the caller about
 * backgrounding, cancelling and a ready install.
 */
package com.sankuai.erp.platform.component.upgrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sankuai.erp.platform.AppContext;
import com.sankuai.erp.platform.R;
import com.sankuai.erp.platform.util.MessageHandler;

import java.text.MessageFormat;

/**
 * 升级更新对话框
 */
public class UpdateDialog extends DialogFragment implements UpgradeManager.UpgradeListener {
    private TextView statusText;
    private ProgressBar progressBar;
    private TextView percentText;
    private TextView sizeText;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * True when UpdateInfo.updateLevel is 1; set in onCreateDialog and read by bindViews and the
     * progress handler.
     */
    private boolean forceUpdate;
    /**
     * Set by onError and cleared by the next progress report; the cancel button skips cancelTask
     * while it is true.
     */
    private boolean hasError;
    /**
     * Set when the user sends the download to the background; later failures then go to a toast
     * instead of the dialog's views.
     */
    private boolean runInBackground;
    /**
     * Last positive total reported by onProgress; it stays 0 until then, which the percent step
     * guards against.
     */
    private long totalSize;

    private String downloadUrl;
    private View divider;

    private DialogListener listener;

    public static UpdateDialog newInstance() {
        return new UpdateDialog();
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public UpdateDialog() {
        setStyle(STYLE_NO_TITLE, R.style.MTDialog);
    }

    /**
     * Handles each message code sent by the listener methods below, so the views are only changed
     * in this one place.
     */
    private MessageHandler uiHandler = new MessageHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final Context context = AppContext.getContext();
            switch (msg.what) {
                // download started
                case 256:
                    // obj is a boxed Long from onStart; the size line is only filled in when the
                    // total is known, that is greater than 0.
                    long fileSize = (long) msg.obj;
                    statusText.setText("等待中");
                    progressBar.setMax(100);
                    statusText.setTextColor(Color.BLACK);

                    percentText.setText("0%");
                    if (fileSize > 0) {
                        sizeText.setText(String.format("0M/%s", Formatter.formatFileSize(context, fileSize)));
                    }
                    break;
                // download progress
                case 257:
                    statusText.setText("下载中");
                    long currentSize = (long) msg.obj;
                    // Multiplying before dividing keeps the percent from truncating to 0:
                    // 5,000,000 of 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25.
                    long progress = totalSize > 0 ? (100 * currentSize) / totalSize : 0;
                    progressBar.setProgress((int) progress);
                    percentText.setText(MessageFormat.format("{0}%", progress));
                    sizeText.setText(String.format("%s/%s", Formatter.formatFileSize(context, currentSize), Formatter.formatFileSize(context, totalSize)));
                    // Shows the background button and divider again, which an earlier failure may
                    // have hidden.
                    if (!forceUpdate) {
                        positiveButton.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                    }
                    break;
                // download finished
                case 258:
                    final Uri uri = (Uri) msg.obj;
                    progressBar.setProgress(100);
                    statusText.setText("下载完成");
                    percentText.setText(R.string.platform_download_finish);
                    sizeText.setText(String.format("%s/%s", Formatter.formatFileSize(context, totalSize), Formatter.formatFileSize(context, totalSize)));
                    // After a 300 ms pause that leaves the finished state visible, the dialog
                    // closes, the install starts from the downloaded uri, and the listener learns
                    // whether the update was forced.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            UpdateDialog.this.dismissAllowingStateLoss();
                            UpgradeManager.getManager().installUpdate(context, uri);
                            if (listener != null) {
                                boolean forceUpdate = UpdateInfo.updateLevel == 1;
                                listener.onInstallReady(forceUpdate);
                            }
                        }
                    }, 300);
                    break;
                // download failed
                case 259:
                    String message = (String) msg.obj;
                    // When the dialog was sent to the background the error goes to a toast;
                    // otherwise it is shown in red, the size and percent are cleared and the
                    // background button is hidden.
                    if (runInBackground && getActivity() != null) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        statusText.setText(message);
                        statusText.setTextColor(Color.RED);
                        percentText.setText("");
                        sizeText.setText("");
                        negativeButton.setText("取消");
                        positiveButton.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                    }
                    break;
                // download dismissed
                case 260:
                    // Closes the dialog before asking the manager to cancel the download.
                    dismiss();
                    UpgradeManager.getManager().cancelDownload(AppContext.getContext());
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Must be set before bindViews, which decides from it which buttons exist.
        forceUpdate = UpdateInfo.updateLevel == 1;
        View view = View.inflate(getActivity(), R.layout.platform_upgrade_dialog, null);

        bindViews(view);
        // Registers this dialog with the manager; it is also passed to startDownload in
        // onActivityCreated.
        registerListener();

        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Falls back to UpdateInfo.appUrl when no url was set, then starts the download with the
        // current runInBackground flag.
        if (TextUtils.isEmpty(downloadUrl)) {
            downloadUrl = UpdateInfo.appUrl;
        }
        UpgradeManager.getManager().startDownload(getActivity(), runInBackground, downloadUrl, this);
    }

    private void registerListener() {
        UpgradeManager.getManager().addListener(this);
    }

    private void bindViews(View view) {
        statusText = view.findViewById(R.id.download_status);
        progressBar = view.findViewById(R.id.download_progress);
        percentText = view.findViewById(R.id.download_percent);
        sizeText = view.findViewById(R.id.download_size);

        positiveButton = view.findViewById(R.id.button_positive);
        divider = view.findViewById(R.id.divider);
        negativeButton = view.findViewById(R.id.button_negative);

        if (!forceUpdate) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(getString(R.string.platform_download_background));
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The download is left running; only the dialog goes away.
                    runInBackground = true;
                    if (listener != null) {
                        listener.onBackground();
                    }
                    UpdateDialog.this.dismissAllowingStateLoss();
                }
            });
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(getString(R.string.platform_download_cancel));
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the upgrading flag, and cancels the task only while hasError is
                    // false.
                    UpgradeState.upgrading = false;
                    if (!hasError) {
                        UpgradeManager.getManager().cancelTask(getActivity());
                    }
                    if (listener != null) {
                        listener.onCancel();
                    }
                    UpdateDialog.this.dismissAllowingStateLoss();
                }
            });
        } else {
            // A forced update hides both buttons and the divider, leaving no control in the
            // dialog's views that closes it.
            negativeButton.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart(long totalSize) {
        // Each listener method only builds a Message for uiHandler instead of touching views
        // itself; here the total is boxed to a Long for the started case.
        android.os.Message message = android.os.Message.obtain();
        message.what = 256;
        message.obj = totalSize;
        uiHandler.sendMessage(message);
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {
        // Reports with a non-positive total are dropped entirely, and the total is stored before
        // posting so the handler divides by it.
        hasError = false;
        if (totalSize > 0) {
            this.totalSize = totalSize;
            Message message = Message.obtain();
            message.what = 257;
            message.obj = currentSize;
            uiHandler.sendMessage(message);
        }
    }

    @Override
    public void onComplete(Uri uri) {
        Message message = Message.obtain();
        message.what = 258;
        message.obj = uri;
        uiHandler.sendMessage(message);
        UpgradeState.upgrading = false;
    }

    @Override
    public void onError(String message) {
        // Marks the failure so a later cancel tap skips cancelTask; the flag is cleared again by
        // the next progress report.
        hasError = true;
        Message msg = Message.obtain();
        msg.what = 259;
        msg.obj = message;
        uiHandler.sendMessage(msg);
        UpgradeState.upgrading = false;
    }

    @Override
    public void onDownloadDismiss() {
        // Clears the upgrading flag, then lets the handler dismiss the dialog and cancel the
        // download.
        UpgradeState.upgrading = false;
        uiHandler.sendEmptyMessage(260);
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Skips dismissal when the fragment has no fragment manager, as when the delayed install
        // runnable or a late button tap runs after the dialog is detached.
        if (getFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    /**
     * 下载过程监听器
     */
    public interface DialogListener {

        /**
         * Called when the user hides the dialog and lets the download continue.
         */
        void onBackground();

        /**
         * Called after the install has been started; the flag is true for a forced update.
         */
        void onInstallReady(boolean isForceUpdate);

        /**
         * Called when the user cancels the download from a non-forced dialog.
         */
        void onCancel();

    }
}
