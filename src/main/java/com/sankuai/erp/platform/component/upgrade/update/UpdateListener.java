/*
 * Default update listener that reports no pending update and ignores download progress. It routes
 * each version result code to a protected hook that subclasses may override. Only the dismissal
 * hook acts, by calling AppUpdateManager.dismissUpdate.
 */
package com.sankuai.erp.platform.component.upgrade.update;

import com.meituan.android.uptodate.model.VersionInfo;

public class UpdateListener implements com.meituan.android.uptodate.listener.UpdateListener {
    @Override
    public boolean isUpdateAvailable() {
        return false;
    }

    @Override
    public void onDownloadProgress(long currentSize, long totalSize) {

    }

    @Override
    public void onVersionResult(int result, VersionInfo versionInfo) {
        // Code 2 goes to onNewVersion, 3 to onNoUpdate, 4 to onDownloadFinished and 5 to
        // onUpdateDismissed; any other code is ignored.
        switch (result) {
            case 2:
                onNewVersion(versionInfo);
                break;
            case 3:
                onNoUpdate(versionInfo);
                break;
            case 5:
                onUpdateDismissed(versionInfo);
                break;
            case 4:
                onDownloadFinished(versionInfo);
                break;
        }
    }

    protected void onNewVersion(VersionInfo versionInfo) {
    }

    protected void onUpdateDismissed(VersionInfo versionInfo) {
        AppUpdateManager.dismissUpdate();
    }

    protected void onDownloadFinished(VersionInfo versionInfo) {
    }

    protected void onNoUpdate(VersionInfo versionInfo) {
    }


}
