/*
 * Item calls: two go through the inherited signed POST request, while getItems builds a plain GET
 * query URL itself, with no envelope or signature, and parses the reply on its own. Filters are
 * appended only when set, and a stored adult switch adds one more parameter.
 */
package com.lorlelio.app.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.util.Util;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class APIItem extends APIBase {

    public void getItemById(String itemId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", itemId);
        request("Item.GetInfo", params, cb);
    }

    public void getRecommend(String itemId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", itemId);
        request("Item.Recommend", params, cb);
    }

    /**
     * Each part is appended as "key=value&" after whatever APIItemURL holds, so the finished URL
     * ends with '&'.
     */
    public void getItems(int page, int pageSize, String k, String w, String b, String c, final APICallback cb) throws IOException {

        String url = Util.getProperty("APIItemURL", MyApplication.getContext());

        PackageManager manager = MyApplication.getContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(MyApplication.getContext().getPackageName(), 0);
            // If the package lookup fails, av is left out and the request still goes ahead.
            url += String.format("av=%s&", URLEncoder.encode(info.versionName, "UTF-8"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (Util.getSid() != null) {
            url += String.format("sid=%s&", URLEncoder.encode(Util.getSid(), "UTF-8"));
        }
        // Zero or negative page and pageSize are left out, as are null or empty k, w, b and c.
        // Example: page 2, pageSize 0, k "red hat" adds "page=2&k=red+hat&".
        if (page > 0) {
            url += String.format("page=%d&", page);
        }
        if (pageSize > 0) {
            url += String.format("pagesize=%d&", pageSize);
        }
        if (k != null && !k.isEmpty()) {
            url += String.format("k=%s&", URLEncoder.encode(k, "UTF-8"));
        }
        if (w != null && !w.isEmpty()) {
            url += String.format("w=%s&", URLEncoder.encode(w, "UTF-8"));
        }
        if (b != null && !b.isEmpty()) {
            url += String.format("b=%s&", URLEncoder.encode(b, "UTF-8"));
        }
        if (c != null && !c.isEmpty()) {
            url += String.format("c=%s&", URLEncoder.encode(c, "UTF-8"));
        }

        // Read from the guide_open preferences; it is false when never set.
        boolean isShowChengren = MyApplication.getContext().getSharedPreferences("guide_open", Context.MODE_PRIVATE).getBoolean("is_show_chengren", false);
        if (isShowChengren){
            //成人开关为开时，请求成人产品
            url += "adult=1&";
        }

        final Request req = new Request.Builder().url(url).build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response res) throws IOException {
                JSONObject json = null;
                if (res != null) {
                    // Unlike request, a reply with no Content-Type is still parsed here; only a
                    // header that lacks "json" is rejected.
                    if (res.header("Content-Type") != null && !res.header("Content-Type").contains("json")) {
                        res.close();
                        cb.response(defaultErrorObj);
                        return;
                    }
                    // Any exception while reading or parsing leaves json null.
                    try {
                        json = JSON.parseObject(res.body().string());
                    } catch (Exception e1) {
                    }
                    res.close();
                }
                // A body that fails to parse, or parses to nothing, hands cb defaultErrorObj, like
                // a non-JSON reply.
                cb.response(json != null ? json : defaultErrorObj);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                cb.response(defaultErrorObj);
            }

        });
    }

}
