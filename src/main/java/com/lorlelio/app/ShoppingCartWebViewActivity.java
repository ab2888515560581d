package com.lorlelio.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

/**
 * Shows the shopping cart in a WebView through Sdk.openShoppingCart. Like ItemWebViewActivity,
 * the trade SDK is initialised first when the application has not done it yet.
 */
public class ShoppingCartWebViewActivity extends AppCompatActivity {
    Toolbar toolbar;
    private WebView webView;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, ShoppingCartWebViewActivity.this);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
        initToolbar();

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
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
        registerReceiver(broadcastReceiver, new IntentFilter("jpushReveive"));
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Util.setTitle(this, "购物车");
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
