/*
 * Static helpers extract a zip stored in the app's assets into one of four storage roots and
 * record completion in the "yqqsdata" preferences. init opens the asset to take its size and skips
 * extraction when a flag keyed by that size is set; otherwise it calls unZip. unZip tries entry
 * names in the default charset, then GBK, and its inner pass writes every entry before calling
 * save to set the flag. The sharedPreferences and fileSize statics are filled by init and read by
 * save. The game_resources_extracted flag and zipContainsDirectory work without that state.
 */
package com.dalmeria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataUtils {

    /**
     * Only init sets this, and while it is null, save does nothing.
     */
    private static SharedPreferences sharedPreferences;
    public static final String DEFAULT_URL = "aHR0cHM6Ly93d3cuY2N6c2FwcC5jb20=";
    public static final String DEFAULT_MSG = "6K+l5ri45oiP55Sx6Jmr6Jmr5Yqp5omLVVDkuLvnp7vmpI0=";

    /**
     * The asset's available() count is part of the flag key, so an asset of a different size is
     * extracted again.
     */
    private static long fileSize;

    private static final String PREF_NAME = "yqqsdata";
    private static final String KEY_GAME_RESOURCES_EXTRACTED = "game_resources_extracted";

    /**
     * These values select the extraction root in unZip; any other value falls through to the
     * TYPE_DATA_DATA branch.
     */
    public static final int TYPE_DATA_DATA = 0;
    public static final int TYPE_EXTERNAL = 1;
    public static final int TYPE_ANDROID_OBB = 2;
    public static final int TYPE_ANDROID_DATA = 3;

    public static String base64Decode(String input) {
        String result = new String(Base64.decode(input, Base64.DEFAULT));
        if (result.startsWith("httq")) {
            result = "http://" + result.substring(5);
        }
        return result;
    }

    public static void init(Context context, String fileName, int type) {
        init(context, fileName, "", type);
    }

    /**
     * An IOException from opening the asset is logged and swallowed, so init returns normally;
     * extraction errors are handled inside unZip.
     */
    public static void init(Context context, String fileName, String path, int zipType) {
        Log.i("cd", "init: " + fileName + " type: " + zipType + " path: " + path);
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            fileSize = inputStream.available();
            Log.i("cd", "fileSize: " + fileSize);
            inputStream.close();
            // For example, a 1048576-byte asset is checked under key "isFisrt1048576".
            if (sharedPreferences.getBoolean("isFisrt" + fileSize, false)) {
                return;
            }
            unZip(context, fileName, path, zipType);

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("cd", "e---" + e);
        }
    }

    /**
     * This flag is separate from the size-keyed one; BaseActivity reads and sets it.
     */
    public static boolean isGameResourcesExtracted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_GAME_RESOURCES_EXTRACTED, false);
    }

    public static void setGameResourcesExtracted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before the caller goes on.
        prefs.edit().putBoolean(KEY_GAME_RESOURCES_EXTRACTED, true).commit();
    }

    public static boolean isAssetFileExists(Context context, String fileName) {
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            inputStream.close();
            return true;
        } catch (IOException e) {
            // ignore
            return false;
        }
    }

    /**
     * Without init, sharedPreferences is null and nothing is stored.
     */
    public static void save(int type) {
        if (sharedPreferences != null) {
            // This is written once every entry is extracted. A run that stops partway leaves the
            // asset to be extracted again.
            sharedPreferences.edit().putBoolean("isFisrt" + fileSize, true).commit();
        }
    }

    public static final void unZip(final Context context, String assetName, String path, int zipType) {
        File file = null;
        // 获取解压目标目录
        switch (zipType) {
            case TYPE_DATA_DATA:
            default:
                // The root is the parent of getFilesDir(), which is the app's private data
                // directory.
                file = new File(context.getFilesDir().getParent(), "");
                break;
            case TYPE_EXTERNAL:
                file = Environment.getExternalStorageDirectory();
                break;
            case TYPE_ANDROID_OBB:
                file = new File(context.getObbDir(), "");
                break;
            case TYPE_ANDROID_DATA:
                // The root is the parent of getExternalFilesDir(""), which is this app's directory
                // in external app storage.
                file = new File(context.getExternalFilesDir("").getParent(), "");
                break;
        }

        // With root /r and path "game", the target becomes /r/game.
        if (TextUtils.isEmpty(path) == false) {
            file = new File(file, path);
        }

        // Only the parent is created here; entry writes create the target and anything below it.
        file.getParentFile().mkdirs();

        // 释放zip
        Log.d("cd", "fileName: " + assetName);
        Log.d("cd", "type: " + zipType);
        Log.d("cd", "file: " + file.getAbsolutePath());
        Log.d("cd", "path--" + file.getParentFile().getParent());

        // If the first pass throws after writing some files, the GBK pass starts over and
        // overwrites them. A failure of both passes is only logged, so the caller cannot tell it
        // happened.
        try {
            // 默认编码(UTF-8)解压
            unZip(context, assetName, file, zipType, null);
        } catch (Exception e) {
            try {
                // 如果上面无法解压，使用GBK解压
                unZip(context, assetName, file, zipType, Charset.forName("GBK"));
            } catch (Exception e1) {
                Log.d("cd", e1.toString());
                e1.printStackTrace();
            }
        }
    }

    private static void unZip(final Context context,
                              String assetName,
                              File file,
                              int zipType,
                              Charset charset) throws IOException {
        ZipInputStream zipInputStream;
        // 8192 * 128 = 1048576 bytes, used both as the read buffer and as the output buffer size.
        final int BUFFER = 8192 * 128;
        if (charset == null) {
            zipInputStream = new ZipInputStream(context.getAssets().open(assetName));
        } else {
            zipInputStream = new ZipInputStream(context.getAssets().open(assetName), charset);
        }
        ZipEntry ze;

        // 读取每一个ZipEntry
        while ((ze = zipInputStream.getNextEntry()) != null) {
            // 解压文件
            File entryFile = new File(file, ze.getName());

            if (ze.isDirectory()) { // 判断是文件还是文件夹
                if (!entryFile.exists()) {
                    entryFile.mkdirs(); // 创建文件夹
                }
            } else {
                // Parents are created even for zips that list no directory entries.
                if (!entryFile.getParentFile().exists()) {
                    entryFile.getParentFile().mkdirs();
                }
                byte[] buffer = new byte[BUFFER];
                BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(entryFile), BUFFER);
                // 将ZipInputStream中的数据写入到File中
                int count = -1;
                while ((count = zipInputStream.read(buffer, 0, BUFFER)) != -1) {
                    bo.write(buffer, 0, count); // 把数据写入到文件中
                }
                bo.flush();
                bo.close();
            }
        }
        // save is reached only when every entry was written; any exception skips it.
        zipInputStream.close();
        save(zipType);
    }

    /**
     * An empty path returns false. One trailing slash is stripped, so "data/" is searched as
     * "data".
     */
    public static boolean zipContainsDirectory(Context context, String assetName, String path) {
        boolean result = false;
        if (TextUtils.isEmpty(path)) {
            return result;
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        try {
            result = zipContainsDirectory(context, assetName, path, null);
        } catch (Exception ignore) {
            try {
                result = zipContainsDirectory(context, assetName, path, Charset.forName("GBK"));
            } catch (IOException e) {
                Log.d("cd", "zipContainsDirectory failed: " + e);
            }
        }

        return result;
    }

    private static boolean zipContainsDirectory(Context context, String assetName, String path, Charset charset) throws IOException {
        ZipInputStream zipInputStream;
        if (charset == null) {
            zipInputStream = new ZipInputStream(context.getAssets().open(assetName));
        } else {
            zipInputStream = new ZipInputStream(context.getAssets().open(assetName), charset);
        }

        try {
            ZipEntry ze;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                String name = ze.getName();

                // "data" matches "data", "data/" and "data/x.png", but not "database/x".
                if (name.equals(path) || name.equals(path + "/") || name.startsWith(path + "/")) {
                    return true;
                }
            }

            return false;
        } finally {
            zipInputStream.close();
        }
    }
}
