// Stand-in for the trade SDK's page opener (no shop or payment service exists here): shows a small
// local page describing the requested page and taoke pid, then reports the trade as unpaid unless
// a test has set paid order ids.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlibcTrade {

    private static final int CODE_NOT_PAID = 1;
    private static List<String> paidOrdersForTest;

    /** Test-only: the next show() reports these paid order ids instead of "not paid". Used once. */
    public static void setPaidOrdersForTest(List<String> orderIds) {
        paidOrdersForTest = orderIds;
    }

    /** Returns 0. The trade result reaches the callback in a later main-looper turn. */
    public static int show(Activity activity, WebView webView, WebViewClient webViewClient,
                           WebChromeClient webChromeClient, AlibcBasePage page, AlibcShowParams showParams,
                           AlibcTaokeParams taokeParams, Map<String, String> exParams,
                           final AlibcTradeCallback callback) {
        if (webView != null) {
            if (webViewClient != null) {
                webView.setWebViewClient(webViewClient);
            }
            if (webChromeClient != null) {
                webView.setWebChromeClient(webChromeClient);
            }
            String pid = taokeParams != null && taokeParams.getPid() != null ? taokeParams.getPid() : "none";
            String html = "<html><body><h3>Local trade page</h3><p>"
                    + TextUtils.htmlEncode(page != null ? page.describe() : "") + "</p><p>Taoke pid: "
                    + TextUtils.htmlEncode(pid) + "</p></body></html>";
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
        final List<String> paid = paidOrdersForTest;
        paidOrdersForTest = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (paid == null) {
                    callback.onFailure(CODE_NOT_PAID, "Trade not paid");
                } else {
                    AlibcTradeResult result = new AlibcTradeResult();
                    result.payResult.paySuccessOrders = new ArrayList<>(paid);
                    callback.onTradeSuccess(result);
                }
            }
        });
        return 0;
    }
}
