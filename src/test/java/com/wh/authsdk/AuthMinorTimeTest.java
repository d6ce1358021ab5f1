package com.wh.authsdk;

import static org.junit.Assert.assertTrue;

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
public class AuthMinorTimeTest {

    @Test
    public void storedMinorOutsideHoursGetsTimeOver() throws Exception {
        AuthServer server = AuthServer.start(RuntimeEnvironment.getApplication());
        // A Saturday afternoon, outside 20:00 to 21:00.
        server.setClock(Clock.fixed(LocalDateTime.of(2026, 12, 12, 15, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        try {
            new AddSdkAuthRequest(RuntimeEnvironment.getApplication(), "李四", "110105201501010017").execute();
            assertTrue(Start.until(() -> AuthPrefs.getInstance().getUid() != null));

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertTrue(Start.until(() -> AuthDialogManager.getInstance().getCurrentDialogClass() == AdultTimeOverDialog.class));
            String texts = Start.texts(AuthDialogManager.getInstance().getCurrentDialog(splash).getWindow().getDecorView());
            assertTrue(texts.contains("20:00-21:00"));
        } finally {
            server.stop();
        }
    }
}
