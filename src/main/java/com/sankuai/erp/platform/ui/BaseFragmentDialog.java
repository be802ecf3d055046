/*
 * Base dialog fragment that builds a title-less Dialog with a transparent window background,
 * inflates the subclass layout and binds ButterKnife views. It then calls onViewBound and
 * initViews, in that order. Back presses and cancels are forwarded to optional listeners, and show
 * is skipped when the host activity is destroyed or finishing. The unbinder created in
 * onCreateView is released in onDestroyView.
 */
package com.sankuai.erp.platform.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.sankuai.erp.platform.util.ViewUtils;

public abstract class BaseFragmentDialog extends DialogFragment {

    protected Unbinder unbinder;
    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created to take effect.
     */
    protected boolean cancelOnTouchOutside;

    protected OnCancelListener cancelListener;
    protected OnPressedListener backPressedListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // The default back handling runs first; the listener, if any, is notified after
                // it.
                super.onBackPressed();
                if (null != backPressedListener) {
                    backPressedListener.onPressed();
                }
            }
        };
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflateLayout(inflater, container, layoutId());
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewBound();
        // ViewUtils.setup receives getView(), which is the view returned from onCreateView. It
        // runs after onViewBound and before initViews.
        ViewUtils.setup(getView());
        initViews(view);
    }

    // 当Activity已经关闭或者销毁的时候是不允许Fragment的show操作的，否则会抛异常
    // Can not perform this action after onSaveInstanceState
    private boolean isActivityGone() {
        Activity activity = getActivity();
        // A null activity counts as not gone, so show still goes ahead when the fragment is not
        // attached.
        return activity != null && (activity.isDestroyed() || activity.isFinishing());
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if(isActivityGone()){
            return;
        }
        super.show(manager, tag);
        // Pending transactions are run at once, so the fragment has already been added by the time
        // show returns, rather than at some later point.
        manager.executePendingTransactions();
    }

    protected void onViewBound() {

    }

    protected abstract int layoutId();

    protected abstract void initViews(View view);

    private View inflateLayout(LayoutInflater inflater, ViewGroup container, int layoutId) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (null != cancelListener) {
            cancelListener.onCancel();
        }
    }

    public interface OnCancelListener {
        void onCancel();
    }

}
