/*
 * Plain data holder for one coupon, filled through setters. Every field is a String kept as
 * received: fees and dates are not parsed, and the expiry flag is not turned into a boolean. A
 * getter returns what its setter last stored, or null.
 */
package com.lorlelio.app.entity;

/**
 * One coupon as listed on the my-coupon pages.
 */
public class CouponEntity {

    /**
     * Total and remaining fees are separate strings; nothing here checks that the remainder is not
     * above the total.
     */
    private String totalFee;
    /**
     * Display texts for the coupon's type, shown as given.
     */
    private String typeText;
    private String typeTip;
    private String remainFee;
    private String createdAt;
    /**
     * Raw expiry time text; any comparison with the current time has to happen outside this class.
     */
    private String expiresAt;
    /**
     * Kept as a string, the same type as a banner's id.
     */
    private String bannerId;
    private String isExpires;

    public String getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(String totalFee) {
        this.totalFee = totalFee;
    }

    public String getTypeText() {
        return typeText;
    }

    public void setTypeText(String typeText) {
        this.typeText = typeText;
    }

    public String getTypeTip() {
        return typeTip;
    }

    public void setTypeTip(String typeTip) {
        this.typeTip = typeTip;
    }

    public String getRemainFee() {
        return remainFee;
    }

    public void setRemainFee(String remainFee) {
        this.remainFee = remainFee;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    public void setIsExpires(String isExpires) {
        this.isExpires = isExpires;
    }
}
