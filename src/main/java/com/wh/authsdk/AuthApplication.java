package com.wh.authsdk;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AuthApplication extends Application {

    private static AuthApplication mIns;

    public static AuthApplication getIns() {
        return mIns;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIns = this;
        AuthSDK.getInstance().init(this);
    }

    /**
     * 清单 application 的 meta-data authsdk_vs，缺省为 false。
     */
    public boolean isVs() {
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getBoolean("authsdk_vs", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
