/*
 * Splash screen for the emulator build: it skips the permission check, runs DataUtils setup with
 * gdata.zip and files/games and then seeds the emulator config, and finally starts the emulator
 * activity by its class name in a new task.
 */
package com.dalmeria.md;

import android.content.Intent;

import com.dalmeria.core.BaseActivity;
import com.dalmeria.core.DataUtils;

public class SplashActivity extends BaseActivity {
    @Override
    public boolean needCheckPermission() {
        return false;
    }

    @Override
    public void doUnzip() {
        DataUtils.init(this, "gdata.zip", "files/games", DataUtils.TYPE_ANDROID_DATA);
        MdConfigHelper.seedLastBrowseAndRecent(this);
    }

    @Override
    public void doStartGame() {
        Intent i = new Intent();
        i.setClassName(this, "com.imagine.BaseActivity");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
