// Stand-in for the customer-service chat SDK's kit (no chat server exists here): login state is
// kept in this instance; the chat "screen" is only an Intent naming the contact.
package com.alibaba.mobileim;

import android.content.Intent;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.IYWCrossContactProfileCallback;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.login.YWLoginState;

public class YWIMKit {

    public static final String ACTION_CHAT = "com.alibaba.mobileim.CHAT";
    public static final String EXTRA_CONTACT_ID = "contact_id";
    public static final String EXTRA_GROUP_ID = "group_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SHOW_NAME = "show_name";

    private final String userId;
    private final String appKey;
    private final YWIMCore imCore = new YWIMCore();
    private IYWCrossContactProfileCallback profileCallback;

    private final IYWLoginService loginService = new IYWLoginService() {
        @Override
        public void login(YWLoginParam param, IWxCallback callback) {
            if (param == null || isEmpty(param.getUserId()) || isEmpty(param.getPassword())) {
                imCore.setLoginState(YWLoginState.LOGGED_OUT);
                if (callback != null) {
                    callback.onError(1, "Missing user id or password");
                }
                return;
            }
            imCore.setLoginState(YWLoginState.LOGGED_IN);
            if (callback != null) {
                callback.onSuccess();
            }
        }

        @Override
        public void logout(IWxCallback callback) {
            imCore.setLoginState(YWLoginState.LOGGED_OUT);
            if (callback != null) {
                callback.onSuccess();
            }
        }
    };

    private final IYWContactService contactService = new IYWContactService() {
        @Override
        public void setCrossContactProfileCallback(IYWCrossContactProfileCallback callback) {
            profileCallback = callback;
        }
    };

    YWIMKit(String userId, String appKey) {
        this.userId = userId;
        this.appKey = appKey;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public IYWLoginService getLoginService() {
        return loginService;
    }

    public YWIMCore getIMCore() {
        return imCore;
    }

    public IYWContactService getContactService() {
        return contactService;
    }

    /** ACTION_CHAT with the contact id, group id, own user id and, if the profile callback gives one, the contact's name. */
    public Intent getChattingActivityIntent(EServiceContact contact) {
        Intent intent = new Intent(ACTION_CHAT);
        intent.putExtra(EXTRA_CONTACT_ID, contact.getContactId());
        intent.putExtra(EXTRA_GROUP_ID, contact.getGroupId());
        intent.putExtra(EXTRA_USER_ID, userId);
        if (profileCallback != null) {
            IYWContact info = profileCallback.onFetchContactInfo(contact.getContactId(), appKey);
            if (info != null) {
                intent.putExtra(EXTRA_SHOW_NAME, info.getShowName());
            }
        }
        return intent;
    }
}
