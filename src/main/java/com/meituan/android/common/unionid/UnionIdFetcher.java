/*
 * Resolves the union id in up to three steps. It first decrypts the local copy from
 * UnionIdStorage, else asks every other installed app's UnionIdProvider, else has the supplied
 * request sender ask the server. An id found in another app is saved locally only. One from the
 * server is also pushed to the other apps' providers. Either way listeners hear of it through the
 * handler given to init. init must run first: fetch does nothing while context is null, and
 * notifyListeners posts to that handler.
 */
package com.meituan.android.common.unionid;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取 unionId：先读本地加密副本，再读其他应用的 UnionIdProvider，最后请求服务端；
 * 拿到后加密保存、写入其他应用的 provider，并在主线程通知所有监听
 */
class UnionIdFetcher {

    private static final String TAG = "UnionIdFetcher";
    static final String SERVER_URL = "http://unionid.example/api/unionid";

    /**
     * Set by init and shared by every static method below.
     */
    private static Context context;
    private static Handler handler;

    static void init(Context appContext, Handler mainHandler) {
        context = appContext;
        handler = mainHandler;
    }

    /**
     * Returns an empty string both when nothing is stored and when decryption fails, so callers
     * cannot tell the two apart.
     */
    static String getUnionId(Context appContext) {
        String stored = UnionIdStorage.getInstance(appContext).getUnionId();
        if (TextUtils.isEmpty(stored)) {
            return "";
        }
        try {
            return CryptoUtil.decrypt(stored, CryptoUtil.buildKey());
        } catch (Exception e) {
            Log.e(TAG, "decrypt unionId failed", e);
            return "";
        }
    }

    static void fetch(EnvironmentInfo environment, UnionIdListener requestSender, final List<UnionIdObserver> listeners) {
        // Before init has been called, fetch silently returns.
        if (context == null) {
            return;
        }
        String unionId = getUnionId(context);
        if (TextUtils.isEmpty(unionId)) {
            unionId = queryOtherApps();
            if (!TextUtils.isEmpty(unionId)) {
                // false: an id read from another app is stored here but not written back to the
                // other apps.
                save(unionId, false);
            }
        }
        // An id found locally or in another app is delivered at once, and no server request is
        // made.
        if (!TextUtils.isEmpty(unionId)) {
            notifyListeners(unionId, listeners);
            return;
        }
        // Without an environment or a sender there is no server path, and listeners hear nothing.
        if (environment == null || requestSender == null) {
            return;
        }
        // The callback's thread depends on the sender; save runs there, and notifyListeners then
        // hops to the handler.
        requestSender.sendRequest(SERVER_URL, environment.getDeviceInfo(), new UnionIdListener.Callback() {
            @Override
            public void onUnionId(String id) {
                // An empty server answer is dropped, with nothing saved and no notification.
                if (!TextUtils.isEmpty(id)) {
                    save(id, true);
                    notifyListeners(id, listeners);
                }
            }
        });
    }

    /**
     * Every installed package except this app's own.
     */
    private static List<String> otherPackages() {
        List<String> packages = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (!context.getPackageName().equals(info.packageName)) {
                packages.add(info.packageName);
            }
        }
        return packages;
    }

    /** The id another app shares through its provider (kept there encrypted). */
    private static String queryOtherApps() {
        // Packages are tried in the order the package manager lists them, and the first non-empty
        // decrypted id wins. A provider that is absent, throws, or yields undecryptable text is
        // logged and skipped; if none answers, the result is an empty string.
        for (String pkg : otherPackages()) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(UnionIdProvider.buildUri(pkg, 0), null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String id = CryptoUtil.decrypt(cursor.getString(0), CryptoUtil.buildKey());
                    if (!TextUtils.isEmpty(id)) {
                        return id;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "query " + pkg + " failed", e);
            } finally {
                // Closing in finally releases the cursor even when the query or decryption throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "";
    }

    /**
     * Stores only the encrypted form locally. When share is true, the same ciphertext goes to each
     * other app under the key unionid, and one app's failure does not stop the rest. An encryption
     * failure skips both steps.
     */
    private static void save(String unionId, boolean share) {
        try {
            String encrypted = CryptoUtil.encrypt(unionId, CryptoUtil.buildKey());
            UnionIdStorage.getInstance(context).setUnionId(encrypted);
            if (share) {
                ContentValues values = new ContentValues();
                values.put("unionid", encrypted);
                for (String pkg : otherPackages()) {
                    try {
                        context.getContentResolver().update(UnionIdProvider.buildUri(pkg, 1), values, null, null);
                    } catch (Exception e) {
                        Log.e(TAG, "share with " + pkg + " failed", e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "save unionId failed", e);
        }
    }

    /**
     * Copies the list under its lock, so the loop that later runs on the handler thread iterates a
     * snapshot that later additions or removals cannot disturb.
     */
    private static void notifyListeners(final String unionId, List<UnionIdObserver> listeners) {
        final List<UnionIdObserver> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (UnionIdObserver observer : copy) {
                    observer.onUnionIdUpdated(unionId);
                }
            }
        });
    }
}
