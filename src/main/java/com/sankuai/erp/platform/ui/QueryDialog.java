/*
 * Non-cancelable, indeterminate progress dialog showing a querying message. It skips both show and
 * dismiss once its activity has been collected or is finishing.
 */
package com.sankuai.erp.platform.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

public class QueryDialog extends ProgressDialog {

    /**
     * Held weakly so the dialog does not keep the activity from being collected; a cleared
     * reference counts as not alive.
     */
    private WeakReference<Activity> activityRef;

    public QueryDialog(@NonNull Activity activity) {
        super(activity);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setIndeterminate(true);
        setTitle("");
        setMessage("正在查询。。。");
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void dismiss() {
        if (isActivityAlive()) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        if (isActivityAlive()) {
            super.show();
        }
    }

    private boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing();
    }
}
