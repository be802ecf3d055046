/*
 * Singleton that runs app upgrades. checkUpdate asks the update SDK whether a newer version of the
 * named app exists on the current channel, saves the version details through UpdateInfo when it
 * does, and reports the outcome through CheckCallback. startDownload records the listener and
 * passes the URL to UpdateService. cancelDownload clears the upgrading flag and stops the
 * download, and installUpdate hands the downloaded file to the installer. There is one listener
 * field, so each addListener or startDownload replaces the previous listener.
 */
package com.sankuai.erp.platform.component.upgrade;

import android.content.Context;
import android.net.Uri;

import com.meituan.android.uptodate.UpdateManager;
import com.meituan.android.uptodate.listener.VersionCallback;
import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.util.UpdateUtils;
import com.sankuai.erp.platform.AppContext;
import com.sankuai.erp.platform.AppInfo;

/**
 * 应用升级：通过更新 SDK 检查新版本，用 UpdateService 下载安装包，经 FileProvider 安装；下载监听只有一个
 */
public class UpgradeManager {

    private static final UpgradeManager MANAGER = new UpgradeManager();
    /**
     * Volatile, so a listener written on one thread is seen by readers on other threads.
     */
    private volatile UpgradeListener listener;

    public static UpgradeManager getManager() {
        return MANAGER;
    }

    /**
     * 检查新版本，检查失败时最多再试 maxRetries 次
     */
    public void checkUpdate(final CheckCallback callback, final int maxRetries, final String appName) {
        UpdateManager.getInstance(AppContext.getContext()).checkUpdate(0, AppInfo.channel, appName, 0, 0, false,
                new VersionCallback() {
                    @Override
                    public void onVersionInfo(VersionInfo info) {
                        // A null info counts as a failed check and is retried with one fewer
                        // retry, e.g. maxRetries 2 allows three checks before onCheckError.
                        if (info == null) {
                            if (maxRetries > 0) {
                                checkUpdate(callback, maxRetries - 1, appName);
                            } else {
                                callback.onCheckError("检查更新失败");
                            }
                        } else if (!info.isUpdated) {
                            // Finding no newer version is also reported through onCheckError
                            // rather than through a separate callback.
                            callback.onCheckError("已是最新版本");
                        } else {
                            // forceupdate equal to 1 means a forced update, and saveUpdateInfo
                            // receives this both as 0 or 1 and as a boolean.
                            boolean force = info.forceupdate == 1;
                            UpdateInfo.saveUpdateInfo(info.changeLog, info.versionname, info.appHttpsUrl, force ? 1 : 0,
                                    info.currentVersion, force);
                            callback.onCheckSuccess(info.currentVersion, info.versionname, info.changeLog, force);
                        }
                    }
                });
    }

    public void addListener(UpgradeListener listener) {
        this.listener = listener;
    }

    public UpgradeListener getListener() {
        return listener;
    }

    public void startDownload(Context context, boolean background, String url, UpgradeListener listener) {
        this.listener = listener;
        // The flag is set before the download starts, and cancelDownload clears it again.
        UpgradeState.upgrading = true;
        UpdateService.startDownload(context, background, url);
    }

    public void cancelTask(Context context) {
        cancelDownload(context);
    }

    public void cancelDownload(Context context) {
        UpgradeState.upgrading = false;
        UpdateService.cancelDownload(context);
    }

    /**
     * 启动系统安装器安装 UpdateService 下载的文件
     */
    public void installUpdate(Context context, Uri uri) {
        // Only the URI's path is passed on, so the URI must name a local file path.
        UpdateUtils.install(context, uri.getPath());
    }

    public interface CheckCallback {
        void onCheckSuccess(int versionCode, String versionName, String updateMsg, boolean isForceUpdate);

        void onCheckError(String message);
    }

    /**
     * 下载过程监听
     */
    public interface UpgradeListener {
        void onStart(long totalSize);

        void onProgress(long currentSize, long totalSize);

        void onComplete(Uri uri);

        void onError(String message);

        void onDownloadDismiss();
    }
}
