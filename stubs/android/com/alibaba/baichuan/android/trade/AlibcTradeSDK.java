// Stand-in for the trade SDK's entry point (no trade service exists here): init succeeds locally,
// keeps the Application for the other trade/login stand-ins, and keeps the taoke params.
package com.alibaba.baichuan.android.trade;

import android.app.Application;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;

public class AlibcTradeSDK {

    public static class InitState {
        private boolean initialized;

        public boolean isInitialized() {
            return initialized;
        }
    }

    public static final InitState initState = new InitState();

    private static Application application;
    private static AlibcTaokeParams taokeParams;

    /** Runs synchronously: keeps the application, marks initState and calls onSuccess. */
    public static void asyncInit(Application app, AlibcTradeInitCallback callback) {
        application = app;
        initState.initialized = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static void setTaokeParams(AlibcTaokeParams params) {
        taokeParams = params;
    }

    public static AlibcTaokeParams getTaokeParams() {
        return taokeParams;
    }

    /** The Application given to the last asyncInit (null before); used by the login stand-in. */
    public static Application getApplication() {
        return application;
    }
}
