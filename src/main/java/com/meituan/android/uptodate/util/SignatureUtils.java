/*
 * Reads the signing certificates of an APK file on disk through PackageManager and reduces them to
 * the MD5 hex of the first signature with bytes. getFileSignature chains getApkSignatures and
 * signaturesToMd5, giving an empty string when they fail.
 */
package com.meituan.android.uptodate.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.Nullable;

import java.io.File;

public class SignatureUtils {


    static String TAG = "FileSignatureUtils ";

    /**
     * 得到MD5签名
     */
    @Nullable
    public static String getFileSignature(Context context, File file) {
        // Stays empty if anything throws; the result can still be null when the MD5 helper returns
        // null.
        String sign = "";
        try {
            Signature sigs[] = getApkSignatures(context, file);
            sign = SignatureUtils.signaturesToMd5(sigs);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * 获取md5签名
     */
    private static String signaturesToMd5(Signature[] signs) {
        try {
            // Only the first signature with non-null bytes is hashed; an empty array gives an
            // empty string, and a null array throws here and is caught.
            for (Signature sig : signs) {
                byte[] signatureBytes = sig.toByteArray();
                if (signatureBytes != null) {
                    return FileHashUtils.toMd5Hex(signatureBytes);
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            // On failure no hash is known, as in getFileSignature.
            return "";
        }
    }

    /**
     * 获取apk签名
     *
     * @param apk     签名文件
     */

    public static @android.support.annotation.Nullable
    Signature[] getApkSignatures(Context context, File apk) {
        PackageManager packageManager = context.getPackageManager();
        // A missing file returns null without asking PackageManager.
        if (apk.exists()) {
            try {
                PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);

                // If the archive could not be parsed, this dereference throws, is caught, and the
                // method returns null.
                packageArchiveInfo.applicationInfo.sourceDir = apk.getAbsolutePath();
                packageArchiveInfo.applicationInfo.publicSourceDir = apk.getAbsolutePath();
                return packageArchiveInfo.signatures;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


}
