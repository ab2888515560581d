// Stand-in for the customer-service chat SDK's entry point (no chat server exists here).
package com.alibaba.mobileim;

import android.app.Application;

public class YWAPI {
    private static Application application;
    private static String appKey;

    public static void init(Application app, String key) {
        application = app;
        appKey = key;
    }

    /** A new, logged-out kit for this user. */
    public static YWIMKit getIMKitInstance(String userId, String key) {
        return new YWIMKit(userId, key);
    }
}
