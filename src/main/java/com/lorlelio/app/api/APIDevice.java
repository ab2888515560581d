/*
 * Registers the device with the API server, fetches the server clock offset and asks for a launch
 * alert, all through the inherited signed request.
 */
package com.lorlelio.app.api;

import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.util.Util;

import java.io.IOException;
import java.util.HashMap;

public class APIDevice extends APIBase {

    public void registerDevice(String deviceToken, APICallback callback) throws IOException {

        HashMap<String, String> params = new HashMap<>();
        // A null token leaves device_token out of the map.
        if (deviceToken != null)
            params.put("device_token", deviceToken);
        params.put("device_version", Build.VERSION.SDK);
        params.put("device_type", Build.ID);

        // push_types becomes "1" only when the push SDK returned a non-empty registration id;
        // registration_id is put either way.
        String pushTypes = "0";
        String registrationId = JPushInterface.getRegistrationID(MyApplication.getContext());
        if (registrationId != null && !registrationId.isEmpty()) {
            pushTypes = "1";
        }
        params.put("registration_id", registrationId);
        params.put("push_types", pushTypes);
        request("Device.Register", params, callback);
    }

    public void fixTS() {
        try {
            // This call is itself stamped with any offset already stored. On failure data is
            // defaultErrorObj, which has no res, so nothing is saved; a saved fix is what
            // getParams later reads through Util.getFixTS.
            request("Device.FixTS", new HashMap<String, String>(), new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    JSONObject res = data.getJSONObject("res");
                    if (res != null) {
                        String fix = res.getString("fix");
                        if (fix != null) {
                            Util.saveFixTS(fix);
                        }
                    }
                }
            });
        } catch (IOException e) {
        }
    }

    public void launchedAlert(APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        request("Device.LaunchedAlert", params, callback);
    }

}
