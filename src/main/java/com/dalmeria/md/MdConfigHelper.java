/*
 * Prepares the emulator's saved settings before launch: it finds the app's external games
 * directory, picks the ROM whose name sorts first ignoring case, and writes a binary config to
 * dataDir/files/config. seedLastBrowseAndRecent drives the whole path. generateConfig assembles
 * the bytes in memory through the write helpers, and writeConfigFiles then replaces the file in a
 * single write. Each block is a little-endian 16-bit length covering key plus payload, then a
 * 16-bit key, then the payload. The recent-content block is written only when a ROM was found, and
 * it comes before the last-directory block.
 */
package com.dalmeria.md;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * MD.emu 配置文件预填帮助类
 *
 * 向应用数据目录下的 files/config 写入 MD.emu 的二进制配置文件
 *
 * 配置二进制格式：
 *   - 文件头：0x02（1字节）
 *   - 每个配置项：[2字节长度][2字节键] + [数据内容]
 *       - 长度值 = 2（键名字节）+ 数据字节数
 *       - 键值小端序存储
 */

public final class MdConfigHelper {

    private static final String TAG = "MdConfigHelper";

    // 配置键值常量
    private static final int CFGKEY_LAST_DIR = 3;
    /**
     * Keys are written as-is by writeUInt16Le, so 116 becomes the bytes 0x74 0x00 and 3 becomes
     * 0x03 0x00.
     */
    private static final int CFGKEY_RECENT_CONTENT_V2 = 116;

    // 支持的 ROM 文件扩展名
    private static final String[] ROM_EXTENSIONS = {
            ".gen", ".md", ".smd", ".sms", ".cue", ".iso", ".chd"
    };

    private MdConfigHelper() {}

    /**
     * 遍历目录，找到文件名字母序最小的 ROM 文件
     */
    private static String findFirstRomFileName(File dir) {
        // listFiles returns null when the directory cannot be read, and the caller then leaves the
        // recent block out.
        File[] children = dir.listFiles();
        if (children == null) return null;

        String best = null;
        for (File f : children) {
            if (!f.isFile()) continue;
            String name = f.getName();
            if (!isRomFileName(name)) continue;
            // The strict less-than keeps the first-listed name among names equal ignoring case,
            // and listFiles gives no fixed order; for "b.md" and "A.gen" the result is "A.gen".
            if (best == null || name.compareToIgnoreCase(best) < 0) {
                best = name;
            }
        }
        return best;
    }

    /**
     * 生成 MD.emu 二进制配置数据
     */
    private static byte[] generateConfig(String gamesDir,
                                         String recentPath) {
        // The 256 is only the initial capacity; the stream grows for longer paths.
        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
        writeConfigHeader(out);
        // With a null or empty path the file holds just the header byte and the last-directory
        // block.
        if (recentPath != null && !recentPath.isEmpty()) {
            writeRecentContentV2(out, recentPath);
        }
        writeLastDir(out, gamesDir);
        return out.toByteArray();
    }

    private static File getInternalFilesDir(Context context) {
        // Built from dataDir rather than getFilesDir. The mkdirs result is ignored, so a directory
        // that cannot be created shows up later as an IOException from FileOutputStream, caught in
        // seedLastBrowseAndRecent.
        File dir = new File(context.getApplicationInfo().dataDir, "files");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    private static boolean isRomFileName(String fileName) {
        // Locale.US keeps lowercasing independent of the device locale, so "GAME.SMD" matches
        // ".smd"; ROM_EXTENSIONS entries must therefore stay lowercase and keep their dot.
        String lower = fileName.toLowerCase(Locale.US);
        for (String ext : ROM_EXTENSIONS) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * 预填 MD.emu 配置
     * <p>
     * 在应用数据目录的 files/config 写入二进制配置
     * <p>
     * 写入内容只有两项：
     * 1. CFGKEY_LAST_DIR（值）：游戏目录绝对路径
     * 2. CFGKEY_RECENT_CONTENT_V2（可选）：最小字母序的 ROM 文件绝对路径
     *
     * @param context Android 上下文，用于获取存储目录
     */
    public static void seedLastBrowseAndRecent(Context context) {
        // 游戏目录：使用 Android 标准外部私有目录（无需额外存储权限）
        File gamesDir = context.getExternalFilesDir("games");
        // Nothing is written in this case, so any existing config file stays as it was.
        if (gamesDir == null) {
            // 外部存储不可用时直接返回
            Log.e(TAG, "getExternalFilesDir(games) returned null");
            return;
        }
        // Creating the directory lets an empty install still record a valid last-directory path;
        // the block then gets no recent entry.
        if (!gamesDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            gamesDir.mkdirs();
        }

        String gamesDirPath = gamesDir.getAbsolutePath();
        String recentPath = null;

        // 找到字母序最小的 ROM 文件
        String minRomName = findFirstRomFileName(gamesDir);
        if (minRomName != null) {
            recentPath = new File(gamesDir, minRomName).getAbsolutePath();
        }

        // Generation and writing share one try, so any failure is only logged and the caller
        // carries on as if seeding had succeeded.
        try {
            // 生成二进制配置数据
            byte[] configData = generateConfig(gamesDirPath, recentPath);

            // 写入 MD.emu 配置文件
            writeConfigFiles(context, configData);

            Log.i(TAG, "gamesDir=" + gamesDir.getAbsolutePath());
            Log.i(TAG, "lastDir=" + gamesDirPath);
            Log.i(TAG, "recentPath=" + recentPath);
        } catch (Exception e) {
            Log.e(TAG, "Failed to seed MD.emu config", e);
        }
    }

    /**
     * 将配置数据写入 MD.emu 的 config 文件
     */
    private static void writeConfigFiles(Context context,
                                         byte[] data) throws IOException {
        File filesDir = getInternalFilesDir(context);

        File configFile = new File(filesDir, "config");
        writeFile(configFile, data);
        Log.i(TAG, "config saved to " + configFile.getAbsolutePath());
    }

    /**
     * 写入二进制配置文件头
     */
    private static void writeConfigHeader(ByteArrayOutputStream out) {
        // The single header byte must come before every block.
        out.write(0x02);
    }

    /**
     * 写入文件
     */
    private static void writeFile(File file, byte[] data) throws IOException {
        // Passing false truncates any existing config. If write throws, the stream is still
        // closed, and the exception reaches the caller's catch.
        FileOutputStream fos = new FileOutputStream(file, false);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    /**
     * 写入上次游戏目录配置项（CFGKEY_LAST_DIR）
     */
    private static void writeLastDir(ByteArrayOutputStream out,
                                     String path) {
        // The length field counts UTF-8 bytes, not characters; a 30-byte path gives a length of
        // 32, written as 0x20 0x00, followed by key bytes 0x03 0x00.
        byte[] data = path.getBytes(StandardCharsets.UTF_8);
        writeOptionBlockHeader(out, CFGKEY_LAST_DIR, data.length);
        out.write(data, 0, data.length);
    }

    /**
     * 写入配置项块头（2字节长度 + 2字节键）
     * 长度 = 2（键名）+ 数据字节数
     */
    private static void writeOptionBlockHeader(ByteArrayOutputStream out,
                                               int key, int dataLen) {
        // The added 2 covers the key field itself, which is counted as part of the block length.
        writeUInt16Le(out, 2 + dataLen);
        writeUInt16Le(out, key);
    }

    /**
     * 写入最近游戏路径配置项（CFGKEY_RECENT_CONTENT_V2）
     */
    private static void writeRecentContentV2(ByteArrayOutputStream out,
                                             String path) {
        byte[] data = path.getBytes(StandardCharsets.UTF_8);
        // The extra 2 covers the inner length prefix written next; a 20-byte path gives outer
        // length 24, then key 116, then inner length 20, then the path bytes.
        writeOptionBlockHeader(out, CFGKEY_RECENT_CONTENT_V2, data.length + 2);
        writeUInt16Le(out, data.length);
        out.write(data, 0, data.length);
    }

    /**
     * 写入小端序 16 位无符号整数
     */
    private static void writeUInt16Le(ByteArrayOutputStream out, int value) {
        // Writes the low byte first and keeps only the low 16 bits, so 70000 would be stored as
        // 4464.
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
