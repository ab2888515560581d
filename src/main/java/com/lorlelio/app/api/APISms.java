/*
 * Sends a verification code to a phone number and checks a code against it, both through the
 * inherited signed request; telephone and code are sent as given.
 */
package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

public class APISms extends APIBase {

    public void sendCode(String telephone, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", telephone);
        request("Sms.SendCode", params, callback);
    }

    public void checkCode(String telephone, String code, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", telephone);
        params.put("code", code);
        request("Sms.CheckCode", params, callback);
    }

}
