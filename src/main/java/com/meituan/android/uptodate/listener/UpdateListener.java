/*
 * Callback contract for an update check: availability query, version result with status, and
 * download progress.
 */
package com.meituan.android.uptodate.listener;

import com.meituan.android.uptodate.model.VersionInfo;

public interface UpdateListener {
    boolean isUpdateAvailable();

    void onVersionResult(int status, VersionInfo versionInfo);

    void onDownloadProgress(long cur, long total);
}
