/*
 * Plain data holder for one buyer show, set and read field by field through setters and getters.
 * Apart from the image list, every field is a String, so nothing here converts, checks or defaults
 * a value. A getter returns what its setter last stored, or null. The image list is held by
 * reference, so it is shared with whoever passed it in.
 */
package com.lorlelio.app.entity;

import java.util.ArrayList;

/**
 * One buyer show (晒单). Counts and flags are kept as the strings received, since the
 * adapter shows them with setText.
 */
public class BuyerShowEntity {

    private String buyerShowId;
    private String itemId;
    private String userId;
    private String avatar;
    private String orderPicUrl;
    /**
     * getImages returns this same list, not a copy: adding or removing images through it changes
     * this entity; it is null until setImages is called.
     */
    private ArrayList<String> images; // 图片 URL
    private String liked; // "true"/"false"
    private String orderTitle;
    private String maskNick;
    private String createdAt;
    private String content;
    /**
     * Money fields stay as the received text and are never summed or rounded here.
     */
    private String orderPaidFee;
    private String orderFanli;
    /**
     * After a like or a new comment, the new count must be written back as a string; nothing here
     * turns it into a number or adds to it.
     */
    private String likes;
    private String comments;
    /**
     * Kept as a string; no range or level mapping is applied here.
     */
    private String creditLevel;

    public String getBuyerShowId() {
        return buyerShowId;
    }

    public void setBuyerShowId(String buyerShowId) {
        this.buyerShowId = buyerShowId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getOrderPicUrl() {
        return orderPicUrl;
    }

    public void setOrderPicUrl(String orderPicUrl) {
        this.orderPicUrl = orderPicUrl;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getLiked() {
        return liked;
    }

    /**
     * Any string is accepted; nothing here checks that it is one of the two values, so code that
     * compares it must match the exact text.
     */
    public void setLiked(String liked) {
        this.liked = liked;
    }

    public String getOrderTitle() {
        return orderTitle;
    }

    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }

    public String getMaskNick() {
        return maskNick;
    }

    public void setMaskNick(String maskNick) {
        this.maskNick = maskNick;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOrderPaidFee() {
        return orderPaidFee;
    }

    public void setOrderPaidFee(String orderPaidFee) {
        this.orderPaidFee = orderPaidFee;
    }

    public String getOrderFanli() {
        return orderFanli;
    }

    public void setOrderFanli(String orderFanli) {
        this.orderFanli = orderFanli;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCreditLevel() {
        return creditLevel;
    }

    public void setCreditLevel(String creditLevel) {
        this.creditLevel = creditLevel;
    }
}
