/*
 * Builds, signs and sends calls to the main API endpoint, and hands each reply to an APICallback.
 * request asks getParams for the envelope: fixed fields, the clock plus its stored offset, a
 * random key, the app version and the JSON-encoded data map, with the session id added when one is
 * stored. genSign hashes the sorted envelope into "si". The body is posted asynchronously with
 * OkHttp, and the parsed reply, or defaultErrorObj on failure, goes to the callback; a reply with
 * code 40403 first clears the stored session and user id.
 */
package com.lorlelio.app.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class APIBase {

    /**
     * With OkHttp's enqueue this is called on a background thread, so UI work must be posted to
     * the main thread.
     */
    public interface APICallback {
        void response(JSONObject data);
    }

    private static final MediaType OkJSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * One shared instance is handed to every failed call, so a callback that changes it changes it
     * for all later failures.
     */
    public static final JSONObject defaultErrorObj = JSON.parseObject("{\"msg\":\"和服务器通讯出错。\"}");

    /**
     * Read once per instance in the constructor; every request from this object posts to it.
     */
    private String APIRequestURL;

    protected final OkHttpClient client = new OkHttpClient();
    private final String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~!@#$%^&*()_+{}|:?><";

    public APIBase() {
        try {
            APIRequestURL = Util.getProperty("APIRequestURL", MyApplication.getContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void request(String method, HashMap<String, String> dataParams, final APICallback cb) throws IOException {

        // getParams may add sid and _di to dataParams itself, so the caller's map is changed.
        HashMap<String, String> params = getParams(method, dataParams);

        RequestBody body = RequestBody.create(OkJSON, JSON.toJSONString(params));
        final Request req = new Request.Builder().url(APIRequestURL).post(body).build();

        // enqueue returns at once; the reply reaches the caller only through cb, later.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response res) throws IOException {

                // A non-JSON reply, such as an error page or one without a Content-Type, is mapped
                // to defaultErrorObj instead of being parsed.
                if (!res.header("Content-Type", "").contains("json")) {
                    res.close();
                    cb.response(defaultErrorObj);
                    return;
                }

                JSONObject json;
                // A malformed or cut-off body is handled as a failure, like a non-JSON reply.
                try {
                    json = JSON.parseObject(res.body().string());
                } catch (JSONException | IOException e) {
                    json = defaultErrorObj;
                }

                if (json != null) {

                    // The code check runs only when the reply also carries a msg field.
                    if (json.getString("msg") != null) {
                        // 40403: session expired, clear the stored login
                        if ("40403".equals(json.getString("code"))) {
                            Util.saveSid(null);
                            Util.saveUserId(null);
                        }
                    }
                }

                // The body was read above, so closing here releases the connection before
                // the callback runs.
                res.close();

                if (cb != null)
                    cb.response(json);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure, timeout or cancellation reaches cb as defaultErrorObj, the
                // same as an unparsable reply.
                cb.response(defaultErrorObj);
            }

        });
    }

    protected HashMap<String, String> getParams(String method, HashMap<String, String> dataParams) {

        HashMap<String, String> params = new HashMap<>();

        // Stored offset between server and device clocks; null when none has been saved.
        String fixTS = Util.getFixTS();

        params.put("ak", "2");
        params.put("kv", "V2");
        params.put("ts", getFixTS(fixTS));
        // ts is built from the raw value because getFixTS treats null as zero itself; ft then
        // sends "0" in place of null.
        if (fixTS == null) fixTS = "0";
        params.put("ft", fixTS);
        params.put("mt", method);
        params.put("rk", randomString(40));
        params.put("ot", "2");
        params.put("av", getAppVersion());

        String sid = Util.getSid();
        // Without a stored sid, dataParams goes out unchanged, with no sid or push udid.
        if (sid != null && dataParams != null) {
            dataParams.put("sid", sid);
            dataParams.put("_di", JPushInterface.getUdid(MyApplication.getContext()));
        }

        String da = JSON.toJSONString(dataParams);

        params.put("da", da);
        // si is added after genSign runs, so the signature covers every other field, da included,
        // but not itself.
        params.put("si", genSign(params));

        return params;
    }

    // SHA-1 over the sorted key=value pairs joined by '&', followed by the signing secret
    private String genSign(HashMap<String, String> params) {

        Set<String> keys = params.keySet();
        String[] array = keys.toArray(new String[keys.size()]);

        // Sorting makes the string independent of HashMap order: {mt=X, ak=2} becomes "ak=2&mt=X"
        // before the secret is appended.
        Arrays.sort(array);

        final StringBuilder sb = new StringBuilder();
        for (String key : array) {
            if (sb.length() > 0) {
                sb.append('&');
            }

            String val = params.get(key);
            // Values are written raw, not URL-encoded.
            String param = String.format("%s=%s", key, val);
            sb.append(param);
        }

        sb.append("YOUR_API_SIGN_SECRET");

        return sha1Hex(sb.toString());
    }

    private static String sha1Hex(String text) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(text.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        } catch(NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // On failure the empty string is returned as the signature.
            e.printStackTrace();
        }
        return sha1;
    }

    private static String byteToHex(final byte[] hash)
    {
        Formatter formatter = new Formatter();
        for (byte b : hash)
        {
            // %02x on a negative byte adds 256, so -1 prints "ff"; the 20-byte SHA-1 digest
            // becomes 40 lowercase hex characters.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

    /**
     * Sent as "av" in every request envelope.
     */
    private String getAppVersion() {

        PackageManager packageManager = MyApplication.getContext().getPackageManager();// 获取packagemanager
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(MyApplication.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo.versionName; // 获取版本名
    }

    @NonNull
    private String randomString(int len) {
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(alphabet.charAt(rnd.nextInt(alphabet.length())));

        return sb.toString();
    }

    /**
     * The application's context, for Config and Cache.
     */
    public static Context getAppApplication() {
        return MyApplication.getContext();
    }

    // current unix time in seconds plus the server-provided offset
    private static String getFixTS(String fixTS) {
        // Example: device time 1000 s with stored fix "-3.7" gives Float -3.7, longValue -3, so ts
        // is "997"; fractions are cut toward zero.
        long ts = new Date().getTime() / 1000;
        long ft = Float.valueOf(fixTS == null ? "0" : fixTS).longValue();

        return String.format("%d", ts + ft);
    }

}
