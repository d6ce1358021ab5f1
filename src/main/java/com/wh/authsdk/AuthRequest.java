package com.wh.authsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * 实名服务的请求基类：参数以表单形式 POST 到清单 meta-data authsdk_server_url 所指的地址，
 * 应答是以 action 为键的 JSON。
 */
public abstract class AuthRequest {

    public static final Result ERROR_RESULT = new Result(-1, "网络请求失败，请检查网络后重试");

    protected String action;
    protected String packageName;
    protected Context mContext;
    private RequestCallback mCallback;

    public interface RequestCallback {
        void onFailure(int errCode, String msg);

        void onSuccess(Object obj);
    }

    public static class Result {
        final int code;
        final Object data;

        public Result(int code, Object data) {
            this.code = code;
            this.data = data;
        }
    }

    public AuthRequest(Context context) {
        mContext = context;
        packageName = context.getPackageName();
    }

    public void setCallback(RequestCallback callback) {
        mCallback = callback;
    }

    protected abstract Result parseResponse(String res);

    protected abstract void fillParams(TreeMap<String, Object> params);

    /**
     * 敏感字段的传输编码（UTF-8 后 Base64）
     */
    protected String encrypt(String value) throws Exception {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Runs on a background thread; the callback is called on the main thread.
     */
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result;
                try {
                    result = parseResponse(post());
                } catch (Exception e) {
                    AuthLogger.print("AuthRequest", e);
                    result = ERROR_RESULT;
                }
                final Result res = result;
                HandlerUtils.post(new Handler(Looper.getMainLooper()), new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback == null) {
                            return;
                        }
                        if (res.code == 200) {
                            mCallback.onSuccess(res.data);
                        } else {
                            mCallback.onFailure(res.code, String.valueOf(res.data));
                        }
                    }
                });
            }
        }).start();
    }

    private String post() throws IOException, PackageManager.NameNotFoundException {
        TreeMap<String, Object> params = new TreeMap<>();
        params.put("action", action);
        fillParams(params);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        Bundle metaData = mContext.getPackageManager()
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
        HttpURLConnection connection = (HttpURLConnection) new URL(metaData.getString("authsdk_server_url")).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        out.close();

        InputStream in = connection.getInputStream();
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            res.write(buffer, 0, count);
        }
        in.close();
        return res.toString("UTF-8");
    }
}
