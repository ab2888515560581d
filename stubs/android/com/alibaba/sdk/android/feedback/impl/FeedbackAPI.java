// Stand-in for the feedback SDK (no feedback service exists here): opening only logs.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.util.Log;

public class FeedbackAPI {
    private static Application application;
    private static String appKey;

    public static void init(Application app, String key) {
        application = app;
        appKey = key;
    }

    public static void openFeedbackActivity() {
        Log.i("FeedbackAPI", "Would open the feedback screen (app key " + appKey + "); no feedback service here");
    }
}
