package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

/**
 * Share texts for a market page or an item; both replies carry share_image, share_text, share_url
 * and share_title.
 */
public class APIShare extends APIBase {

    public void getMarketShareInfo(String bannerId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", bannerId);
        request("Share.Market", params, cb);
    }

    public void getItemShareInfo(String itemId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", itemId);
        request("Share.Item", params, cb);
    }
}
