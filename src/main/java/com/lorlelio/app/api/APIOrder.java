/*
 * Order calls over the inherited signed request: a paged order list, detail, convert and
 * convert-tip calls keyed by order_id, and a payment-success report.
 */
package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

public class APIOrder extends APIBase {

    public void getOrder(int page, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.format("%d", page));
        request("Order.Get", params, callback);
    }

    public void getOrderDetail(String orderId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        request("Order.Detail", params, callback);
    }

    /**
     * convertOrder and getConvertTip send the same payload; only the method name differs.
     */
    public void convertOrder(String orderId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        request("Order.Convert", params, callback);
    }

    public void getConvertTip(String orderId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        request("Order.GetConvertTip", params, callback);
    }

    /**
     * order_ids is one string sent as given, so joining several ids is the caller's job.
     */
    public void paySuccess(String orderIds, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("order_ids", orderIds);
        request("Order.PaySuccess", params, callback);
    }

}
