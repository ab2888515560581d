/*
 * Shows one market, chosen by the banner_id extra, as a pull-to-refresh item list with a coupon
 * header, a footer of recommended banners, a share menu and taps that open item or web pages.
 * onCreate sets things up in a fixed order. initView reads bannerId and starts getMarket, whose
 * callback fills dataList and then calls recommendFooter, which attaches the banner list as
 * footers and then calls clickBanner. Network replies come back through APIBase.APICallback, and
 * the view updates they cause are posted with runOnUiThread. Each reply replaces dataList,
 * bannerDataList and bannerId-based state rather than appending to it, and a push broadcast
 * receiver is registered at the end of onCreate and removed in onDestroy.
 */
package com.lorlelio.app;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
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
import com.lorlelio.app.adapter.BannerAdapter;
import com.lorlelio.app.adapter.ItemAdapter;
import com.lorlelio.app.api.APIBanner;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIItem;
import com.lorlelio.app.api.APIMarket;
import com.lorlelio.app.api.APIShare;
import com.lorlelio.app.api.APIUser;
import com.lorlelio.app.entity.BannerEntity;
import com.lorlelio.app.entity.ItemEntity;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Expects the launching intent to carry banner_id. Without it bannerId is null: it is still passed
 * as is to getMarket, and recommendFooter skips its request.
 */
public class FavorActivity extends AppCompatActivity{
    /**
     * Continuation that getMarket runs on the main thread once dataList has been rebuilt.
     * getMarket does not run it when the reply carries an error message.
     */
    protected interface CallBack
    {
        void execute();
    }

    /**
     * Recommended banners for the footer. A new list is built on each successful recommendation
     * reply and handed to BannerAdapter.
     */
    ArrayList<BannerEntity> bannerDataList;
    /**
     * Market items. Null until the first getMarket reply, then replaced by a new list on each
     * reply, so every load must hand it to the adapter again with setNewData.
     */
    ArrayList<ItemEntity> dataList;
    Toolbar toolbar;
    private PtrClassicFrameLayout ptrFrame;
    private RecyclerView recyclerView;
    private RecyclerView bannerRecyclerView;
    /**
     * Item list adapter. It also holds the loading empty view and, once recommendFooter has run,
     * the two footer views.
     */
    private BaseQuickAdapter marketItemAdapter;
    /**
     * Null until the first recommendation reply has been shown, which is why the empty-result
     * branch checks it before use.
     */
    private BaseQuickAdapter bannerAdapter;
    /**
     * Pause in milliseconds before a pull-to-refresh reload starts.
     */
    private int delayMillis = 1000;
    /**
     * Market id from the banner_id extra. It is used by most requests in this screen and by the
     * view and click reports for market items.
     */
    private String bannerId;

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered. The exception is swallowed
        // so teardown still completes.
        super.onDestroy();
        try
        {
            unregisterReceiver(broadcastReceiver);
        }catch (Exception e){}

    }

    /**
     * Takes the alert and extra strings from the "jpushReveive" broadcast and hands them to
     * Util.jpushAction with this activity as context.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String extraStr = intent.getStringExtra("jpushExtra");
            final String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert,extraStr,FavorActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favor);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
        initToolbar();
        // initView must run before getMarketCoupon, clickItem and refresh, because it sets
        // bannerId, recyclerView and ptrFrame, which they use.
        initView();
        getMarketCoupon();
        clickItem();
        refresh();

        // Registered last, and unregistered in onDestroy.
        registerReceiver(broadcastReceiver, new IntentFilter("jpushReveive"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the share action to the toolbar set up in initToolbar.
        getMenuInflater().inflate(R.menu.toolbar_share_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the share item is handled, but true is returned for any item, so every selection is
        // marked as consumed.
        switch (item.getItemId())
        {
            case R.id.action_share:
                // Logs a ShareBanner analytics event before the share info is fetched.
                MobclickAgent.onEvent(FavorActivity.this, "ShareBanner");
                umengShare();
                break;
        }
        return true;
    }

    public void onResume(){
        super.onResume();
        // Pairs with onPause so the analytics SDK can time the session on this screen.
        MobclickAgent.onResume(this);
    }

    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the share SDK so it can finish the share flows it started
        // through other apps.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private void initView()
    {
        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.favor_swipe_layout);
        // Stores the pull header's last-update time under this activity.
        ptrFrame.setLastUpdateTimeRelateObject(this);
        recyclerView = (RecyclerView) findViewById(R.id.rv_favor_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // dataList is still null at this point. The real list reaches the adapter later through
        // setNewData.
        marketItemAdapter = new ItemAdapter(R.layout.entity_banner_item,dataList);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated against the list's parent without being attached, so its layout params suit
        // that parent. The adapter shows it while it has no data.
        View loadingView = inflater.inflate(R.layout.view_loading,(ViewGroup)recyclerView.getParent(), false);
        marketItemAdapter.setEmptyView(loadingView);
        recyclerView.setAdapter(marketItemAdapter);


        bannerId = getIntent().getStringExtra("banner_id");

        // The footer is built only after the first load, so recommendFooter can read
        // dataList.size() and place the footers below real items.
        getMarket(bannerId, new CallBack() {
            @Override
            public void execute() {
                recommendFooter();
                marketItemAdapter.setNewData(dataList);
            }
        });
    }

    private void initToolbar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Left empty here. getMarket sets the market title later through Util.setTitle.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow closes this screen.
                finish();
            }
         });
    }

    /**
     * Installs the pull-to-refresh handler. It must run after initView, because it uses ptrFrame,
     * bannerId and marketItemAdapter.
     */
    public void refresh() {
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull can start only when the list content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Waits delayMillis (1000 ms) and then reloads. refreshComplete is called inside
                // the callback, after the new data is set, so the header stays until then. This
                // path does not call recommendFooter.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMarket(bannerId, new CallBack() {
                            @Override
                            public void execute() {
                                marketItemAdapter.setNewData(dataList);
                                ptrFrame.refreshComplete();
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Fetches banners recommended for this market and sends view reports for them and their items.
     * It then builds a footer title and a banner list and appends both below the items. Nothing
     * happens when bannerId is null.
     */
    private void recommendFooter()
    {
        final APIBanner apiBanner = new APIBanner();
        if (bannerId != null) {
            try {
                apiBanner.getRecommend(bannerId, new APIBase.APICallback() {
                    @Override
                    public void response(JSONObject rData) {
                        // An empty or missing msg means success. On an error msg this callback
                        // does nothing, so no footer is added.
                        String msg = rData.getString("msg");
                        if (msg == null || msg.isEmpty()) {
                            JSONObject res = rData.getJSONObject("res");
                            // Replaced even when res is null, so in that case the footer shows an
                            // empty banner list.
                            bannerDataList = new ArrayList<>();
                            if (res != null) {
                                ArrayList<String> bannerPageIds = new ArrayList<>();
                                ArrayList<String> bannerActivityIds = new ArrayList<>();
                                JSONArray banners = res.getJSONArray("data");
                                for (int i = 0; i < banners.size(); i++) {
                                    JSONObject banner = banners.getJSONObject(i);
                                    String imgUrl = banner.getString("image");
                                    // Shadows the bannerId field, so the item and page view
                                    // reports below use each banner's own id.
                                    final String bannerId = banner.getString("id");
                                    final String itemId = banner.getString("item_id");
                                    final String type = banner.getString("type");
                                    String url = banner.getString("url");
                                    String maxCouponFee = banner.getString("max_coupon_fee");
                                    String minCouponFee = banner.getString("min_coupon_fee");
                                    int couponBonus = 0;
                                    // coupon_bonus may be absent. Unboxing the null Integer then
                                    // throws, the exception is caught and the value stays 0. width
                                    // and height have no such guard.
                                    try {
                                        couponBonus = banner.getInteger("coupon_bonus");
                                    }catch (Exception e){}
                                    int width = banner.getInteger("width");
                                    int height = banner.getInteger("height");

                                    BannerEntity b = new BannerEntity();
                                    b.setId(bannerId);
                                    b.setImageUrl(imgUrl);
                                    b.setItemId(itemId);
                                    b.setType(type);
                                    b.setUrl(url);
                                    b.setWidth(width);
                                    b.setHeight(height);
                                    b.setCouponBonus(couponBonus);
                                    b.setMaxCouponFee(maxCouponFee);
                                    b.setMinCouponFee(minCouponFee);

                                    JSONArray items = banner.getJSONArray("items");
                                    if (items != null && items.size() > 0) {
                                        String itemIdsStr = "";
                                        // Joins the ids with a trailing comma, so ids 7 and 9 give
                                        // "7,9,". One setItemsPv report is sent for each banner
                                        // that has items.
                                        for (int j = 0; j < items.size(); j++) {
                                            JSONObject item = (JSONObject) items.get(j);
                                            itemIdsStr += item.getString("id") + ",";
                                        }
                                        if (!itemIdsStr.equals("")) {
                                            try {
                                                // The report's reply is ignored.
                                                apiBanner.setItemsPv(itemIdsStr, bannerId, new APIBase.APICallback() {
                                                    @Override
                                                    public void response(JSONObject data) {

                                                    }
                                                });
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    b.setItems(items);

                                    bannerDataList.add(b);

                                    // Banners of type null or "1" are counted as market pages and
                                    // reported with setPv("1"). Every other type goes under "2".
                                    // For example, A with type "1", B with "3" and C with null
                                    // give page ids "A,C," and activity ids "B,".
                                    if (type == null || type.equals("1")) {
                                        bannerPageIds.add(bannerId);
                                    } else {
                                        bannerActivityIds.add(bannerId);
                                    }
                                }
                                // At most one view report per category is sent for each reply.
                                if (bannerPageIds.size() > 0) {
                                    String bannerPageIdsStr = "";
                                    for (String s : bannerPageIds) {
                                        bannerPageIdsStr += s + ",";
                                    }
                                    try {
                                        apiBanner.setPv("1", bannerPageIdsStr, new APIBase.APICallback() {
                                            @Override
                                            public void response(JSONObject data) {

                                            }
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (bannerActivityIds.size() > 0) {
                                    String bannerActivityIdsStr = "";
                                    for (String s : bannerActivityIds) {
                                        bannerActivityIdsStr += s + ",";
                                    }
                                    try {
                                        apiBanner.setPv("2", bannerActivityIdsStr, new APIBase.APICallback() {
                                            @Override
                                            public void response(JSONObject data) {

                                            }
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }else{
                                // When res is null and a banner adapter already exists from an
                                // earlier reply, its load-more is marked as finished.
                                FavorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bannerAdapter != null) {
                                            bannerAdapter.loadMoreEnd();
                                        }
                                    }
                                });
                            }

                            // Runs after either branch, so the footer is added whenever the reply
                            // had no error msg, even if res was null.
                            FavorActivity.this.runOnUiThread(new Runnable() {
                                @TargetApi(Build.VERSION_CODES.M)
                                @Override
                                public void run() {
                                    // Inflated with no parent, only to take the title view and the
                                    // banner list out of the layout.
                                    LinearLayout footerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_favor_recommend_footer, null);
                                    View footerView = footerLayout.findViewById(R.id.favor_recommend_footer);
                                    bannerRecyclerView = (RecyclerView) footerLayout.findViewById(R.id.rv_favor_recommend_list);
                                    bannerRecyclerView.setLayoutManager(new LinearLayoutManager(FavorActivity.this));
                                    bannerAdapter = new BannerAdapter(R.layout.entity_banner, bannerDataList);
                                    bannerRecyclerView.setAdapter(bannerAdapter);
                                    bannerAdapter.setNewData(bannerDataList);

                                    // Both views are detached from footerLayout first, because a
                                    // view that still has a parent cannot be added to another one.
                                    footerLayout.removeView(footerView);
                                    footerLayout.removeView(bannerRecyclerView);
                                    marketItemAdapter.addFooterView(footerView);
                                    marketItemAdapter.addFooterView(bannerRecyclerView);

                                    // With four or fewer items, both footer views are hidden and
                                    // then shown after 500 ms, with the list scrolled back to
                                    // position 0. With five or more items they appear at once.
                                    if (dataList.size() <= 4) {
                                        footerView.setVisibility(View.INVISIBLE);
                                        bannerRecyclerView.setVisibility(View.INVISIBLE);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                bannerRecyclerView.setVisibility(View.VISIBLE);
                                                footerView.setVisibility(View.VISIBLE);
                                                recyclerView.scrollToPosition(0);
                                            }
                                        }, 500);
                                    }

                                    // clickBanner needs bannerRecyclerView, which exists only from
                                    // this point.
                                    clickBanner();

                                }
                            });
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles taps inside the footer banner list. The banner image acts according to the banner's
     * type, and any other child view opens the item stored in that view's banner_item_id tag.
     */
    private void  clickBanner()
    {
        final APIBanner api = new APIBanner();
        bannerRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        bannerRecyclerView.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The banner at the tapped position supplies the id used by the banner_image
                // branch's click reports and intents.
                BannerEntity be = (BannerEntity)adapter.getItem(position);
                final String bannerId = be.getId();
                switch (view.getId()) {
                    case R.id.banner_image:
                        String type = be.getType();
                        // A missing type is treated as "1", matching how recommendFooter counts
                        // banners with a null type as pages.
                        if (type == null) {
                            type = "1";
                        }
                        // types "3", "4" and unknown ones end here without the item lookup below
                        switch(type) {
                            case "1":
                                // Type "1" opens another instance of this screen for the tapped
                                // banner, after reporting the click with its type and id. It then
                                // leaves the switch and goes on to the item lookup below.
                                Intent intent = new Intent(FavorActivity.this, FavorActivity.class);
                                try {
                                    api.setClick(type,bannerId, new APIBase.APICallback() {
                                        @Override
                                        public void response(JSONObject data) {

                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                intent.putExtra("banner_id", bannerId);
                                FavorActivity.this.startActivity(intent);
                                break;
                            // Type "2" opens nothing itself and goes straight to the item lookup.
                            case "2":
                                break;
                            case "3":
                                // Type "3" opens the banner's url in the common web view.
                                String wvUrl = be.getUrl();
                                Intent wvIntent = new Intent(FavorActivity.this, WebViewCommonActivity.class);
                                wvIntent.putExtra("url", wvUrl);
                                FavorActivity.this.startActivity(wvIntent);
                                return;
                            case "4":
                                // Type "4" opens the banner's url with the user's auth token
                                // appended. A user with no id is sent to Sdk.login instead, and
                                // nothing opens.
                                APIUser apiUser = new APIUser();
                                String userId = Util.getUserId();
                                if (userId != null && !userId.isEmpty()) {
                                    try {
                                        apiUser.getAuthToken(new APIBase.APICallback() {
                                            @Override
                                            public void response(JSONObject data) {
                                                // An error msg is shown as a toast. A reply without
                                                // res or token opens nothing.
                                                String msg = data.getString("msg");
                                                if (msg != null && !msg.isEmpty()) {
                                                    FavorActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(FavorActivity.this, msg , Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }else{
                                                    JSONObject res = data.getJSONObject("res");
                                                    if (res != null) {
                                                        String token = res.getString("token");
                                                        if (token != null) {
                                                            String wvAuthUrl = be.getUrl();
                                                            Intent wvAuthIntent = new Intent(FavorActivity.this, WebViewCommonActivity.class);
                                                            // Adds the token as a query parameter, choosing the
                                                            // separator by whether the url already has a query.
                                                            // For example, "p?a=1" becomes "p?a=1&auth_token=T",
                                                            // and "p" becomes "p?auth_token=T".
                                                            if(wvAuthUrl.contains("?")) {
                                                                wvAuthUrl += "&auth_token=" + token;
                                                            }else {
                                                                wvAuthUrl += "?auth_token=" + token;
                                                            }
                                                            wvAuthIntent.putExtra("url", wvAuthUrl);
                                                            FavorActivity.this.startActivity(wvAuthIntent);
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }else{
                                    Sdk.login(FavorActivity.this,null);
                                }
                                return;
                            default:
                                // Any other type shows a one-button dialog that closes when its
                                // button is tapped.
                                final NormalDialog dialog = new NormalDialog(FavorActivity.this);
                                dialog.title("Sorry").btnNum(1).btnText("关闭").content("当前App版本太低，请升级后继续。").show();
                                dialog.setOnBtnClickL(new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        dialog.dismiss();
                                    }
                                });
                                return;
                        }
                        // Reached only for types "1" and "2". A banner without an item_id stops
                        // here.
                        String itemId = be.getItemId();
                        if (itemId != null) {
                            final APIItem apiItem = new APIItem();
                            try {
                                // Reports the item click against this banner before fetching the
                                // item's details.
                                api.setItemClick(itemId,bannerId, new APIBase.APICallback() {
                                    @Override
                                    public void response(JSONObject data) {

                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                apiItem.getItemById(itemId, new APIBase.APICallback() {
                                    @Override
                                    public void response(JSONObject data) {
                                        String msg = data.getString("msg");
                                        if (msg != null && !msg.isEmpty()) {
                                            FavorActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(FavorActivity.this, msg , Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }else{
                                            // Defaults kept when the reply lacks these fields or
                                            // parsing fails part way. Fields read before a failure
                                            // keep their values.
                                            String isTk = "0";
                                            String tkPid = "0";
                                            String fanli = null;
                                            String wapPrice = null;
                                            Bundle banner = new Bundle();
                                            // Any exception here is swallowed. If res is null, for
                                            // example, the first read throws and fanli stays null,
                                            // so the check below stops.
                                            try {
                                                JSONObject res = data.getJSONObject("res");
                                                isTk = res.getString("is_tk");
                                                tkPid = res.getString("tk_pid");
                                                fanli = res.getString("fanli");
                                                wapPrice = res.getString("wap_price");
                                                JSONObject tmpBanner = res.getJSONObject("banner");
                                                if (tmpBanner != null) {
                                                    banner.putString("min_coupon_fee",tmpBanner.getString("min_coupon_fee"));
                                                    banner.putString("max_coupon_fee",tmpBanner.getString("max_coupon_fee"));
                                                    banner.putString("id",tmpBanner.getString("id"));
                                                }
                                            }catch (Exception e){}
                                            // Without a price or rebate the page would open with wrong fees
                                            if (fanli == null || wapPrice == null) {
                                                Util.showToast(FavorActivity.this, APIBase.defaultErrorObj.getString("msg"));
                                                return;
                                            }
                                            // fanli is a percentage of the price. wap_price "59.9"
                                            // with fanli "20" gives 11.98, then Math.round(119.8)
                                            // / 10 gives 12.0. Amounts of 1000 or more are first
                                            // rounded to a whole number, so 1234.56 becomes 1235,
                                            // and the one-decimal step keeps it as 1235.0.
                                            float wp = Float.parseFloat(wapPrice);
                                            float fanliPercent = Float.parseFloat(fanli);
                                            float needCouponsFee = wp * (fanliPercent / 100);
                                            if (needCouponsFee >= 1000) {
                                                needCouponsFee = Math.round(needCouponsFee);
                                            }
                                            needCouponsFee = Math.round(needCouponsFee * 10) / 10.0F;

                                            Intent intent = new Intent(FavorActivity.this, ItemWebViewActivity.class);
                                            intent.putExtra("item_id", itemId);
                                            intent.putExtra("fanli", fanli);
                                            intent.putExtra("is_tk", isTk);
                                            intent.putExtra("tk_pid", tkPid);
                                            // Sent as a string such as "12.0".
                                            intent.putExtra("fanli_fee", "" + needCouponsFee);
                                            // Banner taps have no mm_gxbid, so an empty string is
                                            // sent.
                                            intent.putExtra("mm_gxbid", "");
                                            if (banner != null) {
                                                intent.putExtra("banner",banner);
                                            }
                                            FavorActivity.this.startActivity(intent);
                                        }
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                    default:
                        // Other child views carry their item as a JSON object under the
                        // banner_item_id tag. Every extra and the banner bundle come straight from
                        // it, with no fee calculation.
                        JSONObject item = (JSONObject) view.getTag(R.id.banner_item_id);
                        Intent i = new Intent(FavorActivity.this, ItemWebViewActivity.class);
                        i.putExtra("item_id", item.getString("id"));
                        i.putExtra("tk_pid", item.getString("tk_pid"));
                        i.putExtra("is_tk", item.getString("is_tk"));
                        i.putExtra("fanli_fee", item.getString("fanli_fee"));
                        i.putExtra("fanli", item.getString("fanli"));
                        i.putExtra("mm_gxbid", item.getString("mm_gxbid"));
                        try {
                            // Reported against the item's own banner_id, not the id of the tapped
                            // banner.
                            api.setItemClick(item.getString("id"),item.getString("banner_id"), new APIBase.APICallback() {
                                @Override
                                public void response(JSONObject data) {

                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Bundle banner = new Bundle();
                        banner.putString("max_coupon_fee", item.getString("max_coupon_fee"));
                        banner.putString("min_coupon_fee", item.getString("min_coupon_fee"));
                        banner.putString("id", item.getString("banner_id"));
                        i.putExtra("banner", banner);
                        FavorActivity.this.startActivity(i);
                        break;
                }
            }
        });
    }

    /**
     * Loads the market given by id, rebuilds dataList from its items, fills the coupon header and
     * title, then runs cb on the main thread. On an error msg it shows the message in the loading
     * view and as a toast, ends any refresh and skips cb.
     */
    private void getMarket(String id, final CallBack cb)
    {
        APIMarket api = new APIMarket();
        try {
            api.getMarket(id, new APIBase.APICallback() {
                @Override
                public void response(final JSONObject data) {
                    String msg = data.getString("msg");
                    if (msg != null && !msg.isEmpty()) {
                        FavorActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The loading text and progress bar may be absent, so both lookups
                                // are null-checked before use.
                                TextView tv = (TextView)FavorActivity.this.findViewById(R.id.loading_text);
                                if (tv != null) {
                                    tv.setText("网络错误，请稍后再试");
                                    if (FavorActivity.this.findViewById(R.id.progress_bar) != null) {
                                        FavorActivity.this.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                    }
                                }
                                Toast.makeText(FavorActivity.this, msg , Toast.LENGTH_SHORT).show();
                                // Ends the pull-to-refresh here, because on this path cb, which
                                // ends it after a successful refresh, is skipped.
                                ptrFrame.refreshComplete();
                            }
                        });
                    }else{
                        JSONObject res = data.getJSONObject("res");
                        // A new list is built for each reply. If res is null, cb still runs and
                        // the list stays empty.
                        dataList =  new ArrayList<>();
                        if (res != null) {
                            final String bannerTitle = res.getString("title");
                            final String bannerMinCouponFee = res.getString("min_coupon_fee");
                            final String bannerMaxCouponFee = res.getString("max_coupon_fee");
                            final String bannerUserShopCouponFee = res.getString("user_shop_coupon_fee");


                            // One Bundle is shared by every item entity from this reply. It is
                            // passed on as the banner extra when one of those items is opened.
                            final Bundle banner = new Bundle();
                            banner.putString("min_coupon_fee",bannerMinCouponFee);
                            banner.putString("max_coupon_fee",bannerMaxCouponFee);
                            banner.putString("user_shop_coupon_fee",bannerUserShopCouponFee);
                            banner.putString("id",bannerId);
                            // The header fees are filled in only when both the minimum and maximum
                            // fee are present.
                            if (bannerMaxCouponFee != null && bannerMinCouponFee != null) {
                                FavorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView minView = (TextView)FavorActivity.this.findViewById(R.id.min_coupon_fee);
                                        TextView maxView = (TextView)FavorActivity.this.findViewById(R.id.max_coupon_fee);
                                        TextView userShopCouponFeeView = (TextView)FavorActivity.this.findViewById(R.id.user_shop_coupon_fee);
                                        minView.setText(bannerMinCouponFee);
                                        maxView.setText(bannerMaxCouponFee);
                                        String bannerUserShopCouponFeeText = "尚未领券";
                                        // A null or "0" user coupon fee keeps the default label.
                                        // Any other value is inserted into the label text.
                                        if (bannerUserShopCouponFee != null && !bannerUserShopCouponFee.equals("0")) {
                                            bannerUserShopCouponFeeText = "已领 " + bannerUserShopCouponFee + "元可用";
                                        }
                                        userShopCouponFeeView.setText(bannerUserShopCouponFeeText);
                                    }
                                });
                            }

                            if (bannerTitle != null) {
                                FavorActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Util.setTitle(FavorActivity.this, bannerTitle);
                                    }
                                });
                            }
                            // There is no null check on items, unlike res above.
                            JSONArray bannerItems = res.getJSONArray("items");
                            String itemIdsStr = "";
                            for (int i = 0; i < bannerItems.size(); i++) {
                                JSONObject item = bannerItems.getJSONObject(i);
                                String imgUrl = item.getString("image");
                                String itemId = item.getString("id");
                                String isTk = item.getString("is_tk");
                                String tkPid = item.getString("tk_pid");
                                String title = item.getString("title");
                                String price = item.getString("price");
                                String mmGxbid = item.getString("mm_gxbid");
                                String buyerShowNum = item.getString("buyer_show_num");

                                // fanli is a whole percentage. For example, wap_price 80.0 with
                                // fanli 15 gives fanliFee 12.0 and a real price from 68.0, and
                                // both pass through Util.convertDecimal.
                                Integer  fanli = item.getInteger("fanli");
                                Float wapPrice = item.getFloat("wap_price");
                                Float fanliFee = wapPrice * (fanli.floatValue() / 100);
                                Float realPrice = Util.convertDecimal(wapPrice - fanliFee);
                                fanliFee = Util.convertDecimal(fanliFee);
                                // Collects the ids as "id1,id2," for a single items view report
                                // after the loop.
                                itemIdsStr += itemId + ",";
                                ItemEntity entity = new ItemEntity();
                                entity.setId(itemId);
                                entity.setImageUrl(imgUrl);
                                entity.setTitle(title);
                                entity.setIsTk(isTk);
                                entity.setTkPid(tkPid);
                                entity.setMmGxbid(mmGxbid);
                                entity.setWapPrice(wapPrice.toString());
                                entity.setPrice(price);
                                entity.setRealPrice(realPrice.toString());
                                entity.setFanli(fanli.toString());
                                entity.setFanliFee(fanliFee.toString());
                                entity.setIsMarketItem(true);
                                entity.setBanner(banner);
                                entity.setBuyerShowNum(buyerShowNum);
                                dataList.add(entity);
                            }

                            // Skipped when the market has no items.
                            if (!itemIdsStr.equals("")) {
                                APIBanner apiBanner = new APIBanner();
                                try {
                                    apiBanner.setItemsPv(itemIdsStr,bannerId, new APIBase.APICallback() {
                                        @Override
                                        public void response(JSONObject data) {

                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Posted to the main thread because cb updates the adapter and the pull
                        // header.
                        FavorActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cb.execute();
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a tap on the coupon header claim this market's coupon. A user without an id is sent to
     * Sdk.login instead. The reply appears in a one-button dialog: an error msg becomes its
     * content, and a successful reply supplies the title and tip.
     */
    private void getMarketCoupon()
    {
        View headerView = findViewById (R.id.coupon_header_view);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged on every tap, including taps by users who are not logged in.
                MobclickAgent.onEvent(FavorActivity.this, "GetShopCoupon");
                String userId = Util.getUserId();
                if (userId != null && !userId.isEmpty()) {
                    // The listener is attached only to coupon_header_view, so this is the only
                    // case that can match.
                    switch (v.getId()) {
                        case R.id.coupon_header_view:
                            APIMarket apiMarket = new APIMarket();
                            try {
                                apiMarket.getMarketCoupon(bannerId, new APIBase.APICallback() {
                                    @Override
                                    public void response(final JSONObject data) {
                                        String msg = data.getString("msg");
                                        // isFinishing stops a dialog from being created after the
                                        // activity has begun to close. The success branch checks
                                        // it in the same way.
                                        if (msg != null && !msg.isEmpty() && !isFinishing()) {
                                            FavorActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final NormalDialog dialog = new NormalDialog(FavorActivity.this);
                                                    dialog.title("Sorry").btnNum(1).btnText("关闭").content(msg).show();
                                                    dialog.setOnBtnClickL(new OnBtnClickL() {
                                                        @Override
                                                        public void onBtnClick() {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            final JSONObject res = data.getJSONObject("res");
                                            if (res != null && !isFinishing()) {
                                                final String marketCouponTitle = res.getString("title");
                                                final String marketCouponTip = res.getString("tip");
                                                FavorActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final NormalDialog dialog = new NormalDialog(FavorActivity.this);
                                                        dialog.title(marketCouponTitle).btnNum(1).btnText("关闭").content(marketCouponTip).show();
                                                        dialog.setOnBtnClickL(new OnBtnClickL() {
                                                            @Override
                                                            public void onBtnClick() {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                });
                                            }

                                        }
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                }else{
                    Sdk.login(FavorActivity.this,null);
                }
            }
        });

    }

    /**
     * Opens the tapped market item in ItemWebViewActivity with the fields prepared by getMarket,
     * and reports the click against this market. A user without an id is instead sent to Sdk.login
     * along with an intent for this market.
     */
    protected void clickItem()
    {
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                String userId = Util.getUserId();
                if (userId != null && !userId.isEmpty()) {
                    // The position indexes the adapter's data, which is the dataList set by the
                    // latest load.
                    ItemEntity ie = (ItemEntity)adapter.getItem(position);
                    Intent i = new Intent(FavorActivity.this,ItemWebViewActivity.class);
                    i.putExtra("item_id", ie.getId());
                    i.putExtra("buyer_show_num", ie.getBuyerShowNum());
                    i.putExtra("tk_pid", ie.getTkPid());
                    i.putExtra("is_tk", ie.getIsTk());
                    i.putExtra("fanli_fee", ie.getFanliFee());
                    i.putExtra("fanli",ie.getFanli());
                    i.putExtra("mm_gxbid",ie.getMmGxbid());
                    // The Bundle built in getMarket, carrying this market's fees and id.
                    i.putExtra("banner",ie.getBanner());
                    APIBanner apiBanner = new APIBanner();
                    try {
                        // The click report's reply is ignored, and the item page opens without
                        // waiting for it.
                        apiBanner.setItemClick(ie.getId(),bannerId, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {

                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    FavorActivity.this.startActivity(i);
                }else{
                    // An intent for this same market, handed to Sdk.login.
                    Intent intent = new Intent(FavorActivity.this,FavorActivity.class);
                    intent.putExtra("banner_id",bannerId);
                    Sdk.login(FavorActivity.this,intent);
                }
            }
        });
    }

    /**
     * Fetches the share text, image, url and title for this market and opens the share panel with
     * five targets. Success, error and cancel are each reported with a toast.
     */
    private void umengShare()
    {
        APIShare apiShare = new APIShare();
        try {
            apiShare.getMarketShareInfo(bannerId, new APIBase.APICallback() {
                @Override
                public void response(final JSONObject data) {
                    // Both branches show UI, so the whole reply is handled on the main thread.
                    FavorActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (data.getString("msg") != null && !data.getString("msg").isEmpty()) {
                                Toast.makeText(FavorActivity.this, data.getString("msg") , Toast.LENGTH_SHORT).show();
                            } else {
                                JSONObject res = data.getJSONObject("res");
                                UMImage image = new UMImage(FavorActivity.this, res.getString("share_image"));
                                // The targets are limited to the WeChat (chat, moments, favorites)
                                // and QQ (chat, zone) platforms. The callback shows a toast for
                                // each outcome.
                                new ShareAction(FavorActivity.this).withText(res.getString("share_text")).withMedia(image).withTargetUrl(res.getString("share_url")).withTitle(res.getString("share_title")).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.WEIXIN_FAVORITE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE).setCallback(new UMShareListener() {
                                    @Override
                                    public void onResult(SHARE_MEDIA platform) {
                                        Toast.makeText(FavorActivity.this, "分享成功啦", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onError(SHARE_MEDIA platform, Throwable t) {
                                        Toast.makeText(FavorActivity.this, "分享失败啦", Toast.LENGTH_SHORT).show();
                                        // Logs the cause's message only when a throwable was
                                        // passed in.
                                        if (t!=null) {
                                            Log.d("throw", "throw:" + t.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onCancel(SHARE_MEDIA platform) {
                                        Toast.makeText(FavorActivity.this, "分享取消了", Toast.LENGTH_SHORT).show();
                                    }
                                }).open();
                            }
                        }
                    });
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
