package com.wh.authsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.dalmeria.md.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;

import standin.AuthServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class AuthInvalidIdTest {

    @Test
    public void invalidIdShowsServerMessageThenChecksMinorTime() throws Exception {
        AuthServer server = AuthServer.start(RuntimeEnvironment.getApplication());
        // A Monday morning, outside the minors' hours.
        server.setClock(Clock.fixed(LocalDateTime.of(2026, 12, 14, 10, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        AuthDialogManager manager = AuthDialogManager.getInstance();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertTrue(Start.until(() -> manager.getCurrentDialogClass() == AuthTipDialog.class));
            Start.find(manager.getCurrentDialog(splash), "立即认证").performClick();
            Dialog form = manager.getCurrentDialog(splash);
            ((EditText) Start.find(form, "请输入真实姓名")).setText("张三");
            // The last digit breaks the checksum.
            ((EditText) Start.find(form, "请输入身份证号码")).setText("110105194912310021");
            Start.find(form, "提交认证").performClick();

            assertTrue(Start.until(() -> manager.getCurrentDialogClass() == AdultTimeOverDialog.class));
            assertEquals("身份证号码有误，请核对后重新输入", ShadowToast.getTextOfLatestToast());
            assertTrue(server.actions.contains("v3.sdk.teenagerTime"));
        } finally {
            server.stop();
        }
    }
}
