/*
 * Base fragment that inflates the subclass's layoutId and binds ButterKnife views once the view
 * exists. It also turns show and hide changes into onShown and onHidden calls. A subclass supplies
 * layoutId and can hook onViewBound, onShown and onHidden. The binding made in onViewCreated is
 * released in onDestroyView.
 */
package com.sankuai.erp.platform.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BaseFragment extends Fragment {

    private Unbinder unbinder;
    private ProgressDialog progressDialog;

    /**
     * Mirrors the last value passed to onHiddenChanged, so subclasses can check visibility outside
     * the callbacks.
     */
    protected boolean hidden;

    private View inflateLayout(LayoutInflater inflater, ViewGroup container, int layoutId) {
        try {
            return inflater.inflate(layoutId, container, false);
        } catch (Exception e) {
            // The layout id is added to the message so a failed inflate names the resource that
            // caused it.
            throw new RuntimeException("error xml id = " + layoutId, e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflateLayout(inflater, container, layoutId());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewBound runs only after binding, so subclasses can already use their bound view
        // fields inside it.
        unbinder = ButterKnife.bind(this, view);
        onViewBound();
    }

    protected void onViewBound() {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (!hidden) {
            onShown();
        } else {
            onHidden();
        }
    }

    protected void onShown() {

    }

    protected void onHidden() {

    }

    protected abstract int layoutId();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
