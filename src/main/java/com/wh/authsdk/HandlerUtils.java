package com.wh.authsdk;

import android.os.Handler;

public final class HandlerUtils {

    private HandlerUtils() {
    }

    public static void post(Handler handler, Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Handler handler, Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
