package com.lorlelio.app;

/**
 * The shopping guide that ships with the app (assets/guide.html). Opened on first launch and from
 * the user tab.
 */
public class GuideWebViewActivity extends WebViewCommonActivity {

    @Override
    protected String pageUrl() {
        return "file:///android_asset/guide.html";
    }

    @Override
    protected String pageTitle() {
        return "购物指南";
    }
}
