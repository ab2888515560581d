/*
 * User calls over the inherited signed request: create from a login session, fetch the user with
 * or without detail, credit detail, setting the Alipay account, logout and an auth token.
 */
package com.lorlelio.app.api;

import com.ali.auth.third.core.model.Session;

import java.io.IOException;
import java.util.HashMap;

public class APIUser extends APIBase {

    /**
     * A null session sends an empty map, so User.Create goes out without buyer_id, mask_nick or
     * avatar.
     */
    public void createUser(Session session, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        if (session != null) {
            params.put("buyer_id", session.openId);
            params.put("mask_nick", session.nick);
            params.put("avatar", session.avatarUrl);
        }
        request("User.Create", params, callback);
    }

    public void getUser(APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        request("User.Get", params, callback);
    }

    /**
     * Same User.Get method as getUser; detail "1" is the only difference.
     */
    public void getUserDetail(APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("detail", "1");
        request("User.Get", params, callback);
    }

    public void getCreditDetail(APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        request("User.GetCreditDetail", params, callback);
    }

    public void setUserAlipay(String alipay, String alipayName, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("alipay", alipay);
        params.put("alipay_name", alipayName);
        request("User.SetAlipay", params, callback);
    }

    /**
     * Only sends User.Logout; this method does not touch the stored sid.
     */
    public void logout(APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        request("User.Logout", params, callback);
    }

    public void getAuthToken(APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        request("User.GetAuthToken", params, callback);
    }
}
