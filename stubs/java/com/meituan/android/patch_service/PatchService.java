package com.meituan.android.patch_service;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in for the binary patch service (outside code). It hands the work on to jbsdiff: on a background thread the
 * bsdiff patch at the diff path is applied to the old APK and the result written to the output path; the receiver then
 * gets code 0 with the output path, or code 1 without one when the patch cannot be applied (a file that is no patch, or
 * a missing old APK).
 */
public class PatchService {

    private static final String RESULT_PATH = "result_path";

    public static void startPatch(Context context, final String oldApkPath, final String outputPath, final String diffPath,
            String tempPath, final ResultReceiver receiver) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle result = new Bundle();
                try (OutputStream out = new FileOutputStream(outputPath)) {
                    Patch.patch(Files.readAllBytes(new File(oldApkPath).toPath()),
                            Files.readAllBytes(new File(diffPath).toPath()), out);
                } catch (Exception e) {
                    receiver.send(1, result);
                    return;
                }
                result.putString(RESULT_PATH, new File(outputPath).getAbsolutePath());
                receiver.send(0, result);
            }
        }, "patch").start();
    }

    public static String getResultPath(Bundle resultData) {
        return resultData.getString(RESULT_PATH);
    }
}
