/*
 * Holds one product item as a mutable bean. Most fields are Strings, including the prices and
 * rebate amounts, with an int position, a boxed Boolean marketing flag and a Bundle for banner
 * data. Each getter returns its field and each setter replaces it, with no checks or conversion,
 * so any parsing or formatting of prices is left to callers.
 */
package com.lorlelio.app.entity;

import android.os.Bundle;

/**
 * The implicit constructor leaves every reference field null and position at 0, so readers must
 * handle null for anything that was never set.
 */
public class ItemEntity {

    private String wapPrice; // 无线价格
    private String oriPrice; // 原价
    private String price; // 一口价格
    private String realPrice; // 返后价格
    private String fanli; // 返利金额
    private String imageUrl;
    private String url;
    private String title;
    private String postFee;
    private String bannerId;
    /**
     * Stored by reference, so changes made to the Bundle after setBanner show through getBanner.
     */
    private Bundle banner; // 用于存放 Banner 信息
    private String fanliFee;
    private String fanliType;
    private String id; // 商品 ID
    /**
     * Stays 0 until setPosition is called.
     */
    private int position; //商品位置
    private String mType;
    private String tkPid; // taoke pid
    private String auctionId; // 淘宝商品ID
    private String mmGxbid;
    /**
     * Kept as text rather than a boolean, exactly as passed to setIsTk.
     */
    private String isTk;
    private String buyerShowNum;
    private String impressionImage;
    /**
     * Boxed, so getIsMarketItem returns null, not false, until it is set; unboxing that null in a
     * condition throws NullPointerException.
     */
    private Boolean isMarketItem; // 是否为营销条目
    public Boolean getIsMarketItem() {
        return isMarketItem;
    }
    public void setIsMarketItem(Boolean isMarketItem) {
        this.isMarketItem = isMarketItem;
    }
    public Bundle getBanner() {
        return banner;
    }
    public void setBanner(Bundle banner) {
        this.banner = banner;
    }
    public String getImpressionImage() {
        return impressionImage;
    }
    public void setImpressionImage(String impressionImage) {
        this.impressionImage = impressionImage;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getWapPrice() {
        return wapPrice;
    }
    public void setWapPrice(String wapPrice) {
        this.wapPrice = wapPrice;
    }
    public String getOriPrice() {
        return oriPrice;
    }
    public void setOriPrice(String oriPrice) {
        this.oriPrice = oriPrice;
    }
    public String getPrice() {
        return price;
    }
    public void setPrice(String price) {
        this.price = price;
    }
    public String getRealPrice() {
        return realPrice;
    }
    public void setRealPrice(String realPrice) {
        this.realPrice = realPrice;
    }
    public String getTkPid() {
        return tkPid;
    }
    public void setTkPid(String tkPid) {
        this.tkPid = tkPid;
    }
    public String getIsTk() {
        return isTk;
    }
    public void setIsTk(String isTk) {
        this.isTk = isTk;
    }
    public String getFanli() {
        return fanli;
    }
    public void setFanli(String fanli) {
        this.fanli = fanli;
    }
    public String getFanliFee() {
        return fanliFee;
    }
    public void setFanliFee(String fanliFee) {
        this.fanliFee = fanliFee;
    }
    public String getFanliType() {
        return fanliType;
    }
    public void setFanliType(String fanliType) {
        this.fanliType = fanliType;
    }
    /**
     * The accessor pair is named getMType/setMType for the field mType.
     */
    public String getMType() {
        return mType;
    }
    public void setMType(String mType) {
        this.mType = mType;
    }
    public String getPostFee() {
        return postFee;
    }
    public void setPostFee(String postFee) {
        this.postFee = postFee;
    }
    public String getAuctionId() {
        return auctionId;
    }
    public void setAuctionId(String auctionId) {
        this.auctionId = auctionId;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getBannerId() {
        return bannerId;
    }
    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }
    public String getImageUrl() {
        return imageUrl;
    }
    /**
     * The parameter is named imgUrl but is stored in imageUrl.
     */
    public void setImageUrl(String imgUrl) {
        this.imageUrl = imgUrl;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getMmGxbid() {
        return mmGxbid;
    }
    public void setMmGxbid(String mmGxbid) {
        this.mmGxbid = mmGxbid;
    }
    public String getBuyerShowNum() {
        return buyerShowNum;
    }
    public void setBuyerShowNum(String buyerShowNum) {
        this.buyerShowNum = buyerShowNum;
    }
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
}
