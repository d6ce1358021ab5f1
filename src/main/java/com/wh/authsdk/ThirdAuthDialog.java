package com.wh.authsdk;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 第三方快速认证：使用第三方应用中已实名的玩家，或自行实名认证
 */
public class ThirdAuthDialog extends Dialog {

    public ThirdAuthDialog(Context context, String msg, View.OnClickListener authListener, View.OnClickListener thirdListener) {
        super(context);
        LinearLayout container = AuthDialogManager.createContent(this, msg);
        AuthDialogManager.addButton(container, "一键快速认证", true, thirdListener);
        AuthDialogManager.addButton(container, "自行实名认证", false, authListener);
    }
}
