/*
 * Derives every update file path from one update folder under the app cache directory, which each
 * path getter creates on demand. It also keeps two update settings in the update_pref preferences.
 * Download, patch and install code share these paths: the downloaded package, the patch, the
 * patched output and a temp file.
 */
package com.meituan.android.uptodate.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 更新包相关的文件与目录；下载目录在缓存目录下的 update 中，由 FileProvider 共享给安装器
 */
public class UpdateFileUtils {

    private static final String PREFS = "update_pref";

    public static String getDownloadDir(Context context) {
        File dir = new File(context.getCacheDir(), "update");
        // mkdirs runs on every call, so any path returned below points into an existing folder.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getApkPath(Context context) {
        return new File(getDownloadDir(context), "update.apk").getAbsolutePath();
    }

    public static String getDiffPath(Context context) {
        return new File(getDownloadDir(context), "update.patch").getAbsolutePath();
    }

    public static String getPatchOutputPath(Context context) {
        return new File(getDownloadDir(context), "patched.apk").getAbsolutePath();
    }

    public static String getPatchTempPath(Context context) {
        return new File(getDownloadDir(context), "patch.tmp").getAbsolutePath();
    }

    /**
     * 当前安装的安装包，用作差分合并的旧包；不存在时为 null
     */
    public static File getSourceApk(Context context, boolean installed) {
        // Returns null rather than a missing File, so callers can tell there is no source package.
        File apk = new File(getSourceApkPath(context, installed));
        return apk.exists() ? apk : null;
    }

    public static String getSourceApkPath(Context context, boolean installed) {
        // The package path from ApplicationInfo.sourceDir.
        return context.getApplicationInfo().sourceDir;
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 删除下载的差分包；keepApk 为 false 时一并删除下载的安装包
     */
    public static void deleteDownloads(Context context, boolean keepApk) {
        // File.delete just returns false for a missing file, so deleting absent downloads raises
        // nothing.
        new File(getDiffPath(context)).delete();
        if (!keepApk) {
            new File(getApkPath(context)).delete();
        }
    }

    /**
     * Removes the patch temp and output files, leaving the downloads in place.
     */
    public static void clearPatchCache(Context context) {
        new File(getPatchTempPath(context)).delete();
        new File(getPatchOutputPath(context)).delete();
    }

    public static void deleteFile(Context context, String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    public static String getCacheKey(Context context) {
        // Empty string when no cache key has been stored.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("cache_key", "");
    }

    public static void setReadCache(Context context, boolean readCache) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("read_cache", readCache).apply();
    }
}
