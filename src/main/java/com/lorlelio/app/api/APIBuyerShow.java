/*
 * Sends buyer-show calls: listing, liking, commenting, publishing and deleting shows. Each method
 * puts its arguments as strings into a new map and passes it with a method name to the inherited
 * request, which signs and posts it and later delivers the reply to the callback.
 */
package com.lorlelio.app.api;

import java.io.IOException;
import java.util.HashMap;

public class APIBuyerShow extends APIBase {

    /**
     * Lists shows for one item; page is formatted with %d, so 2 is sent as "2".
     */
    public void get(int page, String itemId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.format("%d", page));
        params.put("item_id", itemId);
        request("Buyershow.Get", params, callback);
    }

    /**
     * Uses the same Buyershow.Get method as get; only the payload, a show_id with no page or
     * item_id, differs.
     */
    public void getShowById(String showId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("show_id", showId);
        request("Buyershow.Get", params, callback);
    }

    /**
     * like, dislike and likes all send the same show_id payload; only the method name tells them
     * apart.
     */
    public void like(String showId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("show_id", showId);
        request("Buyershow.Like", params, callback);
    }

    public void dislike(String showId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("show_id", showId);
        request("Buyershow.Dislike", params, callback);
    }

    public void likes(String showId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("show_id", showId);
        request("Buyershow.Likes", params, callback);
    }

    /**
     * Comments are paged like the show list, with page formatted by %d.
     */
    public void comments(int page, String showId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.format("%d", page));
        params.put("show_id", showId);
        request("Buyershow.Comments", params, callback);
    }

    public void addComment(String showId, String content, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);
        params.put("show_id", showId);
        request("Buyershow.AddComment", params, callback);
    }

    /**
     * Deletes by comment_id alone; no show_id is sent.
     */
    public void deleteComment(String commentId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("comment_id", commentId);
        request("Buyershow.DeleteComment", params, callback);
    }

    /**
     * images goes out as one string, so joining several images is the caller's job; order_id ties
     * the show to an order.
     */
    public void publish(String orderId, String content, String images, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("order_id", orderId);
        params.put("content", content);
        params.put("images", images);
        request("Buyershow.Publish", params, callback);
    }

    public void delete(String showId, APICallback callback) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("show_id", showId);
        request("Buyershow.Delete", params, callback);
    }

}
