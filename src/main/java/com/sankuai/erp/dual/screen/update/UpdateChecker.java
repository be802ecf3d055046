/*
 * Starts an app update check and answers its callbacks with dialogs and an installer launch.
 * checkUpdate builds a request from the channel, the tenant id and a fixed version code, and hands
 * it to AppUpdateManager with one shared listener. The listener keeps the alert and progress
 * dialogs in fields, so later callbacks reuse or close what earlier ones made. onNoUpdate shows
 * the confirm dialog, onDownloadFinished shows the progress dialog and onDownloadProgress feeds
 * it. onUpdateDismissed and onNewVersion launch the installer for the apk path from
 * UpdateFileUtils.
 */
package com.sankuai.erp.dual.screen.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;

import com.meituan.android.uptodate.UpdateManager;
import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.util.UpdateFileUtils;
import com.sankuai.erp.dual.screen.DualScreenApplication;
import com.sankuai.erp.dual.screen.R;
import com.sankuai.erp.dual.screen.prefs.ScreenPrefs;
import com.sankuai.erp.platform.AppContext;
import com.sankuai.erp.platform.AppInfo;
import com.sankuai.erp.platform.component.logging.Logger;
import com.sankuai.erp.platform.component.upgrade.update.AppUpdateManager;

import java.lang.ref.WeakReference;

public class UpdateChecker {
    private static final String TAG = UpdateChecker.class.getSimpleName();

    /**
     * There is one listener per process, so its dialog fields persist across checks.
     */
    private static final DualScreenUpdateListener updateListener = new DualScreenUpdateListener();

    /**
     * 检查版本更新
     */
    public static void checkUpdate() {
        Logger.trace(TAG, "[checkUpdate]");

        // The tenant id serves as the user id, and the version code is a fixed number rather than
        // one read from the package.
        AppUpdateManager.UpdateInfo info = AppUpdateManager.UpdateInfo.builder()
                .channel(AppInfo.channel)
                .evaAppName("erp_dual_screen")
                .userId(ScreenPrefs.getTenantId())
                .versionCode(20200)
                .onViewStateChangeListener(updateListener)
                .build();
        AppUpdateManager.checkUpdate(info);
    }

    private static class DualScreenUpdateListener extends com.sankuai.erp.platform.component.upgrade.update.UpdateListener {

        /**
         * Filled in the constructor, which runs when the class first loads.
         * DualScreenApplication.getInstance() must already return the application by then.
         */
        private final WeakReference<Context> contextRef;

        private AlertDialog alertDialog;

        private UpdateProgressDialog progressDialog;

        DualScreenUpdateListener() {
            Context context = DualScreenApplication.getInstance();
            this.contextRef = new WeakReference<>(context);
        }

        private Context getContext() {
            return contextRef.get();
        }

        /* 处理状态 */

        @Override
        public boolean isUpdateAvailable() {
            // Always reports an update as available.
            return true;
        }

        @Override
        public void onDownloadProgress(long hasRead, long total) {
            try {
                // Created on the first progress callback if onDownloadFinished has not created it
                // first.
                if (progressDialog == null) {
                    progressDialog = new UpdateProgressDialog(getContext());
                }
                // Byte counts are narrowed to int, so values above Integer.MAX_VALUE wrap before
                // they reach the dialog.
                progressDialog.updateProgress((int) hasRead, (int) total);
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        /* 处理回调 */

        @Override
        protected void onUpdateDismissed(VersionInfo versionInfo) {
            Logger.trace(TAG, "onViewStateChange: versionInfo=" + versionInfo);
            // Launches the installer for the downloaded apk, closes the progress dialog, then
            // unregisters from UpdateManager.
            ApkInstaller.installApk(DualScreenApplication.getInstance(), UpdateFileUtils.getApkPath(DualScreenApplication.getInstance()));

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            UpdateManager.getInstance(AppContext.getContext()).unregister();
        }

        @Override
        protected void onNoUpdate(VersionInfo versionInfo) {
            Logger.trace(TAG, "onAlertUpdate: versionInfo=" + versionInfo);

            // A dialog left from an earlier callback is closed, so only one alert shows at a time.
            if (alertDialog != null && alertDialog.isShowing()) {
                Logger.trace(TAG, "[onAlertUpdate] update dialog exit,dismiss old dialog");
                alertDialog.dismiss();
            }

            // The version name fills the update_title format, and the change log becomes the body.
            String message = String.format(getString(R.string.update_title), versionInfo.versionname);
            String body = versionInfo.changeLog;

            // The dialog is not cancelable, so back or an outside touch cannot close it; only its
            // buttons can.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.UpdateAlertTheme)
                    .setTitle(message)
                    .setMessage(body)
                    .setPositiveButton(getString(R.string.update_confirm), new DialogInterface.OnClickListener() {
                        @SuppressLint("InflateParams")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Confirming closes the alert and starts the download through
                            // UpdateManager with the uuid from AppInfo.
                            UpdateManager.getInstance(AppContext.getContext()).startUpdate(false, AppInfo.uuid, true);
                        }
                    })
                    .setCancelable(false);

            // 非强制更新显示取消按钮
            if (versionInfo.forceupdate == 0) {
                // Only forceupdate 0 adds Cancel, which unregisters. Any other value leaves
                // Confirm as the only way out.
                builder.setNegativeButton(getString(R.string.common_text_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateManager.getInstance(AppContext.getContext()).unregister();
                    }
                });
            }

            alertDialog = builder.create();

            // 设置弹框提示框层级
            Window window = alertDialog.getWindow();
            // Without a window the layer cannot be set, so the dialog is not shown.
            if (window == null) {
                Logger.error(TAG, "onAlertUpdate: window == null");
                return;
            }
            // The system alert type lets a dialog built on the application context show over other
            // windows. An exception from show() is only logged.
            window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            try {
                alertDialog.show();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        @Override
        protected void onNewVersion(VersionInfo versionInfo) {
            Logger.trace(TAG, "onApkExist: versionInfo=" + versionInfo);
            // Goes straight to installing the apk at the download path. ApkInstaller returns
            // quietly if no file exists there.
            ApkInstaller.installApk(DualScreenApplication.getInstance(), UpdateFileUtils.getApkPath(DualScreenApplication.getInstance()));
        }

        @Override
        protected void onDownloadFinished(VersionInfo versionInfo) {
            Logger.trace(TAG, "onShowProgress: versionInfo=" + versionInfo);

            // Created here, and made non-cancelable, only when this callback comes first. A dialog
            // created in onDownloadProgress keeps the default cancelability.
            if (progressDialog == null) {
                progressDialog = new UpdateProgressDialog(getContext());
                progressDialog.setCancelable(false);
            }

            // forceupdate 1 hides the buttons. The flag must be set before the first show(),
            // because onCreate reads it when it binds the views.
            progressDialog.setForceUpdate(versionInfo.forceupdate == 1);
            try {
                progressDialog.show();
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }

        private String getString(@StringRes int resId) {
            // Resolves strings through the weakly held application context.
            return getContext().getString(resId);
        }
    }
}
