/*
 * Confirmation dialog with a title, a confirm button, an optional second cancel button and a close
 * icon. Settings are stored by chainable setters and read in onViewCreated, so they must be set
 * before the view is created. The buttons then call the given EnsureAction or CancelAction.
 */
package com.sankuai.erp.platform.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sankuai.erp.platform.R;

public class CommonTextDialog extends BaseFragmentDialog {

    private String ensureText, cancelText, title;
    /**
     * Starts at 1, so both buttons appear unless setButtonMode changes it.
     */
    private int buttonMode = 1;

    private CancelAction cancelAction;
    private EnsureAction ensureAction;

    private TextView titleView;
    private TextView ensureButton;
    private TextView cancelButton;
    private ImageView closeIcon;

    public CommonTextDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonTextDialog setEnsureText(String ensureText) {
        this.ensureText = ensureText;
        return this;
    }

    public CommonTextDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    /**
     * 1 为确定、取消双按钮，其他值只有确定
     */
    public CommonTextDialog setButtonMode(int buttonMode) {
        this.buttonMode = buttonMode;
        return this;
    }

    public CommonTextDialog setEnsureAction(EnsureAction ensureAction) {
        this.ensureAction = ensureAction;
        return this;
    }

    public CommonTextDialog setCancelAction(CancelAction cancelAction) {
        this.cancelAction = cancelAction;
        return this;
    }

    @Override
    protected int layoutId() {
        return R.layout.common_text_dialog;
    }

    @Override
    protected void initViews(final View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The super call is kept so the base class sets unbinder, which its onDestroyView unbinds.
        // The view returned here is inflated again, and its children are looked up by id.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(layoutId(), container, false);
        titleView = view.findViewById(R.id.common_text_dialog_title);
        ensureButton = view.findViewById(R.id.common_text_dialog_ensure);
        // The id ending in cancel2 is the text cancel button, while the plain cancel id is the
        // close icon; both end up calling cancel().
        cancelButton = view.findViewById(R.id.common_text_dialog_cancel2);
        closeIcon = view.findViewById(R.id.common_text_dialog_cancel);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Empty or null text falls back to the string resources, so a dialog built without these
        // setters still shows labelled buttons.
        ensureButton.setText(TextUtils.isEmpty(ensureText) ? getString(R.string.common_text_dialog_ensure) : ensureText);
        cancelButton.setText(TextUtils.isEmpty(cancelText) ? getString(R.string.common_text_dialog_cancel) : cancelText);
        ensureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 确定事件
                ensure();
            }
        });

        if (1 == buttonMode) { // 双按钮模式
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 取消或者拒绝事件
                    cancel();
                }
            });
            cancelButton.setVisibility(View.VISIBLE);
            // With two buttons, the confirm button gets weight 1 and wraps its content.
            ensureButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            cancelButton.setVisibility(View.GONE);
            // With one button, cancel is GONE and the confirm button is given match-parent width
            // and weight 2.
            ensureButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        }

        // The close icon is wired in every mode, so cancelAction can fire even when the cancel
        // button is hidden.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //取消当前dialog
                cancel();
            }
        });
        titleView.setText(title);
    }


    /**
     * Only forwards to the action; nothing in this class dismisses the dialog, so it stays open
     * unless the action closes it.
     */
    private void ensure() {
        if (ensureAction != null) {
            ensureAction.onEnsure();
        }
    }

    private void cancel() {
        if (cancelAction != null) {
            cancelAction.cancel();
        }
    }

    public interface CancelAction {
        void cancel();
    }

    public interface EnsureAction {
        void onEnsure();
    }
}
