/*
 * Hosts one WebView below a toolbar and lets subclasses choose what it shows through three hooks:
 * pageUrl, pageTitle and loadPage. onCreate first sets the toolbar title from pageTitle, then
 * configures the WebView and calls loadPage. The default loadPage loads pageUrl, which reads the
 * "url" extra. When a page finishes loading, its own non-empty title replaces the toolbar title.
 */
package com.lorlelio.app;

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

import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.util.Util;

/**
 * Shows the page named by the "url" extra (or by a subclass). Links open inside the same WebView,
 * and the title follows the page's own title once it has loaded.
 */
public class WebViewCommonActivity extends AppCompatActivity {
    Toolbar toolbar;
    private WebView webView;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, WebViewCommonActivity.this);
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
        // Pages shown here may run JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // onPageFinished replaces the title only when the page has a non-empty one, so a page
        // without a title keeps the text from pageTitle.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String title = view.getTitle();
                if (title != null && !title.isEmpty()) {
                    Util.setTitle(WebViewCommonActivity.this, title);
                }
            }
        });

        loadPage(webView);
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

    /**
     * Subclasses can override this to fill the WebView another way, as the shopping cart screen
     * does; a null or empty url leaves the WebView blank.
     */
    protected void loadPage(WebView webView) {
        String url = pageUrl();
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    /**
     * Default source of the page address; subclasses return a fixed asset path instead.
     */
    protected String pageUrl() {
        return getIntent().getStringExtra("url");
    }

    /**
     * Shown in the toolbar until a loaded page supplies its own title.
     */
    protected String pageTitle() {
        return "详情";
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Util.setTitle(this, pageTitle());
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
