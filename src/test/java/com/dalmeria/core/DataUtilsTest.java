package com.dalmeria.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DataUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void secondInitOfSameAssetSkipsUnpacking() {
        DataUtils.init(app, "gdata.zip", "files/games", DataUtils.TYPE_ANDROID_DATA);
        File games = new File(app.getExternalFilesDir("").getParent(), "files/games");
        File rom = new File(games, "B.gen");
        assertTrue(rom.isFile());
        assertTrue(new File(games, "save").isDirectory());

        assertTrue(rom.delete());
        DataUtils.init(app, "gdata.zip", "files/games", DataUtils.TYPE_ANDROID_DATA);
        assertFalse(rom.exists());
    }

    @Test
    public void failedWriteLeavesAssetToUnpackAgain() {
        File games = new File(app.getExternalFilesDir("").getParent(), "files/games");
        File rom = new File(games, "B.gen");
        // A folder where the second file goes makes its write fail after a.md is written.
        assertTrue(new File(rom, "x").mkdirs());
        DataUtils.init(app, "gdata.zip", "files/games", DataUtils.TYPE_ANDROID_DATA);
        assertTrue(new File(games, "a.md").isFile());

        assertTrue(new File(rom, "x").delete() && rom.delete());
        DataUtils.init(app, "gdata.zip", "files/games", DataUtils.TYPE_ANDROID_DATA);
        assertTrue(rom.isFile());
    }

    @Test
    public void zipContainsDirectoryMatchesEntriesNotPrefixes() {
        assertTrue(DataUtils.zipContainsDirectory(app, "gdata.zip", "a.md"));
        assertTrue(DataUtils.zipContainsDirectory(app, "gdata.zip", "save/"));
        assertFalse(DataUtils.zipContainsDirectory(app, "gdata.zip", "sav"));
        assertFalse(DataUtils.zipContainsDirectory(app, "gdata.zip", ""));
    }
}
