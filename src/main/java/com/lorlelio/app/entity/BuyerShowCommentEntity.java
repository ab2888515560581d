/*
 * Plain data holder for one buyer-show comment; each getter returns what its setter last stored,
 * or null, with no checks or formatting.
 */
package com.lorlelio.app.entity;

/**
 * One comment under a buyer show.
 */
public class BuyerShowCommentEntity {

    private String commentId;
    private String userId;
    private String content;
    /**
     * Kept as the raw string; nothing here parses it, so any relative "ago" text must be made by
     * the caller.
     */
    private String createdAt;
    private String maskNick;
    /**
     * Stored as given, with no default when null.
     */
    private String avatar;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getMaskNick() {
        return maskNick;
    }

    public void setMaskNick(String maskNick) {
        this.maskNick = maskNick;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
