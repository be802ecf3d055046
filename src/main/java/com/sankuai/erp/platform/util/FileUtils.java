/*
 * Resolves subdirectories of the app's cache and private files directories, creating them when
 * they are absent.
 */
package com.sankuai.erp.platform.util;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /**
     * 下载安装包的缓存目录，由 FileProvider 共享给安装器
     */
    public static File getCacheFolder(Context context) {
        // The upgrade folder sits under the cache directory, and the FileProvider configuration
        // must expose this same path.
        File dir = new File(context.getCacheDir(), "upgrade");
        dir.mkdirs();
        return dir;
    }

    /**
     * 应用私有文件目录下的子目录路径，创建失败返回空串
     */
    public static String getDirPath(Context context, String subDir) {
        if (context == null) {
            return "";
        }
        File dir = new File(context.getFilesDir(), subDir);
        // An existing directory skips mkdirs. Otherwise a failed mkdirs returns the empty string,
        // the same result as a null context.
        if (!dir.exists() && !dir.mkdirs()) {
            return "";
        }
        return dir.getAbsolutePath();
    }
}
