/*
 * Real-name verification request. The constructor fixes the action name, and fillParams puts the
 * encrypted ID number and name, an encode flag and the package name into the parameter map.
 * parseResponse unwraps the reply stored under the action name. On success it saves the raw
 * results string to AuthPrefs and parses it into an AuthInfo, together with the ID number held
 * here.
 */
package com.wh.authsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import org.json.JSONObject;

public class AddSdkAuthRequest extends AuthRequest {

    private String realName;
    private String idCardNumber;

    public AddSdkAuthRequest(Context context, String name, String idcard) {
        super(context);
        realName = name;
        idCardNumber = idcard;
        action = "v3.sdk.addSdkAuth";
    }

    public void setIdCardNumber(String idCardNumber) {
        this.idCardNumber = idCardNumber;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }


    @Override
    protected Result parseResponse(String res) {
        try {
            JSONObject object = new JSONObject(res);
            // The status sits under a key equal to the action name, so changing action also moves
            // where the reply is read.
            object= object.getJSONObject(action);

            int code = object.optInt("code");
            // getString and getBoolean throw when msg or isSuccess is missing, which ends in
            // ERROR_RESULT; code uses optInt and defaults to 0.
            String msg = object.getString("msg");
            boolean isSuc = object.getBoolean("isSuccess");
            if (isSuc) {
                String data = object.optString("results");

                AuthPrefs.getInstance().saveAuthInfo(data);

                AuthInfo info;
                // An empty results string is still saved above and yields a blank AuthInfo.
                if (TextUtils.isEmpty(data)) {
                    info = new AuthInfo();
                } else {
                    info = AuthInfo.parse(data, idCardNumber);
                }
                // Success always reports 200, whatever code the server sent.
                return new Result(200, info);
            } else {
                return new Result(code, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ERROR_RESULT;
    }

    @Override
    protected void fillParams(TreeMap<String, Object> params) {
        try {
            // If encryption throws, the request is aborted: the ID number and name are never sent
            // in plain form, and the caller gets the failure.
            params.put("id_card_number", encrypt(idCardNumber));
            params.put("real_name", encrypt(realName));
            params.put("encode", true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        params.put("packageName", packageName);
    }
}
