// Stand-in for the customer-service chat SDK's contact profile callback (no chat server exists here).
package com.alibaba.mobileim.contact;

import android.content.Intent;

import com.alibaba.mobileim.lib.model.contact.Contact;

public interface IYWCrossContactProfileCallback {
    Intent onShowProfileActivity(String userId, String appKey);

    IYWContact onFetchContactInfo(String userId, String appKey);

    void updateContactInfo(Contact contact);
}
