/*
 * Shows a product page in a WebView. The item id and related parameters come from the launching
 * Intent, and the page is opened through Sdk.openTkItemByItemId once AlibcTradeSDK is initialised.
 * When the Intent carries a banner Bundle with an id, a layout with a coupon footer is used:
 * getMarket fills in the coupon range, and getMarketCoupon makes the footer request a coupon
 * through APIMarket and show the answer in a dialog. The toolbar shows the rebate figures and a
 * menu for sharing through umengShare or opening the buyer-show screen. The WebViewClient appends
 * mm_gxbid to each finished page URL that lacks it and reloads. A receiver forwards push
 * broadcasts.
 */
package com.lorlelio.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.alibaba.fastjson.JSONObject;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIMarket;
import com.lorlelio.app.api.APIShare;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import java.io.IOException;

public class ItemWebViewActivity extends AppCompatActivity {
    private WebView webView;
    private WebViewClient webViewClient;
    /**
     * Comes from the "item_id" extra. It is used to open the page, to start the buyer-show screen
     * and to request share info.
     */
    private String itemId;
    /**
     * A null value or "0" hides the buyer-show menu item.
     */
    private String buyerShowNum;
    private Toolbar toolbar;

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, ItemWebViewActivity.this);
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        itemId = intent.getStringExtra("item_id");
        String tkPid = intent.getStringExtra("tk_pid");
        String isTk = intent.getStringExtra("is_tk");
        String fanliFee = intent.getStringExtra("fanli_fee");
        String fanli = intent.getStringExtra("fanli");
        final String mmGxbid = intent.getStringExtra("mm_gxbid");
        Bundle banner = intent.getBundleExtra("banner");
        buyerShowNum = intent.getStringExtra("buyer_show_num");
        // The layout has to be chosen before any findViewById. getMarket and getMarketCoupon look
        // up views such as coupon_footer_view that exist only in the banner layout.
        if(banner != null && banner.getString("id") != null) {
            setContentView(R.layout.webview_item_with_banner);
            getMarket(banner);
            getMarketCoupon(banner.getString("id"));
        } else {
            setContentView(R.layout.webview_item);
        }
        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
        webView = (WebView) findViewById(R.id.item_webView);
        webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Reloads only when the URL lacks mm_gxbid, so the reloaded page doesn't trigger
                // another reload when it finishes. For example, "item?id=5" becomes
                // "item?id=5&mm_gxbid=" plus the value, while a URL with no '?' gets "?mm_gxbid="
                // instead.
                if (mmGxbid != null && !mmGxbid.isEmpty() && !url.contains("mm_gxbid")) {
                    String newUrl = url + (url.contains("?") ? "&" : "?") + "mm_gxbid=" + mmGxbid;
                    view.loadUrl(newUrl);
                }
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        WebChromeClient chromeClient = new WebChromeClient();
        webView.setWebChromeClient(chromeClient);
        initViews(fanli, fanliFee);
        // If the SDK isn't initialised yet, it is started asynchronously and the item opens in
        // onSuccess. On failure only the SDK's message is shown as a toast and no page is opened.
        // Otherwise the item opens at once.
        if(!AlibcTradeSDK.initState.isInitialized()) {
            Application application = (Application)MyApplication.getContext();
            AlibcTradeSDK.asyncInit(application, new AlibcTradeInitCallback() {
                @Override
                public void onSuccess() {
                    Sdk.openTkItemByItemId(ItemWebViewActivity.this, itemId, webView, webViewClient, tkPid, isTk);
                }

                @Override
                public void onFailure(int code, String msg) {
                    Util.showToast(ItemWebViewActivity.this, msg);
                }
            });
        } else {
            Sdk.openTkItemByItemId(this, itemId, webView, webViewClient, tkPid, isTk);
        }
        // Registered at the end of onCreate; the try in onDestroy covers the case where onCreate
        // stopped before this line.
        registerReceiver(broadcastReceiver, new IntentFilter("jpushReveive"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.toolbar_item_webview_menu, menu);
        // Only null or exactly "0" hides the item; any other string, even a non-numeric one,
        // leaves it visible.
        if (buyerShowNum == null || buyerShowNum.equals("0")) {
            MenuItem buyerShow = menu.findItem(R.id.action_buyer_show);
            buyerShow.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so ids not handled here are still reported as consumed.
        switch (item.getItemId()){
            case R.id.action_share:
                // Records the analytics event before the share info is requested.
                MobclickAgent.onEvent(this,"ShareItem");
                umengShare();
                break;
            case R.id.action_buyer_show:
                Intent gotoBuyerShow = new Intent(this,BuyerShowActivity.class);
                gotoBuyerShow.putExtra("item_id",itemId);
                startActivity(gotoBuyerShow);
                break;
            default:
                break;
        }
        return true;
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to UMShareAPI, so the share SDK receives results from the
        // platform apps it opened.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private void initViews(final String fanli, final String needCouponsFee){
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // Concatenation turns a missing extra into the text "null". For example, fanli "5" and fee
        // "10" give "返:5% 需返利券:￥10".
        Util.setTitle(ItemWebViewActivity.this,"返:" + fanli + "% " +
                "需返利券:￥" + needCouponsFee);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The footer sends a coupon request only when Util.getUserId returns a non-empty id; otherwise
     * it calls Sdk.login with a null callback. A non-empty msg in the response is shown in a
     * "Sorry" dialog, and otherwise the res title and tip are shown. Each dialog is built on the
     * UI thread and has one close button.
     */
    private void getMarketCoupon(final String bannerId) {
        final View footerView = findViewById(R.id.coupon_footer_view);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(ItemWebViewActivity.this,"GetShopCoupon");
                String userId = Util.getUserId();
                if (userId != null && !userId.isEmpty()) {
                    APIMarket apiMarket = new APIMarket();
                    try {
                        apiMarket.getMarketCoupon(bannerId, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                String msg = data.getString("msg");
                                // When the activity is finishing, a response with a msg falls into
                                // the else branch, where the same isFinishing check stops any
                                // dialog.
                                if (msg != null && !msg.isEmpty() && !isFinishing()) {
                                    final String message = msg;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final NormalDialog dialog = new NormalDialog(ItemWebViewActivity.this);
                                            dialog.title("Sorry").btnNum(1).btnText("关闭").content(message).show();
                                            dialog.setOnBtnClickL(
                                                    new OnBtnClickL() {
                                                        @Override
                                                        public void onBtnClick() {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                            );
                                        }
                                    });
                                } else {
                                    // A response with no msg and no res shows nothing.
                                    JSONObject res = data.getJSONObject("res");
                                    if (res != null && !isFinishing()) {
                                        final String marketCouponTitle = res.getString("title");
                                        final String marketCouponTip = res.getString("tip");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final NormalDialog dialog = new NormalDialog(ItemWebViewActivity.this);
                                                dialog.title(marketCouponTitle).btnNum(1).btnText("关闭").content(marketCouponTip).show();
                                                dialog.setOnBtnClickL(
                                                        new OnBtnClickL() {
                                                            @Override
                                                            public void onBtnClick() {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                );
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Sdk.login(ItemWebViewActivity.this, null);
                }
            }
        });
    }

    private void getMarket(Bundle banner) {
        String bannerMinCouponFee = banner.getString("min_coupon_fee");
        String bannerMaxCouponFee = banner.getString("max_coupon_fee");
        String bannerUserShopCouponFee = banner.getString("user_shop_coupon_fee");
        // If either fee is missing, the banner views keep their layout defaults. Only the user's
        // own coupon fee may be null past this point.
        if (bannerMaxCouponFee == null || bannerMinCouponFee == null) {
            return;
        }
        TextView minCouponFee = (TextView)findViewById(R.id.min_coupon_fee);
        TextView maxCouponFee = (TextView)findViewById(R.id.max_coupon_fee);
        TextView userShopCouponFee = (TextView)findViewById(R.id.user_shop_coupon_fee);
        minCouponFee.setText(bannerMinCouponFee);
        maxCouponFee.setText(bannerMaxCouponFee);
        String couponFee = "尚未领券";
        // A null or "0" fee keeps "尚未领券". Any other value such as "5" gives "已领 5元可用".
        if(bannerUserShopCouponFee != null && !bannerUserShopCouponFee.equals("0")) {
            couponFee = "已领 " + bannerUserShopCouponFee + "元可用";
        }
        userShopCouponFee.setText(couponFee);
    }

    /**
     * Asks the server for share info about itemId and handles the whole response on the UI thread.
     * A non-empty msg is shown as a toast. Otherwise the res fields share_image, share_text,
     * share_url and share_title fill a share panel limited to five targets.
     */
    private void umengShare() {
        APIShare apiShare = new APIShare();
        try {
            apiShare.getItemShareInfo(itemId, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    String msg = data.getString("msg");
                    if (msg != null && !msg.isEmpty()) {
                        Util.showToast(ItemWebViewActivity.this, msg);
                    } else {
                        JSONObject res = data.getJSONObject("res");
                        UMImage image = new UMImage(ItemWebViewActivity.this, res.getString("share_image"));
                        new ShareAction(ItemWebViewActivity.this)
                                .withText(res.getString("share_text"))
                                .withMedia(image)
                                .withTargetUrl(res.getString("share_url"))
                                .withTitle(res.getString("share_title"))
                                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                .setCallback(new UMShareListener() {
                                    @Override
                                    public void onResult(SHARE_MEDIA platform) {
                                        // Each outcome of the share panel is reported with a
                                        // toast; success also logs the platform.
                                        Log.d("plat", "platform" + platform);
                                        Toast.makeText(ItemWebViewActivity.this, "分享成功啦", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(SHARE_MEDIA platform, Throwable t) {
                                        Toast.makeText(ItemWebViewActivity.this, "分享失败啦", Toast.LENGTH_SHORT).show();
                                        // The throwable may be null, so its message is logged only
                                        // when present.
                                        if (t != null) {
                                            Log.d("throw", "throw:" + t.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onCancel(SHARE_MEDIA platform) {
                                        Toast.makeText(ItemWebViewActivity.this, "分享取消了", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .open();
                                }
                            }
                        });
                    }
                });
        } catch (IOException e) {
            // The exception is only logged; the user gets no toast and no share panel.
            e.printStackTrace();
        }
    }
}
