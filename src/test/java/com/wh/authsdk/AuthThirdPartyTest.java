package com.wh.authsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmeria.md.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.AuthServer;
import standin.Start;
import standin.ThirdPartyAuthProvider;

@RunWith(RobolectricTestRunner.class)
public class AuthThirdPartyTest {

    @Test
    public void quickVerificationStoresTheThirdPartyPlayer() throws Exception {
        AuthServer server = AuthServer.start(RuntimeEnvironment.getApplication());
        server.setSettings("need_auth", "", "", true, "com.third.party");
        String player = "{\"uid\":\"t1\",\"auth\":true,\"adult\":true}";
        ThirdPartyAuthProvider.install(RuntimeEnvironment.getApplication(), "com.third.party", player);
        AuthDialogManager manager = AuthDialogManager.getInstance();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertTrue(Start.until(() -> manager.getCurrentDialogClass() == ThirdAuthDialog.class));
            Start.find(manager.getCurrentDialog(splash), "一键快速认证").performClick();

            assertEquals(player, AuthPrefs.getInstance().getUid());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("快速认证成功"));
            assertNull(manager.getCurrentDialogClass());
        } finally {
            server.stop();
        }
    }
}
