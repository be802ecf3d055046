/*
 * Runs an update check once the fragment's activity is created and, if an update is found, asks
 * the user to install it. The manual_key argument decides whether a progress dialog and an error
 * toast appear, and a silent check shows neither. On success a confirm dialog is built from
 * UpdateInfo, and choosing to update hands off to UpdateDialog, which does the download. The two
 * static listeners set through setListeners are shared by every instance and must be set before
 * the callbacks fire, or the caller is simply not told.
 */
package com.sankuai.erp.platform.component.upgrade;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.sankuai.erp.platform.ui.QueryDialog;

/**
 * 升级检查界面
 */
public class UpdateChecker extends Fragment {

    /**
     * Read once from the arguments; true means the user asked for this check, so progress and
     * errors are shown to them.
     */
    private boolean manualCheck;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        manualCheck = getArguments().getBoolean("manual_key");
        checkForUpdate();
    }

    /**
     * Returns early when the activity is gone or finishing, because the dialogs need a live
     * activity window.
     */
    private void checkForUpdate() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final QueryDialog queryDialog = new QueryDialog(getActivity());

        if (manualCheck) {
            queryDialog.setMessage("正在检查更新。。。");
            queryDialog.show();
        }

        // The success path ignores the callback's arguments and builds the dialog from UpdateInfo;
        // on error the caller gets onDismiss, since no confirm dialog will follow.
        UpgradeManager.getManager().checkUpdate(new UpgradeManager.CheckCallback() {
            @Override
            public void onCheckSuccess(int versionCode, String versionName, String updateMsg, boolean isForceUpdate) {
                if (manualCheck) {
                    queryDialog.dismiss();
                }
                showDialog();
            }

            @Override
            public void onCheckError(String message) {
                if (manualCheck) {
                    queryDialog.dismiss();
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
                if (checkListener != null) {
                    checkListener.onDismiss();
                }

            }
        }, UpdateInfo.maxRetries, UpdateInfo.name);
    }

    private void showDialog() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // An updateLevel of 1 means a forced update: no cancel button is added, and because the
        // dialog is not cancelable, updating is then the only way out.
        boolean forceUpdate = UpdateInfo.updateLevel == 1;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(UpdateInfo.versionName + "更新");
        builder.setMessage(UpdateInfo.updateMessage);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null && getActivity() != null) {
                    dialog.dismiss();
                }
                if (checkListener != null) {
                    checkListener.onConfirm();
                }
                // The download dialog is non-cancelable, reports to the shared dialogListener and
                // is shown on the activity's fragment manager.
                UpdateDialog updateDialog = UpdateDialog.newInstance();
                updateDialog.setCancelable(false);
                updateDialog.setListener(dialogListener);
                updateDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });
        builder.setCancelable(false);
        if (!forceUpdate) {//不强制，则有取消按钮
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkListener != null) {
                        checkListener.onCancel();
                    }
                }
            });
        }
        builder.show();
    }

    private static UpdateDialog.DialogListener dialogListener;
    private static CheckListener checkListener;

    /**
     * Tells the caller how the check ended and what the user chose, and follows the download.
     */
    public static void setListeners(CheckListener check, UpdateDialog.DialogListener dialog) {
        checkListener = check;
        dialogListener = dialog;
    }

    /**
     * 检测升级回调接口
     */
    public interface CheckListener {

        /**
         * Called when the user chooses to update, before the download dialog is shown.
         */
        void onConfirm();

        /**
         * Called only when the check fails.
         */
        void onDismiss();

        /**
         * Called when the user declines a non-forced update.
         */
        void onCancel();
    }


}
