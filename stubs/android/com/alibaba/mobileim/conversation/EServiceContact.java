// Stand-in for the customer-service chat SDK's service contact (no chat server exists here).
package com.alibaba.mobileim.conversation;

public class EServiceContact {
    private final String contactId;
    private final int groupId;

    public EServiceContact(String contactId, int groupId) {
        this.contactId = contactId;
        this.groupId = groupId;
    }

    public String getContactId() {
        return contactId;
    }

    public int getGroupId() {
        return groupId;
    }
}
