package com.meituan.android.patch_service;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the binary patch service (outside code). It does no real binary patching: the "patch" it is given is
 * taken as the whole new APK and copied to the output path, on a background thread; the receiver then gets code 0
 * with the output path, or code 1 without one when the copy fails.
 */
public class PatchService {

    private static final String RESULT_PATH = "result_path";

    public static void startPatch(Context context, String oldApkPath, final String outputPath, final String diffPath,
            String tempPath, final ResultReceiver receiver) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle result = new Bundle();
                try (InputStream in = new FileInputStream(diffPath); OutputStream out = new FileOutputStream(outputPath)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    result.putString(RESULT_PATH, new File(outputPath).getAbsolutePath());
                    receiver.send(0, result);
                } catch (IOException e) {
                    receiver.send(1, result);
                }
            }
        }, "patch").start();
    }

    public static String getResultPath(Bundle resultData) {
        return resultData.getString(RESULT_PATH);
    }
}
