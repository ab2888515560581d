/*
 * Sends banner calls to the API server. Each method fills a new string map with its arguments and
 * passes it, with a dotted method name, to the inherited request, which signs and posts it and
 * later hands the reply to the callback.
 */
package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

public class APIBanner extends APIBase {

    /**
     * page and type are formatted with %d, so 3 is sent as "3"; the server receives only strings.
     */
    public void getBanner(int page, int type, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.format("%d", page));
        params.put("type", String.format("%d", type));
        request("Banner.Get", params, cb);
    }

    /**
     * ids goes out as one string, so joining several ids is the caller's job.
     */
    public void setPv(String type, String ids, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("ids", ids);
        request("Banner.Pv", params, cb);
    }

    public void setClick(String type, String bannerId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("id", bannerId);
        request("Banner.Click", params, cb);
    }

    /**
     * Item-level calls carry the banner under banner_id, while banner-level calls use type with id
     * or ids.
     */
    public void setItemsPv(String itemIds, String bannerId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("ids", itemIds);
        params.put("banner_id", bannerId);
        request("Banner.ItemsPv", params, cb);
    }

    public void setItemClick(String itemId, String bannerId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", itemId);
        params.put("banner_id", bannerId);
        request("Banner.ItemClick", params, cb);
    }

    public void getRecommend(String bannerId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", bannerId);
        request("Banner.Recommend", params, cb);
    }
}
