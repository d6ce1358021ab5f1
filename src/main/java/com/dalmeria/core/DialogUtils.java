package com.dalmeria.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DialogUtils {

    // 清单 application 中 meta-data 的键名
    private static final String META_PLUGIN_PACKAGE = "plugin_package";
    private static final String META_PLUGIN_URL = "plugin_url";

    private DialogUtils() {
    }

    public interface OnExitListener {
        void onExit();
    }

    public interface OnExtractListener {
        void onExtract();
    }

    public interface DownloadListener {
        void onProgress(int percentage);

        void onComplete();

        void onError(String errorMessage);
    }

    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context) {
        String packageName = getMetaData(context, META_PLUGIN_PACKAGE);
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showAppDialog(Context context, OnExitListener exitListener, OnExtractListener extractListener) {
        AppDialog.showAppDialog(context, exitListener, extractListener);
    }

    /**
     * The red button of AppDialog, with white text.
     */
    static TextView createButton(Context context, String text) {
        TextView button = AppDialog.createTextView(context, new SpannableString(text), 14, false, 0xFFFFFFFF);
        GradientDrawable buttonBg = new GradientDrawable();
        buttonBg.setColor(0xFFDC5342);
        buttonBg.setCornerRadius(AppDialog.dpToPx(context, 13));
        button.setBackground(buttonBg);
        button.setGravity(Gravity.CENTER);
        return button;
    }

    /**
     * A white rounded card like AppDialog's: the text above the given view.
     */
    static LinearLayout createCard(Context context, CharSequence text, View view) {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = AppDialog.dpToPx(context, 24);
        container.setPadding(padding, padding, padding, AppDialog.dpToPx(context, 16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(AppDialog.dpToPx(context, 8));
        container.setBackground(background);

        TextView contentTv = AppDialog.createTextView(context, new SpannableString(text), 16, false, 0xFF333333);
        contentTv.setGravity(Gravity.CENTER);
        contentTv.setLineSpacing(0, 1.2f);
        contentTv.setPadding(0, 0, 0, AppDialog.dpToPx(context, 16));
        container.addView(contentTv);
        container.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppDialog.dpToPx(context, 35)));
        return container;
    }

    private static AlertDialog createDialog(Context context, String text, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
        builder.setView(createCard(context, text, view));
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        return dialog;
    }

    public static void showExtractDialog(Context context, final OnExtractListener listener) {
        TextView button = createButton(context, "开始解压");
        final AlertDialog dialog = createDialog(context, "插件已安装，请解压游戏文件后开始游戏", button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    // Unpacking is slow, so it runs on a worker thread as unzip() does.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onExtract();
                        }
                    }).start();
                }
            }
        });
        dialog.show();
    }

    public static void showDownloadDialog(final Context context, final DownloadListener listener) {
        final ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        final AlertDialog dialog = createDialog(context, "正在下载插件，请稍候...", progressBar);
        dialog.show();

        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = getMetaData(context, META_PLUGIN_URL);
                if (TextUtils.isEmpty(url)) {
                    url = DataUtils.base64Decode(DataUtils.DEFAULT_URL);
                }
                final File file = new File(context.getExternalCacheDir(), "plugin.apk");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode());
                    }
                    long total = connection.getContentLengthLong();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int last = -1;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        done += count;
                        final int percentage = total > 0 ? (int) (done * 100 / total) : 0;
                        // Only a new percentage is reported, not every buffer.
                        if (percentage != last) {
                            last = percentage;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(percentage);
                                    listener.onProgress(percentage);
                                }
                            });
                        }
                    }
                    out.close();
                    in.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            listener.onComplete();
                            // 交给系统安装器安装插件
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Lets the file:// address through on Android 7 and later.
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                            context.startActivity(intent);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String message = "插件下载失败：" + e.getMessage();
                            dialog.dismiss();
                            listener.onError(message);
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
