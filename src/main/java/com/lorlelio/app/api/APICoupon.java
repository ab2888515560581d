/*
 * Sends coupon calls through the inherited signed request: a paged list by type, plus two calls
 * with no arguments.
 */
package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

public class APICoupon extends APIBase {

    public void getCoupon(int type, int page, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", String.format("%d", type));
        params.put("page", String.format("%d", page));
        request("Coupon.Get", params, callback);
    }

    /**
     * The empty map still gains sid and _di in getParams when a session is stored.
     */
    public void residueCoupon(APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        request("Coupon.Residue", params, callback);
    }

    public void shakeCoupon(APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        request("Coupon.Shake", params, callback);
    }

}
