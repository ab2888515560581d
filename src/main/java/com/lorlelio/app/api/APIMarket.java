package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

public class APIMarket extends APIBase {

    /**
     * One market (banner) page: title, coupon fees and its items.
     */
    public void getMarket(String bannerId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", bannerId);
        request("Market.Get", params, cb);
    }

    /**
     * Claims the market's shop coupon; the reply carries title and tip.
     */
    public void getMarketCoupon(String bannerId, APICallback cb) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", bannerId);
        request("Market.GetCoupon", params, cb);
    }
}
