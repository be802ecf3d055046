/*
 * Holds the latest upgrade details in static fields shared across the process. saveUpdateInfo
 * fills them from a server message, rewriting http to https when config forbids plain HTTP, logs
 * them, and persists the name and message to the default SharedPreferences. loadUpdateInfo
 * restores only those two strings and stamps lastCheckTime with the current time. Every other
 * field lives only in memory and returns to its initial value when the process restarts.
 */
package com.sankuai.erp.platform.component.upgrade;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sankuai.erp.platform.AppConfig;
import com.sankuai.erp.platform.AppContext;
import com.sankuai.erp.platform.component.logging.Logger;
import com.sankuai.erp.platform.util.DateFormatter;

import java.text.MessageFormat;
import java.util.Date;

public class UpdateInfo {

    public static int maxRetries = 3;
    /**
     * The file name UpdateService uses for the downloaded APK in its cache folder.
     */
    public static String APK_FILE_NAME = "upgrade.apk";
    public static String versionName;
    public static String checksum = "";
    public static int updateLevel;
    public static String name = "erp_dual_screen";
    public static String updateMessage;
    public static boolean forceUpdate;
    public static String lastCheckTime;
    public static String appUrl;
    public static int versionCode;

    public static void saveUpdateInfo(String messagebody, String messageTitle, String app_url, int level,
            int versionCode, boolean isForceUpdate) {
        updateMessage = messagebody;
        versionName = messageTitle;
        if (!AppConfig.isHttpAllowed()) {
            appUrl = app_url != null ? app_url.replace("http://", "https://") : "";
        } else {
            appUrl = app_url;
        }
        updateLevel = level;
        UpdateInfo.versionCode = versionCode;
        forceUpdate = isForceUpdate;
        Logger.trace("UpdateInfo",
                MessageFormat.format("new versionName: {0} versionCode: {1} app_url: {2}", versionName,
                        versionCode, appUrl));
        // The title is stored as the version name and the body as the update message.
        saveToPreferences(messageTitle, messagebody);
    }

    public static void loadUpdateInfo() {
        // Name and message are kept under keys of their own: a string set does not keep their order.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        // Each default is the current in-memory value, so a missing key leaves the field
        // unchanged.
        versionName = prefs.getString("UpdateInfo_versionName", versionName);
        updateMessage = prefs.getString("UpdateInfo_updateMessage", updateMessage);

        // Records the time of this load, formatted to the minute; it is never read from
        // preferences.
        lastCheckTime = DateFormatter.format(new Date(), "yyyy-MM-dd HH:mm");
    }

    private static void saveToPreferences(String versionName, String updateMessage) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("UpdateInfo_versionName", versionName);
        prefsEditor.putString("UpdateInfo_updateMessage", updateMessage);
        // apply writes asynchronously, so a read right after saving still sees the new values
        // through the same SharedPreferences instance.
        prefsEditor.apply();
    }
}
