package com.dalmeria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PluginSite;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void download() throws Exception {
        DialogUtils.showDownloadDialog(activity, new DialogUtils.DownloadListener() {
            @Override
            public void onProgress(int percentage) {
                events.add(String.valueOf(percentage));
            }

            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onError(String errorMessage) {
                events.add(errorMessage);
            }
        });
        assertTrue(Start.until(() -> Start.dialogWith("正在下载插件") == null));
    }

    @Test
    public void reportsEachNewPercentageThenInstalls() throws Exception {
        HttpServer site = PluginSite.start(activity);
        try {
            download();
        } finally {
            site.stop(0);
        }
        assertEquals("complete", events.get(events.size() - 1));
        assertEquals("100", events.get(events.size() - 2));
        for (int i = 1; i < events.size() - 1; i++) {
            assertTrue(Integer.parseInt(events.get(i)) > Integer.parseInt(events.get(i - 1)));
        }
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(64 * 1024, new File(installer.getData().getPath()).length());
    }

    @Test
    public void unreachableSiteEndsInErrorAndToast() throws Exception {
        download();
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("插件下载失败"));
        assertEquals(events.get(0), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(DialogUtils.isAppInstalled(activity));
    }
}
