package com.wh.authsdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 游客提示：退出游戏或去实名认证
 */
public class AuthTipDialog extends Dialog {

    public interface AuthTipListener {
        void onExit();

        void onRetry();
    }

    public AuthTipDialog(Context context, String msg, final AuthTipListener listener) {
        super(context);
        LinearLayout container = AuthDialogManager.createContent(this, msg);
        AuthDialogManager.addButton(container, "立即认证", true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetry();
            }
        });
        AuthDialogManager.addButton(container, "退出游戏", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onExit();
            }
        });
    }
}
