package com.wh.authsdk;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.dalmeria.md.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;

import standin.AuthServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class AuthMinorVerifyTest {

    @Test
    public void minorWhoVerifiesGetsTimeCheck() throws Exception {
        AuthServer server = AuthServer.start(RuntimeEnvironment.getApplication());
        // A Monday morning, outside the minors' hours.
        server.setClock(Clock.fixed(LocalDateTime.of(2026, 12, 14, 10, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        AuthDialogManager manager = AuthDialogManager.getInstance();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertTrue(Start.until(() -> manager.getCurrentDialogClass() == AuthTipDialog.class));
            Start.find(manager.getCurrentDialog(splash), "立即认证").performClick();
            Dialog form = manager.getCurrentDialog(splash);
            ((EditText) Start.find(form, "请输入真实姓名")).setText("李四");
            ((EditText) Start.find(form, "请输入身份证号码")).setText("110105201501010017");
            Start.find(form, "提交认证").performClick();

            assertTrue(Start.until(() -> manager.getCurrentDialogClass() == AdultTimeOverDialog.class));
            assertTrue(server.actions.contains("v3.sdk.teenagerTime"));
        } finally {
            server.stop();
        }
    }
}
