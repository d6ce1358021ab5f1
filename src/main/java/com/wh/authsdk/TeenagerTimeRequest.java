package com.wh.authsdk;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.TreeMap;

/**
 * 查询未成年玩家当前剩余的可玩时间
 */
public class TeenagerTimeRequest extends AuthRequest {

    public TeenagerTimeRequest(Context context) {
        super(context);
        action = "v3.sdk.teenagerTime";
    }

    @Override
    protected Result parseResponse(String res) {
        try {
            JSONObject object = new JSONObject(res).getJSONObject(action);
            if (!object.getBoolean("isSuccess")) {
                return new Result(object.optInt("code"), object.getString("msg"));
            }
            long remainTime = object.getJSONObject("results").getLong("remain_time");
            return new Result(200, new PlayTimeInfo(remainTime));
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
