package com.wh.authsdk;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.TreeMap;

/**
 * 同步游戏的实名配置与当前玩家的实名状态
 */
public class SyncAuthRequest extends AuthRequest {

    public SyncAuthRequest(Context context) {
        super(context);
        action = "v3.sdk.syncAuth";
    }

    @Override
    protected Result parseResponse(String res) {
        try {
            JSONObject object = new JSONObject(res).getJSONObject(action);
            if (!object.getBoolean("isSuccess")) {
                return new Result(object.optInt("code"), object.getString("msg"));
            }
            AuthPrefs prefs = AuthPrefs.getInstance();
            prefs.saveGameSettings(object.optString("auth_mode"), object.optString("auth_tip_msg"),
                    object.optString("adult_time_over_msg"), object.optBoolean("third_auth_enabled"),
                    object.optString("third_package_name"));
            // The server's word on the player replaces the stored one; empty means unknown.
            prefs.saveAuthInfo(object.optString("results"));
            return new Result(200, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ERROR_RESULT;
    }

    @Override
    protected void fillParams(TreeMap<String, Object> params) {
        String uid = AuthPrefs.getInstance().getUid();
        if (!TextUtils.isEmpty(uid)) {
            params.put("auth_info", uid);
        }
        params.put("packageName", packageName);
    }
}
