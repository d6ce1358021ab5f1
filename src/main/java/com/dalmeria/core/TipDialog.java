package com.dalmeria.core;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 解压完成后展示 abctip 中的提示文字，关闭后才开始游戏。
 */
public class TipDialog extends Dialog {

    public interface OnCancelListener {
        void onCancel();
    }

    private OnCancelListener mCancelListener;

    public TipDialog(BaseActivity activity) {
        super(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the button closes the tip, so the game always starts through onCancel.
        setCancelable(false);

        TextView button = DialogUtils.createButton(activity, "开始游戏");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mCancelListener != null) {
                    mCancelListener.onCancel();
                }
            }
        });
        setContentView(DialogUtils.createCard(activity, activity.readStringFile("abctip"), button));
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    public void setCancelListener(OnCancelListener listener) {
        mCancelListener = listener;
    }
}
