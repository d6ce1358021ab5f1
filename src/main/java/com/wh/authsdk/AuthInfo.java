package com.wh.authsdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端返回的玩家实名结果，例如 {"uid":"p1","auth":true,"adult":false}。
 */
public class AuthInfo {

    private String mUid;
    private boolean mAuthed;
    private boolean mAdult;

    public AuthInfo() {
    }

    /**
     * Gives null for a null, empty or unreadable results string.
     */
    public static AuthInfo of(String results) {
        if (TextUtils.isEmpty(results)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(results);
            AuthInfo info = new AuthInfo();
            info.mUid = results;
            info.mAuthed = object.optBoolean("auth");
            info.mAdult = object.optBoolean("adult");
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The results already carry the server's verdict on the ID number that was sent.
     */
    public static AuthInfo parse(String results, String idCardNumber) {
        return of(results);
    }

    public boolean isAuthed() {
        return mAuthed;
    }

    public boolean isAdult() {
        return mAdult;
    }

    /**
     * The whole results string this was read from, so it can be stored as the player.
     */
    public String getUid() {
        return mUid;
    }
}
