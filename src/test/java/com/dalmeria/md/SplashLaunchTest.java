package com.dalmeria.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.PluginSite;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class SplashLaunchTest {

    @Test
    public void firstLaunchDownloadsAndUnpacksSecondSkipsBoth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer site = PluginSite.start(app);
        Activity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Start.screen(first).contains("健康游戏忠告"));
        Start.runFor(1000);

        // The plugin is missing: download hands the file to the installer.
        Dialog plugin = Start.dialogWith("立即下载");
        assertNotNull(plugin);
        Start.find(plugin, "立即下载").performClick();
        final Intent[] installer = new Intent[1];
        assertTrue(Start.until(() -> (installer[0] = shadowOf(first).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        site.stop(0);

        // Once installed, the texts flip and extract unpacks the game data.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.dalmeria.plugin";
        shadowOf(app.getPackageManager()).installPackage(info);
        Start.runFor(600);
        assertTrue(Start.texts(plugin.getWindow().getDecorView()).contains("插件解压"));
        Start.find(plugin, "立即解压").performClick();
        Start.find(Start.dialogWith("开始解压"), "开始解压").performClick();
        assertTrue(Start.until(() -> Start.dialogWith("存档与读档") != null));
        File rom = new File(app.getExternalFilesDir("").getParent(), "files/games/a.md");
        assertTrue(rom.isFile());
        assertTrue(new File(app.getApplicationInfo().dataDir, "files/config").isFile());

        Start.find(Start.dialogWith("存档与读档"), "开始游戏").performClick();
        assertEquals("com.imagine.BaseActivity", shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A later launch neither asks for the plugin nor unpacks again.
        assertTrue(rom.delete());
        Activity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Start.until(() -> Start.dialogWith("存档与读档") != null));
        assertNull(Start.dialogWith("立即解压"));
        assertFalse(rom.exists());
        Start.find(Start.dialogWith("存档与读档"), "开始游戏").performClick();
        assertEquals("com.imagine.BaseActivity", shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
