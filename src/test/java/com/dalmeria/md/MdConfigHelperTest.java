package com.dalmeria.md;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MdConfigHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private byte[] config() throws Exception {
        MdConfigHelper.seedLastBrowseAndRecent(app);
        return Files.readAllBytes(new File(app.getApplicationInfo().dataDir, "files/config").toPath());
    }

    private static void block(ByteArrayOutputStream out, int length, int key, byte[] data) {
        out.write(length & 0xFF);
        out.write(length >> 8);
        out.write(key);
        out.write(0);
        out.write(data, 0, data.length);
    }

    @Test
    public void withoutRomOnlyHeaderAndLastDir() throws Exception {
        byte[] dir = app.getExternalFilesDir("games").getAbsolutePath().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(0x02);
        block(expected, 2 + dir.length, 3, dir);
        assertArrayEquals(expected.toByteArray(), config());
    }

    @Test
    public void recentIsFirstRomIgnoringCase() throws Exception {
        File games = app.getExternalFilesDir("games");
        for (String name : new String[]{"B.gen", "a.md", "0.txt"}) {
            Files.write(new File(games, name).toPath(), new byte[]{1});
        }
        byte[] dir = games.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
        byte[] rom = new File(games, "a.md").getAbsolutePath().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(0x02);
        block(expected, 4 + rom.length, 116, new byte[]{(byte) rom.length, (byte) (rom.length >> 8)});
        expected.write(rom, 0, rom.length);
        block(expected, 2 + dir.length, 3, dir);
        assertArrayEquals(expected.toByteArray(), config());
    }
}
