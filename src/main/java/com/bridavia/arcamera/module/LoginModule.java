/*
 * WeChat login through the app's server: the authorization code from WXEntryActivity becomes an
 * openid, which is stored as the logged-in client id; the VIP status of that id is what the
 * CallBackListener receives.
 */
package com.bridavia.arcamera.module;

import com.bridavia.arcamera.base.BaseApplication;

import org.json.JSONObject;

public class LoginModule {

    public static void getWXLoginOpenid(String code, CallBackListener cb) {
        VipModule.execute(cb, () -> {
            String openid = VipModule.post("login/wx", new JSONObject().put("code", code)).getString("openid");
            BaseApplication.Login(openid);
            return new String[]{VipModule.vipStatus(openid)};
        });
    }
}
