/*
 * Plain data holder for one invite-history entry; each getter returns what its setter stored, or
 * null, with no parsing.
 */
package com.lorlelio.app.entity;

/**
 * One invited user in the invite history.
 */
public class InviteLogEntity {

    /**
     * Stored as given; nothing here masks or checks the number.
     */
    private String telephone;
    private String activated; // "true"/"false"
    /**
     * Kept as a string, not parsed to a boolean here.
     */
    private String registered;
    private String createdAt;

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getActivated() {
        return activated;
    }

    public void setActivated(String activated) {
        this.activated = activated;
    }

    public String getRegistered() {
        return registered;
    }

    public void setRegistered(String registered) {
        this.registered = registered;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
