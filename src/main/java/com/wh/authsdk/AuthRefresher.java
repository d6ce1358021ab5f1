package com.wh.authsdk;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 从第三方应用的 ContentProvider（authority 为其包名加 ".auth"）读取已实名的玩家
 */
public final class AuthRefresher {

    private AuthRefresher() {
    }

    public static void refresh() {
        String packageName = AuthPrefs.getInstance().getThirdPackageName();
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        Uri uri = Uri.parse("content://" + packageName + ".auth/user");
        Cursor cursor = null;
        try {
            cursor = AuthApplication.getIns().getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String results = cursor.getString(cursor.getColumnIndexOrThrow("auth_info"));
                AuthInfo info = AuthInfo.of(results);
                if (info != null && info.isAuthed()) {
                    AuthPrefs.getInstance().saveThirdAuthInfo(results);
                }
            }
        } catch (Exception e) {
            AuthLogger.print("AuthRefresher", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
