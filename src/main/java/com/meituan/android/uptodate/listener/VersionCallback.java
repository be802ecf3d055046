/*
 * Single-method callback through which a VersionInfo result is handed to the caller.
 */
package com.meituan.android.uptodate.listener;

import com.meituan.android.uptodate.model.VersionInfo;

public interface VersionCallback {
    void onVersionInfo(VersionInfo versionInfo);
}
