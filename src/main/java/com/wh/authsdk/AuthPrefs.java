package com.wh.authsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthPrefs {

    private static final String PREF_NAME = "wh_auth_sdk";
    private static final String KEY_UID = "uid";
    private static final String KEY_THIRD_AUTH_UID = "third_auth_uid";
    private static final String KEY_AUTH_MODE = "auth_mode";
    private static final String KEY_AUTH_TIP_MSG = "auth_tip_msg";
    private static final String KEY_ADULT_TIME_OVER_MSG = "adult_time_over_msg";
    private static final String KEY_THIRD_AUTH_ENABLED = "third_auth_enabled";
    private static final String KEY_THIRD_PACKAGE_NAME = "third_package_name";

    private static volatile AuthPrefs mInstance;
    private final SharedPreferences mPrefs;

    private AuthPrefs(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static AuthPrefs getInstance() {
        synchronized (AuthPrefs.class) {
            if (mInstance == null) {
                mInstance = new AuthPrefs(AuthApplication.getIns());
            }
        }
        return mInstance;
    }

    public String getUid() {
        return mPrefs.getString(KEY_UID, null);
    }

    public void saveAuthInfo(String results) {
        mPrefs.edit().putString(KEY_UID, results).commit();
    }

    public String getThirdAuthUid() {
        return mPrefs.getString(KEY_THIRD_AUTH_UID, null);
    }

    public void saveThirdAuthInfo(String results) {
        mPrefs.edit().putString(KEY_THIRD_AUTH_UID, results).commit();
    }

    public String getAuthMode() {
        return mPrefs.getString(KEY_AUTH_MODE, null);
    }

    public String getAuthTipMsg() {
        return mPrefs.getString(KEY_AUTH_TIP_MSG, null);
    }

    public String getAdultTimeOverMsg() {
        return mPrefs.getString(KEY_ADULT_TIME_OVER_MSG, null);
    }

    public boolean isThirdAuthEnabled() {
        return mPrefs.getBoolean(KEY_THIRD_AUTH_ENABLED, false);
    }

    public String getThirdPackageName() {
        return mPrefs.getString(KEY_THIRD_PACKAGE_NAME, null);
    }

    /**
     * 保存同步下来的游戏实名配置
     */
    public void saveGameSettings(String authMode, String authTipMsg, String adultTimeOverMsg,
                                 boolean thirdAuthEnabled, String thirdPackageName) {
        mPrefs.edit()
                .putString(KEY_AUTH_MODE, authMode)
                .putString(KEY_AUTH_TIP_MSG, authTipMsg)
                .putString(KEY_ADULT_TIME_OVER_MSG, adultTimeOverMsg)
                .putBoolean(KEY_THIRD_AUTH_ENABLED, thirdAuthEnabled)
                .putString(KEY_THIRD_PACKAGE_NAME, thirdPackageName)
                .commit();
    }
}
