/*
 * Runs an app self-update from version check to a ready APK. An async check delivers a VersionInfo
 * to a callback, handleVersionInfo stores it and tells the listener the update's status, and
 * performUpdate then starts a download. A diff package is preferred when VersionInfo carries one
 * and a background development-mode check passes; a verified diff is merged by PatchService into a
 * full APK, stamped with channel data and moved to the fixed APK path. Any diff failure, checksum
 * mismatch or merge timeout falls back to downloading the full package. One process-wide instance
 * holds the shared state that every download and patch callback reads and updates, and
 * handleVersionInfo must have stored a non-null VersionInfo before performUpdate runs, because
 * performUpdate reads it without a null check.
 */
package com.meituan.android.uptodate;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.Toast;

import com.develop.mode.check.DevelopMode;
import com.meituan.android.apksig.ApkChannelWriter;
import com.meituan.android.downloadmanager.DownloadManager;
import com.meituan.android.downloadmanager.DownloadListener;
import com.meituan.android.patch_service.PatchService;
import com.meituan.android.uptodate.listener.UpdateListener;
import com.meituan.android.uptodate.listener.VersionCallback;
import com.meituan.android.uptodate.model.VersionInfo;
import com.meituan.android.uptodate.task.VersionCheckTask;
import com.meituan.android.uptodate.util.FileHashUtils;
import com.meituan.android.uptodate.util.UpdateFileUtils;
import com.meituan.android.uptodate.util.UpdateUtils;

import java.io.File;

/**
 * Lazily created singleton whose fields act as one shared state machine for the check, download
 * and patch callbacks; getInstance is the only synchronized code.
 */
public class UpdateManager {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile UpdateManager sInstance;
    /**
     * Holds the application context rather than the caller's, so the long-lived singleton does not
     * keep an Activity alive.
     */
    private Context appContext;
    private UpdateListener listener;
    /**
     * URL most recently passed to downloadApk; it is compared with the current full and diff URLs
     * to decide whether a running download belongs to an older version.
     */
    private String downloadUrl;
    /**
     * Numeric status code that is also passed to onVersionResult: 4 once a download reports its
     * length, 5 after a download ends or fails, 6 while a diff is being merged, and 7 once merging
     * ends or is abandoned; it starts at 0.
     */
    private int state;
    private VersionInfo versionInfo;
    /**
     * Set when a download fails, times out, finishes as a full package or is cancelled as stale;
     * while it is true, performUpdate and handleVersionInfo skip the stale-download cancel.
     * downloadApk clears it.
     */
    private boolean downloadAborted;
    /**
     * When true, listener notifications and toasts are suppressed; performUpdate stores it so that
     * callbacks fired later still honour it.
     */
    private boolean silent;
    /**
     * Set by cancel and cleared by downloadApk and unregister; while it is true, some listener
     * notifications and the post-patch install prompt are skipped.
     */
    private boolean cancelled;
    /**
     * When true, no install prompt is shown after a full download or a successful merge;
     * startUpdate sets it from its auto argument.
     */
    private boolean manual;
    private String updateSource;
    /**
     * Set by the patch timeout so that a PatchService result arriving later is ignored; onLength
     * resets it for each new download.
     */
    private boolean patchFinished = false;
    /**
     * Set when the patch result arrives so that the pending timeout does nothing; onLength resets
     * it together with patchFinished.
     */
    private boolean patchReceived = false;
    /**
     * Merge timeout of 5 * 60 * 1000 = 300000 ms, i.e. five minutes, used by applyPatch.
     */
    private static long timeoutMillis = 5 * 60 * 1000;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that first builds
     * the singleton; it carries the patch timeout.
     */
    private Handler handler = new Handler();
    private String reportType;
    private boolean autoDownload;

    /**
     *
     * @param context 用于获取 Application context
     */
    private UpdateManager(final Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The unsynchronized first check avoids locking once the instance exists, and the second check
     * under the class lock stops two threads from both constructing it. Only the first caller's
     * context is kept; later arguments are ignored.
     */
    public static UpdateManager getInstance(final Context appContext) {
        if (sInstance == null) {
            synchronized (UpdateManager.class) {
                if (sInstance == null) {
                    sInstance = new UpdateManager(appContext);
                }
            }
        }
        return sInstance;
    }

    /**
     * 检查更新, 异步执行
     *
     * @param versionCode 版本号
     * @param appKey AppKey
     * @param channel 渠道
     * @param callback 结果回调
     */
    public void checkUpdate(int versionCode, final String appKey,
                            final String channel, final long timestamp, final long walleX, boolean autoDownload, final VersionCallback callback) {
        // A missing callback, appKey or channel returns silently and the callback is never
        // invoked.
        if (callback == null || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(channel)) {
            return;
        }
        // A non-positive versionCode is replaced by the installed package's versionCode; if that
        // lookup throws, the original value, for example 0, is passed on unchanged.
        if (versionCode <= 0) {
            try {
                versionCode = appContext.getPackageManager().
                        getPackageInfo(appContext.getPackageName(), 0).versionCode;
            } catch (Exception e) {
            }
        }
        // Passes both the autoDownload argument and the field of the same name to the task.
        VersionCheckTask task = new VersionCheckTask(appContext, versionCode,
                appKey, channel, timestamp, walleX , autoDownload, this.autoDownload) {
            @Override
            protected void onPostExecute(VersionInfo o) {
                // onPostExecute runs on the main thread and routes through deliverResult, which
                // runs the base implementation first and then hands the result, possibly null, to
                // the callback.
                deliverResult(o);
            }

            protected void deliverResult(VersionInfo result) {
                super.onPostExecute(result);
                if (callback != null) {
                    callback.onVersionInfo(result);
                }
            }
        };
        task.execute();
    }

    /**
     * Stops the download for downloadUrl and, when a listener is set, reports 5 if a download was
     * running (state 4) or 7 if a merge was running (state 6). Other states report nothing, and
     * state itself is not changed here.
     */
    public void cancel() {
        DownloadManager.getInstance(appContext).cancel(downloadUrl);
        cancelled = true;
        if (listener != null) {
            if (state == 4) {
                listener.onVersionResult(5, versionInfo);
            } else if (state == 6) {
                listener.onVersionResult(7, versionInfo);
            }
        }
    }

    /**
     * Installs whatever file sits at the fixed APK path; renameDownloadFile and a successful merge
     * are what place the new APK there.
     */
    public void installApk(final Context context) {
        UpdateUtils.install(context, UpdateFileUtils.getApkPath(context.getApplicationContext()));
    }

    public void startUpdate(boolean silent,String source,boolean auto) {
        // manual is set before performUpdate so that every completion callback triggered by this
        // update sees it.
        this.manual=auto;
        performUpdate(silent,source);
    }

    /**
     * 根据最新的版本信息执行更新
     */
    public void performUpdate(boolean slt, final String source) {
        // Stored in the field rather than only passed along, because the download and patch
        // callbacks started later read silent.
        silent = slt;

        // 正在下载的不是当前版本的包, 则取消
        if (!downloadAborted && !cancelled && !TextUtils.equals(downloadUrl, versionInfo.appHttpsUrl)) {
            // A running download survives only if its URL matches the full URL or the diff URL.
            // For example, if downloadUrl is an older version's full URL and a different diff URL
            // exists, the download is cancelled and marked aborted.
            if (versionInfo.diffInfo != null && !TextUtils.equals(downloadUrl, versionInfo.diffInfo.diffHttpsUrl)) {
                cancel();
                downloadAborted = true;
            } else if (versionInfo.diffInfo == null) {
                cancel();
                downloadAborted = true;
            }
        }
        // A merge in progress takes precedence: nothing new is started and only a non-silent call
        // re-reports 6. If no listener is set, state 6 falls through to the checks below.
        if (state == 6 && listener != null) {
            if (!slt) {
                listener.onVersionResult(6, versionInfo);
                state = 6;
            }
        } else if (UpdateUtils.isDownloaded(appContext, versionInfo.currentVersion)) {
            // 已经完成更新
            if (!slt && listener != null) {
                // An APK already downloaded for currentVersion reports 2 and skips downloading.
                listener.onVersionResult(2, versionInfo);
            }
        } else if (TextUtils.isEmpty(versionInfo.appHttpsUrl)) {
            // 没有可供下载的包
        } else if (!UpdateFileUtils.isSdCardAvailable()) {
            // 找不到SD卡, 无法进行下载
            if (!slt) {
                // Without external storage no download is attempted; the toast only appears for
                // non-silent calls.
                Toast.makeText(appContext, "找不到SD卡，请插入SD卡后再次下载", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The DevelopMode check runs off the main thread, and its result on the main thread
            // chooses between the diff and full packages.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return runCheck(params);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    deliverCheck(result);
                }

                protected Boolean runCheck(Void... params) {
                    boolean pass;
                    try {
                        // Any exception from the check counts as failing, which forces the full
                        // package.
                        pass = new DevelopMode().check();
                    } catch (Exception e) {
                        pass = false;
                    }
                    return pass;
                }

                protected void deliverCheck(Boolean pass) {
                    super.onPostExecute(pass);
                    // Even when the check passes, an empty diff URL falls back to the full URL;
                    // for example, diffInfo present with an empty diffHttpsUrl downloads
                    // appHttpsUrl.
                    if (pass) {
                        String fullUrl = versionInfo.appHttpsUrl;
                        if (versionInfo.diffInfo != null && !TextUtils.isEmpty(versionInfo.diffInfo.diffHttpsUrl)) {
                            String diffUrl = versionInfo.diffInfo.diffHttpsUrl;
                            downloadApk(diffUrl, true, source);

                        } else if (!TextUtils.isEmpty(versionInfo.appHttpsUrl)) {
                            downloadApk(fullUrl, false, source);
                        }
                    } else {
                        // 无法进行差分更新, 下载全量包
                        downloadApk(versionInfo.appHttpsUrl, false, source);
                    }
                }
            }.execute();
        }
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener and clears cancelled but leaves any download running; later callbacks
     * then skip their listener calls through their null checks.
     */
    public void unregister() {
        cancelled = false;
        if (listener != null) {
            listener = null;
        }
    }

    public void handleVersionInfo(VersionInfo info, String source) {

        // Info and source are stored even when info is null or has no update, replacing the
        // previous VersionInfo that performUpdate relies on.
        this.versionInfo = info;
        updateSource = source;
        // 如果当前有最新版本
        if (info != null && info.isUpdated) {
            // 如果正在下载的不是当前版本的包, 则取消
            if (!downloadAborted && !cancelled && !TextUtils.equals(downloadUrl, versionInfo.appHttpsUrl)) {
                // Same stale-download check as in performUpdate, applied as soon as newer version
                // info arrives.
                if (versionInfo.diffInfo != null && !TextUtils.equals(downloadUrl, versionInfo.diffInfo.diffHttpsUrl)) {
                    cancel();
                    downloadAborted = true;
                } else if (versionInfo.diffInfo == null) {
                    cancel();
                    downloadAborted = true;
                }
            }
            // A non-silent, non-cancelled call during a download (4) or merge (6) re-reports that
            // state and returns before the downloaded check.
            if (!silent && !cancelled) {
                if (state == 4 && listener != null) {
                    listener.onVersionResult(4, versionInfo);
                    state = 4;
                    return;
                } else if (state == 6 && listener != null) {
                    listener.onVersionResult(6, versionInfo);
                    state = 6;
                    return;
                }
            }
            // Stops if there is no listener or the listener says no update is available; otherwise
            // it reports 2 when the APK is already downloaded and 3 when a download is needed.
            if(listener == null || !listener.isUpdateAvailable()) return;
            if (UpdateUtils.isDownloaded(appContext, versionInfo.currentVersion)) {
                listener.onVersionResult(2, versionInfo);
            } else {
                listener.onVersionResult(3, versionInfo);
            }
        }
    }

    /**
     * Clears the abort and cancel flags and records the URL so that later stale checks compare
     * against it; the callbacks below drive state from here.
     */
    private void downloadApk(String url, final boolean isDiff, final String source) {
        downloadAborted = false;
        downloadUrl = url;
        cancelled = false;
        String pathname = UpdateFileUtils.getDownloadDir(appContext);

        DownloadManager.getInstance(appContext).download(url, pathname, source,
                "meituan_platform", new DownloadListener() {
                    @Override
                    public void onFailure() {
                        // On failure, state becomes 5 and the download is aborted; a failed diff
                        // retries the full URL without a toast, while a failed full download shows
                        // a toast unless silent.
                        state = 5;
                        downloadAborted = true;
                        if (listener != null && !silent) {
                            listener.onVersionResult(5, versionInfo);
                        }
                        if (isDiff) {
                            // 直接回退到全量包升级
                            downloadApk(versionInfo.appHttpsUrl, false, source);
                        } else {
                            if (!silent) {
                                Toast.makeText(appContext, UptodateResources.StringResources
                                                .update_download_failed, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }

                    @Override
                    public void onLength(final long contentLength) {
                        // A new download clears both patch flags so that a timeout or result from
                        // an earlier merge cannot affect this one.
                        patchFinished = false;
                        patchReceived = false;

                        if (listener != null && !silent && !cancelled) {
                            listener.onVersionResult(4, versionInfo);
                            // Kept here, since unregister may clear the field before this runs.
                            final UpdateListener current = listener;
                            // Progress is posted to the main looper through the captured listener.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    current.onDownloadProgress(63L, contentLength);
                                }
                            });
                        }
                        // State 4 is set even when silent or cancelled, so cancel and
                        // performUpdate can still see that a download is running.
                        state = 4;
                    }

                    @Override
                    public void onProgress(long rate, long writedLength) {
                        // Progress is forwarded only when not silent; cancelled is not checked
                        // here.
                        if (listener != null && !silent) {
                            listener.onDownloadProgress(rate, writedLength);
                        }
                    }

                    @Override
                    public void onTimeout() {
                        // Timeout handling mirrors onFailure, with a different toast text.
                        state = 5;
                        downloadAborted = true;
                        if (listener != null && !silent) {
                            listener.onVersionResult(5, versionInfo);
                        }
                        if (isDiff) {
                            // 直接回退到全量包升级
                            downloadApk(versionInfo.appHttpsUrl, false, source);
                        } else {
                            if (!silent) {
                                Toast.makeText(appContext, UptodateResources.StringResources
                                                .update_download_timeout, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String filepath) {
                        // An empty path is ignored and leaves state unchanged.
                        if (TextUtils.isEmpty(filepath)) {
                            return;
                        }
                        // The file is moved to the fixed diff or APK path first, because
                        // isPatchValid, applyPatch and installApk all read those fixed paths.
                        renameDownloadFile(filepath, isDiff);
                        if (listener != null && !silent) {
                            listener.onVersionResult(5, versionInfo);
                        }
                        state = 5;
                        if (isDiff) {
                            // 下载差分包成功, 检查差分包是否可用
                            if (isPatchValid(versionInfo)) {
                                // 执行差量更新
                                if (listener != null && !silent && !cancelled) {
                                    listener.onVersionResult(6, versionInfo);
                                }
                                state = 6;
                                // Locating the source APK to patch runs off the main thread; a
                                // null file means no merge is possible.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        return runCheck(params);
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        deliverCheck(result);
                                    }

                                    protected Boolean runCheck(Void... params) {
                                        boolean ready = false;
                                        File sourceFile =
                                                UpdateFileUtils.getSourceApk(appContext, true);
                                        ready = sourceFile != null;
                                        return ready;
                                    }

                                    protected void deliverCheck(Boolean ready) {
                                        super.onPostExecute(ready);
                                        if (ready) {
                                            // Passes the silent field's current value, so the
                                            // merge keeps the caller's setting.
                                            applyPatch(versionInfo, silent, source);
                                        } else {
                                            // 直接回退到全量包升级
                                            downloadApk(versionInfo.appHttpsUrl, false, source);
                                            // Without a source APK, the full download starts, the
                                            // listener gets 7, and the diff files and patch cache
                                            // are removed.
                                            if (listener != null && !silent) {
                                                listener.onVersionResult(7, versionInfo);
                                            }
                                            UpdateFileUtils.deleteDownloads(appContext, true);
                                            UpdateFileUtils.clearPatchCache(appContext);
                                            state = 7;
                                        }
                                    }
                                }.execute();
                            } else {
                                // 差分包校验失败, 抛弃
                                UpdateFileUtils.deleteDownloads(appContext, true);
                                // A diff that fails its checksum is discarded together with the
                                // patch cache before the full package is fetched.
                                UpdateFileUtils.clearPatchCache(appContext);
                                // 下载全量包
                                downloadApk(versionInfo.appHttpsUrl, false, source);
                            }
                        } else {
                            // 下载全量包成功, 终止下载状态
                            downloadAborted = true;
                            // Marking the full download aborted means later stale checks will not
                            // try to cancel a finished file; the install prompt is shown unless
                            // silent or manual.
                            if (listener != null && !silent) {
                                listener.onVersionResult(5, versionInfo);
                            }
                            state = 5;
                            if (!silent && !manual) {
                                UpdateUtils.showInstallPrompt(appContext, updateSource, versionInfo.currentVersion);
                            }
                        }
                    }
                });
    }

    /**
     * Deletes any earlier file at the destination before renaming, so the fixed path ends up
     * holding only this download.
     */
    private File renameDownloadFile(String oldPath, boolean isDiff) {
        File src = new File(oldPath);
        File dst;
        if (!isDiff) {
            dst = new File(UpdateFileUtils.getApkPath(appContext));
        } else {
            dst = new File(UpdateFileUtils.getDiffPath(appContext));
        }
        dst.delete();
        src.renameTo(dst);
        return dst;
    }

    /**
     * Returns true only when the MD5 of the file at the fixed diff path equals diffInfo.md5Diff;
     * TextUtils.equals lets null values compare without throwing.
     */
    private boolean isPatchValid(VersionInfo versionInfo) {
        String diffMd5Expected = "";
        if (versionInfo != null && versionInfo.diffInfo != null &&
                !TextUtils.isEmpty(versionInfo.diffInfo.md5Diff)) {
            diffMd5Expected = versionInfo.diffInfo.md5Diff;
        }
        String diffFilePath = UpdateFileUtils.getDiffPath(appContext);
        String diffMd5Actual = FileHashUtils.fileMd5(new File(diffFilePath));
        return TextUtils.equals(diffMd5Expected, diffMd5Actual);
    }

    private void applyPatch(final VersionInfo versionInfo, final boolean silent, final String source) {
        // All four paths are resolved on the calling thread before the timeout is armed and the
        // service is started.
        String oldApkPath = UpdateFileUtils.getSourceApkPath(appContext, true);
        String patchOutputPath = UpdateFileUtils.getPatchOutputPath(appContext);
        String diffPath = UpdateFileUtils.getDiffPath(appContext);
        String tempPath = UpdateFileUtils.getPatchTempPath(appContext);
        // The timeout and the result race each other; whichever runs first sets its flag, which
        // turns the other into a no-op.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 300000 ms with no result, the merge is treated as failed: it reports 7,
                // clears the diff files and cache, and downloads the full package.
                if (!patchReceived) {
                    patchFinished = true;
                    state = 7;
                    if (listener != null && !silent) {
                        listener.onVersionResult(7, versionInfo);
                    }
                    UpdateFileUtils.deleteDownloads(appContext, true);
                    UpdateFileUtils.clearPatchCache(appContext);
                    // patch超时, 回退到全量更新
                    downloadApk(versionInfo.appHttpsUrl, false, source);
                }
            }
        }, timeoutMillis);
        PatchService.startPatch(appContext, oldApkPath, patchOutputPath, diffPath, tempPath,
                new ResultReceiver(new Handler(appContext.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        // A result arriving after the timeout has fired is ignored entirely.
                        if (!patchFinished) {
                            // Passing null removes every pending runnable and message on this
                            // handler, including the merge timeout.
                            handler.removeCallbacksAndMessages(null);
                            patchReceived = true;

                            String newApkPathActual = null;
                            try {
                                newApkPathActual = PatchService.getResultPath(resultData);
                                String actualMd5 = FileHashUtils.fileMd5(new File(newApkPathActual));
                                String newMd5 = versionInfo.diffInfo.md5New;
                                // The merged APK must match md5New before channel data is written
                                // into it; otherwise the code reports md5new and falls back.
                                if (TextUtils.equals(newMd5, actualMd5)) {
                                    // 写入渠道信息
                                    try {
                                        VersionInfo.DiffInfo diffInfo = versionInfo.diffInfo;
                                        // Writes the channel and extra info into the merged APK;
                                        // any exception drops to the catch below, which reports it
                                        // and falls back.
                                        ApkChannelWriter.write(new File(newApkPathActual), diffInfo.channel, diffInfo.extraInfo, true);
                                        state = 7;
                                        File toFile = new File(UpdateFileUtils.getApkPath(appContext));
                                        // Moves the merged APK to the fixed path read by
                                        // installApk and isDownloaded, then removes the leftovers.
                                        new File(newApkPathActual).renameTo(toFile);

                                        UpdateFileUtils.deleteFile(appContext, newApkPathActual);
                                        UpdateFileUtils.deleteDownloads(appContext, true);
                                        UpdateFileUtils.clearPatchCache(appContext);
                                        UpdateUtils.reportPatch(appContext, "success", 1,
                                                source, reportType);
                                        // The prompt and the 7 report only happen when not silent,
                                        // cancelled or manual; otherwise the method returns
                                        // quietly with state 7.
                                        if (!silent && !cancelled && !manual) {
                                            UpdateUtils.showInstallPrompt(appContext, updateSource, versionInfo.currentVersion);
                                            if (listener != null && !silent) {
                                                listener.onVersionResult(7, versionInfo);
                                                return;
                                            }
                                        }
                                        return;
                                    } catch (Exception e1) {
                                        // walle 写入失败, 回退走全量
                                        UpdateUtils.reportException(appContext, e1, source);
                                        UpdateUtils.reportPatch(appContext, "walle", 0,
                                                source, reportType);
                                    }
                                } else {
                                    // patch结果验证失败, 回退走全量
                                    UpdateUtils.reportPatch(appContext, "md5new",
                                            0, source, reportType);
                                }
                            } catch (Exception e2) {
                                // patch失败, 回退走全量
                                UpdateUtils.reportException(appContext, e2, source);
                                UpdateUtils.reportPatch(appContext, "dopatch",
                                        0, source, reportType);
                            }
                            // patch产物验证失败, 回退走全量
                            if (listener != null && !silent) {
                                // Every failure above reaches this point: it reports 7, deletes
                                // the patch output, diff files and cache, then restarts with the
                                // full package.
                                listener.onVersionResult(7, versionInfo);
                            }
                            state = 7;
                            // 差分合并失败, 删除差分包等文件
                            String outputPath = UpdateFileUtils.getPatchOutputPath(appContext);
                            UpdateFileUtils.deleteFile(appContext, outputPath);
                            UpdateFileUtils.deleteDownloads(appContext, true);
                            UpdateFileUtils.clearPatchCache(appContext);
                            // patch失败, 回退到全量更新
                            downloadApk(versionInfo.appHttpsUrl, false, source);
                        }
                    }
                });
    }
}
