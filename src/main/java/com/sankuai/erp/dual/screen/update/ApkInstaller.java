package com.sankuai.erp.dual.screen.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.sankuai.erp.platform.AppContext;

import java.io.File;

public class ApkInstaller {
    /**
     * 开启安装界面
     *
     * @param path 安装包路径
     */
    public static void installApk(Context context, String path) {
        // Null arguments return at once without a toast.
        if (path == null || context == null) {
            return;
        }
        try {
            String realFilePath = path.replace("file://", "");
            File file = new File(realFilePath);
            // A failed download leaves no apk, and there is nothing to install.
            if (!file.exists()) {
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because the intent is started from the application context, not
            // from an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Below Android N a raw file URI is passed. From N on, a content URI comes from
            // FileProvider under the given authority, and the read grant lets the installer open
            // it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            } else {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".upgrade.fileprovider", file);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            AppContext.getContext().startActivity(i);

        } catch (Exception e) {
            // Any exception, including a file the provider cannot map, ends in a toast asking the
            // user to retry.
            Toast.makeText(context, "安装失败,请重试", Toast.LENGTH_LONG).show();
        }
    }
}
