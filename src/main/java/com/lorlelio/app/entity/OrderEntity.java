/*
 * Plain data holder for one order, filled through setters. Every field except the day count is a
 * String kept as received, so fees, amounts, statuses and flags are never parsed or checked here.
 * A getter returns the last value set, or null or 0.
 */
package com.lorlelio.app.entity;

/**
 * One order in the order list.
 */
public class OrderEntity {

    private String id;
    /**
     * Step and tip are free text as received; no range or set of values is enforced.
     */
    private String step;
    private String tip;
    private String orderStatus;
    private String picUrl;
    private String convertFee;
    /**
     * Fees and amount stay as text; no arithmetic is done on them here.
     */
    private String paidFee;
    private String amount;
    private String title;
    private String createdAt;
    private String orderStatusDesc;
    private String convertStatus;
    /**
     * A string flag, not a boolean, so a caller must compare its text.
     */
    private String canConvert;
    private int endDays; // 下单后已过天数；primitive, so an unset value reads 0
    /**
     * Held apart from createdAt; nothing here relates the two values.
     */
    private String originalCreatedAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setConvertFee(String convertFee) {
        this.convertFee = convertFee;
    }

    public String getPaidFee() {
        return paidFee;
    }

    public void setPaidFee(String paidFee) {
        this.paidFee = paidFee;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getOrderStatusDesc() {
        return orderStatusDesc;
    }

    public void setOrderStatusDesc(String orderStatusDesc) {
        this.orderStatusDesc = orderStatusDesc;
    }

    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }

    public String getCanConvert() {
        return canConvert;
    }

    public void setCanConvert(String canConvert) {
        this.canConvert = canConvert;
    }

    public int getEndDays() {
        return endDays;
    }

    /**
     * No range check, so a negative count is stored as given.
     */
    public void setEndDays(int endDays) {
        this.endDays = endDays;
    }

    public void setOriginalCreatedAt(String originalCreatedAt) {
        this.originalCreatedAt = originalCreatedAt;
    }
}
