package com.wh.authsdk;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * 实名认证：填写真实姓名与身份证号码后提交
 */
public class AuthRequiredDialog extends Dialog {

    public interface OnAuthResultListener {
        void onResult(boolean success);
    }

    public AuthRequiredDialog(final Context context, boolean hasThird, final OnAuthResultListener listener, View.OnClickListener thirdListener) {
        super(context);
        LinearLayout container = AuthDialogManager.createContent(this, "根据国家相关规定，游戏用户需使用有效身份证件进行实名认证。");
        final EditText nameEt = new EditText(context);
        nameEt.setHint("请输入真实姓名");
        nameEt.setSingleLine();
        container.addView(nameEt);
        final EditText idCardEt = new EditText(context);
        idCardEt.setHint("请输入身份证号码");
        idCardEt.setSingleLine();
        container.addView(idCardEt);

        AuthDialogManager.addButton(container, "提交认证", true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEt.getText().toString().trim();
                String idCard = idCardEt.getText().toString().trim();
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
                    ToastUtils.show(context, "请填写真实姓名和身份证号码");
                    return;
                }
                AuthRequest request = new AddSdkAuthRequest(context, name, idCard);
                request.setCallback(new AuthRequest.RequestCallback() {
                    @Override
                    public void onFailure(int errCode, String msg) {
                        ToastUtils.show(context, msg);
                        listener.onResult(false);
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        ToastUtils.show(context, "实名认证成功");
                        listener.onResult(true);
                    }
                });
                request.execute();
            }
        });
        if (hasThird) {
            AuthDialogManager.addButton(container, "一键快速认证", false, thirdListener);
        }
    }
}
