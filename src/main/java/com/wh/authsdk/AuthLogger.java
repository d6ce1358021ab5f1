package com.wh.authsdk;

import android.util.Log;

public final class AuthLogger {

    private AuthLogger() {
    }

    public static void print(String tag, Object obj) {
        Log.d(tag, String.valueOf(obj));
    }
}
