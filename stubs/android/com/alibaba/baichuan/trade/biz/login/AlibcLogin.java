// Stand-in for the trade SDK's sign-in (no sign-in service exists here): signs one fixed local
// account in and out; the state lives in SharedPreferences of the Application given to
// AlibcTradeSDK.asyncInit.
package com.alibaba.baichuan.trade.biz.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.ali.auth.third.core.model.Session;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;

public class AlibcLogin {

    private static final String PREFS = "local_trade_login";
    private static final String KEY_SIGNED_IN = "signed_in";
    private static final AlibcLogin INSTANCE = new AlibcLogin();

    public static AlibcLogin getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        Context context = AlibcTradeSDK.getApplication();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLogin() {
        SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean(KEY_SIGNED_IN, false);
    }

    public void showLogin(AlibcLoginCallback callback) {
        setSignedIn(true, callback);
    }

    public void logout(AlibcLoginCallback callback) {
        setSignedIn(false, callback);
    }

    private void setSignedIn(boolean signedIn, AlibcLoginCallback callback) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            if (callback != null) {
                callback.onFailure(-1, "Trade SDK not initialised");
            }
            return;
        }
        prefs.edit().putBoolean(KEY_SIGNED_IN, signedIn).commit();
        if (callback != null) {
            callback.onSuccess(0);
        }
    }

    /** The local account while signed in, null otherwise. */
    public Session getSession() {
        if (!isLogin()) {
            return null;
        }
        Session session = new Session();
        session.openId = "local-buyer-1";
        session.nick = "Local buyer";
        session.avatarUrl = "";
        return session;
    }
}
