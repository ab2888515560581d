/*
 * Plain data holder for one banner, filled and read only through its setters and getters. No field
 * is checked, parsed or derived here, so each getter returns exactly what was last set, or the
 * default (null, or 0 for the numbers) if nothing was.
 */
package com.lorlelio.app.entity;

import com.alibaba.fastjson.JSONArray;

/**
 * One banner on the favor (精选) list, with its optional items strip.
 */
public class BannerEntity {

    private String id;
    private String imageUrl;
    private String itemId;
    private String type;
    private String url;
    private int width; // 图片宽，像素
    private int height; // 图片高，像素
    /**
     * A primitive, so a banner whose data never sets it reads 0, not null.
     */
    private int couponBonus;
    /**
     * Both fees are kept as strings, never parsed here, and min is not checked against max.
     */
    private String maxCouponFee;
    private String minCouponFee;
    /**
     * getItems returns this same array, not a copy, so a caller that edits it changes this
     * banner's items.
     */
    private JSONArray items; // 活动商品，服务器原样

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getCouponBonus() {
        return couponBonus;
    }

    public void setCouponBonus(int couponBonus) {
        this.couponBonus = couponBonus;
    }

    public String getMaxCouponFee() {
        return maxCouponFee;
    }

    public void setMaxCouponFee(String maxCouponFee) {
        this.maxCouponFee = maxCouponFee;
    }

    public String getMinCouponFee() {
        return minCouponFee;
    }

    public void setMinCouponFee(String minCouponFee) {
        this.minCouponFee = minCouponFee;
    }

    public JSONArray getItems() {
        return items;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }
}
