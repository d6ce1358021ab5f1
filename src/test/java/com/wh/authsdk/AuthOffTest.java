package com.wh.authsdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmeria.md.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AuthServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class AuthOffTest {

    @Test
    public void noNeedAuthShowsNothingAndFailedTimeCheckIsTimeOver() throws Exception {
        AuthServer server = AuthServer.start(RuntimeEnvironment.getApplication());
        server.setSettings("no_need_auth", "", "", false, "");
        AuthDialogManager manager = AuthDialogManager.getInstance();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Start.until(() -> server.actions.contains("v3.sdk.syncAuth")));
        Start.runFor(1000);
        assertNull(manager.getCurrentDialogClass());

        // With the server gone, the public time check fails and counts as time over.
        server.stop();
        AuthSDK.getInstance().checkTeenagerGameTime();
        assertTrue(Start.until(() -> manager.getCurrentDialogClass() == AdultTimeOverDialog.class));
    }
}
