/*
 * Downloads an upgrade APK over HttpURLConnection into the app cache folder, reporting to the
 * UpgradeManager listener and through notification id 0. startDownload and cancelDownload only
 * send intents. onStartCommand runs on the main thread and sets the cancel flag at once, while
 * onHandleIntent runs queued intents one by one on a worker thread. A cancel intent therefore
 * stops a running download at its next buffer and is itself handled afterwards.
 */
package com.sankuai.erp.platform.component.upgrade;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.sankuai.erp.platform.R;
import com.sankuai.erp.platform.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends IntentService {

    /**
     * Minimum milliseconds between notification progress updates.
     */
    public int progressInterval = 300;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private UpgradeManager.UpgradeListener listener;
    private boolean background;
    /**
     * Set by a cancel intent as soon as it arrives and checked after each buffer is written. It is
     * reset only when a start intent is handled.
     */
    private boolean cancelled;
    private String downloadUrl;

    public UpdateService() {
        super("DownloadService");
    }

    public static void startDownload(Context context, boolean needOpenWifi, String url) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction("action_start");
        intent.putExtra("url_key", url);
        // The needOpenWifi argument travels as background_key. When it is true, the service posts
        // no progress notifications.
        intent.putExtra("background_key", needOpenWifi);
        context.startService(intent);
    }

    public static void cancelDownload(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction("action_cancel");
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent returns -1 without calling super, so nothing is queued for
            // onHandleIntent.
            return -1;
        }
        if ("action_start".equals(intent.getAction())) {

        } else if ("action_cancel".equals(intent.getAction())) {
            // Set here rather than in onHandleIntent because a queued cancel would otherwise wait
            // until the running download finished.
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder = new NotificationCompat.Builder(this);
        // Read again for each intent, so a listener replaced on the manager applies to the next
        // download.
        listener = UpgradeManager.getManager().getListener();

        String appName = getString(getApplicationInfo().labelRes);
        int icon = getApplicationInfo().icon;
        notificationBuilder.setContentTitle(appName).setSmallIcon(icon);

        downloadUrl = intent.getStringExtra("url_key");
        background = intent.getBooleanExtra("background_key", false);
        if ("action_start".equals(intent.getAction())) {
            // A new download is not stopped by the cancel of an earlier one.
            cancelled = false;
        }
        // A cancel intent also gets here, with no URL. Then new URL throws, and because cancelled
        // is set, no error is reported.
        downloadFile();
    }

    private void downloadFile() {

        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(downloadUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(false);
            urlConnection.setConnectTimeout(30000);

            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Charset", "UTF-8");
            urlConnection.setRequestProperty("Accept-Encoding", "application/vnd.android.package-archive");

            // Any status other than 200, a redirect included, ends the download with an error and
            // no file.
            if (200 != urlConnection.getResponseCode()) {
                reportError("网络异常");
                return;
            }
            int length = urlConnection.getContentLength();
            File cacheFolder = FileUtils.getCacheFolder(this);
            // A fixed name, so each download replaces the previous APK.
            File file = new File(cacheFolder, UpdateInfo.APK_FILE_NAME);
            if (file.exists()) {
                file.delete();
            }
            if (listener != null) {
                listener.onStart(length);
            }
            is = urlConnection.getInputStream();
            fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[10240];
            int receivedLen = 0;
            int percent, lastPercent = 0;
            long time = System.currentTimeMillis();

            while (true) {
                int readBytes = is.read(buffer);
                if (readBytes == -1) {
                    onDownloadComplete(length, file);
                    return;
                }
                receivedLen += readBytes;
                fileOutputStream.write(buffer, 0, readBytes);
                // Long math keeps receivedLen * 100 from overflowing past about 21 MB. Example:
                // 51200 of 204800 bytes gives 25.
                percent = (int) (receivedLen * 100L / length);
                // Progress is shown only in the foreground, at most once per progressInterval, and
                // only when the percent grew since the previous buffer.
                if (!background && (System.currentTimeMillis() - time > progressInterval) && (percent > lastPercent)) {
                    time = System.currentTimeMillis();
                    updateProgress(receivedLen, length);
                }
                lastPercent = percent;
                if (cancelled) {
                    // On cancel, the partial file is deleted and notification 0 is cleared. The
                    // loop then ends without any listener call.
                    file.delete();
                    if (notificationManager != null) {
                        notificationManager.cancel(0);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad URL or a read error, reaches the listener only when the
            // download was not cancelled.
            if (!cancelled && listener != null) {
                listener.onError(getString(R.string.platform_download_failed));
            }
        } finally {
            // The streams and connection are released on every path, including the early return on
            // a non-200 status.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private void reportError(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }

    @SuppressWarnings("deprecation")
    private void onDownloadComplete(int length, File file) throws IOException {
        // setProgress(0, 0, false) removes the progress bar from the notification.
        notificationBuilder.setContentText(getString(R.string.platform_download_success)).setProgress(0, 0, false);
        Intent intent = new Intent("android.intent.action.VIEW");
        String[] command = {"chmod", "644", file.toString()};
        // chmod 644 leaves the cached file readable by everyone and writable only by its owner.
        // The process is started but not waited for.
        new ProcessBuilder(command).start();
        if (listener != null) {
            listener.onComplete(Uri.fromFile(file));
        }

        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // FLAG_UPDATE_CURRENT makes the existing request-code-0 pending intent carry this file's
        // URI.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        // The assignment replaces all flags with auto-cancel, so tapping dismisses the
        // notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // The same id 0 replaces the progress notification with the completed one.
        notificationManager.notify(0, notification);
    }

    @SuppressWarnings("deprecation")
    private void updateProgress(int progress, int total) {
        int percent = (int) (progress * 100L / total);
        notificationBuilder.setContentText(getString(R.string.platform_download_progress, percent)).setProgress(100, percent, false);
        Intent nullIntent = new Intent();
        // An empty intent with FLAG_CANCEL_CURRENT gives the progress notification a tap target
        // that opens nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nullIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(0, notificationBuilder.build());

        if (listener != null) {
            listener.onProgress(progress, total);
        }
    }
}
