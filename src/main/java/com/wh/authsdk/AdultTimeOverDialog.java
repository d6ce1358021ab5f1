package com.wh.authsdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 防沉迷：可玩时间已用完，只能退出游戏
 */
public class AdultTimeOverDialog extends Dialog {

    public interface OnExitListener {
        void onExit();
    }

    public AdultTimeOverDialog(Context context, String msg, final OnExitListener listener) {
        super(context);
        LinearLayout container = AuthDialogManager.createContent(this, msg);
        AuthDialogManager.addButton(container, "退出游戏", true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onExit();
            }
        });
    }
}
