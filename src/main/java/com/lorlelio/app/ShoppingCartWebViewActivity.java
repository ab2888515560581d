package com.lorlelio.app;

import android.app.Application;
import android.webkit.WebView;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

/**
 * Shows the shopping cart in the WebView through Sdk.openShoppingCart. Like ItemWebViewActivity,
 * the trade SDK is initialised first when the application has not done it yet.
 */
public class ShoppingCartWebViewActivity extends WebViewCommonActivity {

    @Override
    protected String pageTitle() {
        return "购物车";
    }

    @Override
    protected void loadPage(final WebView webView) {
        if (!AlibcTradeSDK.initState.isInitialized()) {
            Application application = (Application) MyApplication.getContext();
            AlibcTradeSDK.asyncInit(application, new AlibcTradeInitCallback() {
                @Override
                public void onSuccess() {
                    // The WebView may only be touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Sdk.openShoppingCart(ShoppingCartWebViewActivity.this, webView);
                        }
                    });
                }

                @Override
                public void onFailure(int code, String msg) {
                    Util.showToast(ShoppingCartWebViewActivity.this, msg);
                }
            });
        } else {
            Sdk.openShoppingCart(this, webView);
        }
    }
}
