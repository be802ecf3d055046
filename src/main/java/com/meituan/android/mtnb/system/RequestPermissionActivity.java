/*
 * Requests contact read and write permissions and reports the outcome to a listener passed in
 * through PendingObjectStore. The caller must store the listener there and put its key in the
 * request_contacts_permission intent extra. onCreate takes the listener and requests at once, and
 * the result callback notifies the listener, then finishes the activity.
 */
package com.meituan.android.mtnb.system;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.meituan.android.mtnb.PendingObjectStore;

public class RequestPermissionActivity extends Activity {

    private PermissionResultListener resultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // Take removes the entry; a missing key or an object that is not a listener leaves
            // resultListener null, so the result is not reported.
            Object listener = PendingObjectStore.take(getIntent().getStringExtra("request_contacts_permission"));
            if (listener instanceof PermissionResultListener) {
                resultListener = (PermissionResultListener) listener;
            }
        }
        requestPermissions();
    }

    /**
     * 意义：动态申请需要的权限（WRITE_CONTACTS, READ_CONTACTS）
     */
    private void requestPermissions() {
        String[] permissions = {Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CONTACTS};
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 0, which requestPermissions uses, is handled; other codes neither notify nor
        // finish.
        switch (requestCode) {
            case 0: {
                if (PermissionUtils.allGranted(grantResults)) {
                    //已授权
                    notifyResult(true);

                } else {
                    //权限被拒
                    notifyResult(false);
                }
                finish();
                break;
            }
        }
    }

    private void notifyResult(boolean result) {
        if (resultListener != null) {
            resultListener.onPermissionResult(result);
        }
    }
}
