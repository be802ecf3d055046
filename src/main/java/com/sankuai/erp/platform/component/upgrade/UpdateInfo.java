package com.sankuai.erp.platform.component.upgrade;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sankuai.erp.platform.AppConfig;
import com.sankuai.erp.platform.AppContext;
import com.sankuai.erp.platform.component.logging.Logger;
import com.sankuai.erp.platform.util.DateFormatter;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class UpdateInfo {

    public static int maxRetries;
    public static String APK_FILE_NAME;
    public static String versionName;
    public static String checksum;
    public static int updateLevel;
    public static String name;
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
        saveToPreferences(messageTitle, messagebody);
    }

    public static void loadUpdateInfo() {
        Set<String> updateInfoSet = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext())
                .getStringSet("UpdateInfo",
                        null);

        if (updateInfoSet != null) {
            Iterator<String> it = updateInfoSet.iterator();
            if (it.hasNext()) {
                versionName = it.next();
            }
            if (it.hasNext()) {
                updateMessage = it.next();
            }
        }

        lastCheckTime = DateFormatter.format(new Date(), "yyyy-MM-dd HH:mm");
    }

    private static void saveToPreferences(String versionName, String updateMessage) {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        Set<String> values = new HashSet<>();
        values.add(versionName);
        values.add(updateMessage);
        prefsEditor.putStringSet("UpdateInfo", values);
        prefsEditor.apply();
    }
}
