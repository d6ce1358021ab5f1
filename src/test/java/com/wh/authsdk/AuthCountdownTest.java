package com.wh.authsdk;

import static org.junit.Assert.assertNull;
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
public class AuthCountdownTest {

    @Test
    public void minorInsideHoursPlaysUntilCountdownEnds() throws Exception {
        AuthServer server = AuthServer.start(RuntimeEnvironment.getApplication());
        // A Friday, four seconds before 21:00.
        server.setClock(Clock.fixed(LocalDateTime.of(2026, 12, 11, 20, 59, 56).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        AuthDialogManager manager = AuthDialogManager.getInstance();
        try {
            new AddSdkAuthRequest(RuntimeEnvironment.getApplication(), "李四", "110105201501010017").execute();
            assertTrue(Start.until(() -> AuthPrefs.getInstance().getUid() != null));

            Robolectric.buildActivity(SplashActivity.class).setup();
            assertTrue(Start.until(() -> server.actions.contains("v3.sdk.teenagerTime")));
            Thread.sleep(800);
            Start.runFor(100);
            assertNull(manager.getCurrentDialogClass());
            assertTrue(Start.until(() -> manager.getCurrentDialogClass() == AdultTimeOverDialog.class));
        } finally {
            server.stop();
        }
    }
}
