package com.wh.authsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.dalmeria.md.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.AuthServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class AuthGuestFlowTest {

    @Test
    public void guestIsAskedToVerifyAndAnAdultIdVerifies() throws Exception {
        AuthServer server = AuthServer.start(RuntimeEnvironment.getApplication());
        AuthDialogManager manager = AuthDialogManager.getInstance();
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            assertTrue(Start.until(() -> manager.getCurrentDialogClass() == AuthTipDialog.class));

            // The dialog lost with its activity comes back on the next one's resume.
            splash.pause().stop().destroy();
            Activity game = Robolectric.buildActivity(com.imagine.BaseActivity.class).setup().get();
            assertTrue(Start.until(() -> manager.findDialog(game, AuthTipDialog.class) != null));
            Dialog tip = manager.getCurrentDialog(game);
            assertTrue(tip.isShowing());

            Start.find(tip, "立即认证").performClick();
            Dialog form = manager.getCurrentDialog(game);
            assertTrue(form instanceof AuthRequiredDialog);
            assertFalse(tip.isShowing());

            ((EditText) Start.find(form, "请输入真实姓名")).setText("张三");
            Start.find(form, "提交认证").performClick();
            Start.runFor(300);
            assertEquals("请填写真实姓名和身份证号码", ShadowToast.getTextOfLatestToast());
            assertFalse(server.actions.contains("v3.sdk.addSdkAuth"));

            ((EditText) Start.find(form, "请输入身份证号码")).setText("11010519491231002X");
            Start.find(form, "提交认证").performClick();
            assertTrue(Start.until(() -> "实名认证成功".equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(AuthInfo.of(AuthPrefs.getInstance().getUid()).isAdult());
            Start.runFor(1000);
            assertNull(manager.getCurrentDialogClass());
            assertFalse(form.isShowing());
        } finally {
            server.stop();
        }
    }
}
