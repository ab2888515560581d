package com.lorlelio.app;

/**
 * The FAQ page that ships with the app (assets/help.html).
 */
public class HelpActivity extends WebViewCommonActivity {

    @Override
    protected String pageUrl() {
        return "file:///android_asset/help.html";
    }

    @Override
    protected String pageTitle() {
        return "常见问题";
    }
}
