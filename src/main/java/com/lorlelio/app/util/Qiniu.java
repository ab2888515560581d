/*
 * Uploads one file in two async steps: an API call returns an upload token, then the token and
 * file are posted as a multipart form to a URL read from app properties. Every failure branch
 * shown, whether no token, no URL, a network error, a non-2xx reply or an unparsable body, reports
 * null through the callback instead of throwing. The callback fires from the HTTP client's thread,
 * so a caller that updates views must switch to the main thread itself.
 */
package com.lorlelio.app.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIQiniu;
import com.lorlelio.app.application.MyApplication;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one file: asks the API for an upload token (Qiniu.Uptoken), then posts the token and the
 * file as a multipart form to the QiniuUploadURL setting.
 */
public class Qiniu {

    /**
     * Runs on an OkHttp thread. data is the upload's JSON reply ({hash, key}), or null on any
     * failure.
     */
    public interface QiniuCallback {
        void qiniuResponse(JSONObject data);
    }

    /**
     * One shared client, so every upload reuses its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Returns at once; the result only comes through cb.
     */
    public static void upload(String bucket, final File file, final QiniuCallback cb) {
        APIQiniu apiQiniu = new APIQiniu();
        try {
            apiQiniu.getUploadToken(bucket, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    String token = null;
                    try {
                        // Expects a reply of the form {res: {token}}; a missing res leaves the
                        // token null, and a res of the wrong shape throws and is caught below.
                        JSONObject res = data == null ? null : data.getJSONObject("res");
                        if (res != null) {
                            token = res.getString("token");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An empty token counts as a failure, like a missing one.
                    if (token == null || token.isEmpty()) {
                        cb.qiniuResponse(null);
                        return;
                    }
                    uploadFile(token, file, cb);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            cb.qiniuResponse(null);
        }
    }

    private static void uploadFile(String token, File file, final QiniuCallback cb) {
        String url = null;
        try {
            // Read on each upload; a read error falls through to the empty-URL check.
            url = Util.getProperty("QiniuUploadURL", MyApplication.getContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (url == null || url.isEmpty()) {
            cb.qiniuResponse(null);
            return;
        }

        // The form has two fields, "token" and "file" (with the file's name). The file's bytes are
        // read when the request is sent, not here.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", token)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request req = new Request.Builder().url(url).post(body).build();

        // enqueue runs the callback methods on the client's own thread, not the caller's.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                cb.qiniuResponse(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json = null;
                try {
                    // A non-2xx reply yields null, as does a body that is not a JSON object.
                    if (response.isSuccessful()) {
                        json = JSON.parseObject(response.body().string());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closed in finally so the connection is released even when reading or parsing
                    // fails.
                    response.close();
                }
                cb.qiniuResponse(json);
            }
        });
    }
}
