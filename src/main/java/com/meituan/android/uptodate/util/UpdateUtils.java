/*
 * Ties the finished download to installation. isDownloaded checks that the package at the download
 * path has the expected version code. showInstallPrompt compares its signature MD5 with the
 * expected one and, on a match, shows a dialog whose OK button calls install. Mismatches and
 * exceptions go out as asynchronous reports built by KiteflyHelper, and any error in reporting is
 * swallowed.
 */
package com.meituan.android.uptodate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.WindowManager;

import com.meituan.android.uptodate.UptodateResources;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * 安装、安装提示（含签名校验）、下载完成判断与差分/异常上报
 */
public class UpdateUtils {

    /**
     * 启动系统安装器安装 path 处的安装包
     */
    public static void install(Context context, String path) {
        File apk = new File(path);
        if (!apk.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Before Android N a file URI goes straight to the installer. From N on, a file URI in an
        // intent throws FileUriExposedException, so the file is shared through the app's
        // FileProvider with read permission granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        } else {
            // The authority is the package name plus .upgrade.fileprovider; it must match a
            // declared FileProvider or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".upgrade.fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * 下载好的安装包即是该版本
     */
    public static boolean isDownloaded(Context context, int version) {
        String path = UpdateFileUtils.getApkPath(context);
        if (!new File(path).exists()) {
            return false;
        }
        // Parses the archive without installing it; a corrupt or partial file gives null and thus
        // false. Example: a file at version code 120 checked against 121 returns false.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return info != null && info.versionCode == version;
    }

    /**
     * 下载的安装包签名与期望的签名 MD5 一致时提示安装，否则拒绝安装
     */
    public static void showInstallPrompt(final Context context, String signMd5, int version) {
        final String path = UpdateFileUtils.getApkPath(context);
        String actual = SignatureUtils.getFileSignature(context, new File(path));
        // An empty signature counts as a mismatch; the mismatch is reported under step signature
        // with result 0, and no dialog is shown.
        if (TextUtils.isEmpty(actual) || !TextUtils.equals(signMd5, actual)) {
            reportPatch(context, "signature", 0, signMd5, String.valueOf(version));
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(UptodateResources.StringResources.app_name)
                .setMessage(UptodateResources.StringResources.update_success)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        install(context, path);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The system-alert window type lets the dialog appear even when context is not an
        // Activity.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    /**
     * Adds the step name to the common parameters that KiteflyHelper builds from source, result
     * and reportType.
     */
    public static void reportPatch(Context context, String step, int result, String source, String reportType) {
        Map<String, Object> params = KiteflyHelper.buildReportParams(source, result, reportType);
        params.put("step", step);
        report(context, source, params);
    }

    public static void reportException(Context context, Exception e, String source) {
        // The full stack trace is sent as text under the key exception, with result 0 and report
        // type exception.
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        Map<String, Object> params = KiteflyHelper.buildReportParams(source, 0, "exception");
        params.put("exception", writer.toString());
        report(context, source, params);
    }

    private static void report(Context context, String source, Map<String, Object> params) {
        try {
            // Sent with reportAsync, so the caller does not wait for the report to go out.
            KiteflyHelper.createReporter(context, source).reportAsync(KiteflyHelper.createReportRequest(params));
        } catch (Exception ignore) {
            // reporting never breaks the update
        }
    }
}
