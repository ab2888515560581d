/*
 * Drives a paged list of buyer shows. getShows asks the buyer-show API for one page, filtered by
 * itemId when it is set, rebuilds dataList from the reply and then runs a CallBack on the UI
 * thread. loadFirstPage and the load-more listener are its two callers; they share dataList,
 * isErr, currentPage and pageSize, and read isErr and dataList only inside their callback, after
 * getShows has set them. Clicks on a row open the detail screen, toggle a like in place, or fetch
 * an item and open it with a computed rebate fee. A delete reported back by the detail screen
 * reloads page 1.
 */
package com.lorlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.adapter.BuyerShowAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIBuyerShow;
import com.lorlelio.app.api.APIItem;
import com.lorlelio.app.entity.BuyerShowEntity;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists buyer shows, all of them (from the user tab) or those of one item (the "item_id" extra,
 * from ItemWebViewActivity), with pull-to-refresh and paged load-more. A row opens
 * BuyerShowDetailActivity; the publish button leads to BuyerShowOrderListActivity.
 */
public class BuyerShowActivity extends AppCompatActivity {
    /**
     * BuyerShowDetailActivity answers with this result code after the show was deleted.
     */
    static final int RESULT_DELETED = 1;
    /**
     * Request code for the detail screen; onActivityResult reloads only when both this code and
     * RESULT_DELETED match, so any other result leaves the list as it is.
     */
    private static final int REQUEST_DETAIL = 1;

    Toolbar toolbar;

    /**
     * Every Buyershow.Get response replaces this list, so it holds only the latest page.
     */
    ArrayList<BuyerShowEntity> dataList = new ArrayList<>();
    /**
     * Created in initView with the initial dataList; later pages reach it only through setNewData
     * and addData, because getShows swaps dataList for a new list on each reply.
     */
    private BaseQuickAdapter buyerShowAdapter;
    private RecyclerView recyclerView;
    private PtrClassicFrameLayout ptrFrame;
    private APIBuyerShow apiBuyerShow = new APIBuyerShow();
    /**
     * Null when the screen is opened without the "item_id" extra; it is passed unchanged to every
     * page request.
     */
    private String itemId;
    /**
     * Written by getShows just before it posts the callback and read inside that callback; true
     * means the last request failed, so the callback must not touch the list.
     */
    private boolean isErr;
    /**
     * Next page number for load-more. loadFirstPage resets it to 2, and a load-more moves it on
     * only when the page brought rows, so a failed page is asked for again.
     */
    private int currentPage = 1;
    /**
     * Delay in milliseconds before each pull-to-refresh or load-more request is sent.
     */
    private int delayMillis = 1000;
    /**
     * Overwritten from the server's "pagesize". A shorter page ends paging.
     */
    private int pageSize = 10;

    /**
     * Hands the alert and extra of a "jpushReveive" broadcast to Util.jpushAction with this screen
     * as context; registered at the end of onCreate and removed in onDestroy.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, BuyerShowActivity.this);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onCreate stopped before registering it; the exception is
        // ignored so destruction finishes.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_show);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
        itemId = getIntent().getStringExtra("item_id");

        // initView must run before refresh, loadMore and initClicks, which use the ptrFrame,
        // adapter and recyclerView it creates; page 1 is requested only after all listeners are in
        // place.
        initToolbar();
        initView();
        refresh();
        loadMore();
        initClicks();
        loadFirstPage();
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DETAIL && resultCode == RESULT_DELETED) {
            loadFirstPage();
        }
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Util.setTitle(this, "买家秀");
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.buyer_show_swipe_layout);
        ptrFrame.setLastUpdateTimeRelateObject(this);
        recyclerView = (RecyclerView) findViewById(R.id.rv_buyer_show_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        buyerShowAdapter = new BuyerShowAdapter(R.layout.entity_buyer_show, dataList);
        // Load-more stays off until the first page has arrived, so the adapter does not ask for
        // another page on an empty list.
        buyerShowAdapter.setEnableLoadMore(false);
        recyclerView.setAdapter(buyerShowAdapter);

        findViewById(R.id.buyer_show_publish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuyerShowActivity.this, BuyerShowOrderListActivity.class);
                String userId = Util.getUserId();
                // Publishing needs a logged-in user: without a user id the order list intent is
                // handed to Sdk.login instead of being started.
                if (userId == null || userId.isEmpty()) {
                    Sdk.login(BuyerShowActivity.this, intent);
                } else {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Loads page 1 into the list; used for the first load, a pull-to-refresh and after a delete.
     */
    private void loadFirstPage() {
        // Turning load-more off first keeps a load-more request from running while page 1 is on
        // its way.
        buyerShowAdapter.setEnableLoadMore(false);
        getShows(1, new CallBack() {
            @Override
            public void execute() {
                // On error the list and page number stay as they were and load-more stays
                // disabled; the refresh indicator is still stopped below.
                if (!isErr) {
                    buyerShowAdapter.setNewData(dataList);
                    currentPage = 2;
                    buyerShowAdapter.setEnableLoadMore(true);
                    // A short first page means there is nothing more to load: with pageSize 10 and
                    // 7 rows, load-more ends at once.
                    if (dataList.size() < pageSize) {
                        buyerShowAdapter.loadMoreEnd();
                    }
                }
                ptrFrame.refreshComplete();
            }
        });
    }

    private void refresh() {
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Lets the pull start only when the list cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The page-1 request starts delayMillis after the pull is released; loadFirstPage
                // ends the refresh by calling refreshComplete.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadFirstPage();
                    }
                }, delayMillis);
            }
        });
    }

    private void loadMore() {
        buyerShowAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 加载更多期间禁止下拉刷新
                        ptrFrame.setPullToRefresh(false);
                        getShows(currentPage, new CallBack() {
                            @Override
                            public void execute() {
                                // A failure keeps currentPage, so the next load-more retries the
                                // same page.
                                if (isErr) {
                                    buyerShowAdapter.loadMoreFail();
                                } else if (dataList.size() == 0) {
                                    buyerShowAdapter.loadMoreEnd();
                                } else {
                                    // Example: with pages 1 and 2 shown, currentPage is 3; if page
                                    // 3 returns 4 rows and pageSize is 10, the rows are appended,
                                    // currentPage becomes 4 and load-more ends.
                                    buyerShowAdapter.addData(dataList);
                                    currentPage++;
                                    if (dataList.size() < pageSize) {
                                        buyerShowAdapter.loadMoreEnd();
                                    } else {
                                        buyerShowAdapter.loadMoreComplete();
                                    }
                                }
                                // 恢复刷新
                                ptrFrame.setPullToRefresh(true);
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    private void initClicks() {
        // A tap on a row opens its detail screen; taps on the like, comment and item views arrive
        // through the child-click listener below.
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                openDetail((BuyerShowEntity) adapter.getItem(position));
            }
        });

        recyclerView.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                BuyerShowEntity show = (BuyerShowEntity) adapter.getItem(position);
                switch (view.getId()) {
                    case R.id.buyer_show_like:
                        toggleLike(show, position);
                        break;
                    case R.id.buyer_show_comment:
                        openDetail(show);
                        break;
                    case R.id.buyer_show_item:
                        String userId = Util.getUserId();
                        // Opening the item needs a logged-in user; unlike the publish button, this
                        // path passes null to Sdk.login rather than an intent.
                        if (userId == null || userId.isEmpty()) {
                            Sdk.login(BuyerShowActivity.this, null);
                        } else {
                            openItem(show.getItemId());
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Opens the detail screen with every extra it reads. A delete there comes back as result 1.
     */
    private void openDetail(BuyerShowEntity show) {
        Intent intent = new Intent(this, BuyerShowDetailActivity.class);
        intent.putExtra("item_id", show.getItemId());
        intent.putExtra("avatar", show.getAvatar());
        intent.putExtra("content", show.getContent());
        intent.putExtra("created_at", show.getCreatedAt());
        intent.putExtra("mask_nick", show.getMaskNick());
        intent.putExtra("order_pic_url", show.getOrderPicUrl());
        intent.putExtra("order_paid_fee", show.getOrderPaidFee());
        intent.putExtra("order_fanli", show.getOrderFanli());
        intent.putExtra("order_title", show.getOrderTitle());
        intent.putExtra("user_id", show.getUserId());
        intent.putExtra("buyer_show_id", show.getBuyerShowId());
        // Boolean.valueOf gives true only for "true" in any letter case, so every other liked
        // value, "" included, is sent as "false".
        intent.putExtra("liked", Boolean.valueOf(show.getLiked()) ? "true" : "false");
        intent.putStringArrayListExtra("images", show.getImages());
        startActivityForResult(intent, REQUEST_DETAIL);
    }

    /**
     * Likes or un-likes the show, then updates its liked state and like count in place.
     */
    private void toggleLike(final BuyerShowEntity show, final int position) {
        // Captured before the request, so the reply toggles from the state the user saw, and the
        // server call chosen below matches it.
        final boolean liked = Boolean.valueOf(show.getLiked());
        APIBase.APICallback cb = new APIBase.APICallback() {
            @Override
            public void response(JSONObject data) {
                if (data == null) {
                    Util.showToast(BuyerShowActivity.this, "和服务器通讯出错");
                    return;
                }
                String msg = data.getString("msg");
                if (msg != null && !msg.isEmpty()) {
                    Util.showToast(BuyerShowActivity.this, msg);
                    return;
                }
                // The count and liked flag change only after a reply with no msg; the change goes
                // through runOnUiThread because it touches the adapter.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A like count that does not parse counts as 0. Example: likes "5" gives 4
                        // after an un-like and 6 after a like, and un-liking at "0" stays at 0.
                        int likes = 0;
                        try {
                            likes = Integer.parseInt(show.getLikes());
                        } catch (NumberFormatException e) {}
                        likes = liked ? Math.max(0, likes - 1) : likes + 1;
                        show.setLiked(liked ? "false" : "true");
                        show.setLikes(String.valueOf(likes));
                        buyerShowAdapter.notifyItemChanged(position);
                    }
                });
            }
        };
        try {
            if (liked) {
                apiBuyerShow.dislike(show.getBuyerShowId(), cb);
            } else {
                apiBuyerShow.like(show.getBuyerShowId(), cb);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the item and opens it in ItemWebViewActivity with the same extras as
     * MainActivity's item links.
     */
    private void openItem(final String showItemId) {
        APIItem apiItem = new APIItem();
        try {
            apiItem.getItemById(showItemId, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    if (data == null) {
                        Util.showToast(BuyerShowActivity.this, "和服务器通讯出错");
                        return;
                    }
                    String msg = data.getString("msg");
                    if (msg != null && !msg.isEmpty()) {
                        Util.showToast(BuyerShowActivity.this, msg);
                        return;
                    }
                    // These defaults apply when res lacks a field. Any exception while reading res
                    // is swallowed, so fields read before it keep their new values and banner may
                    // stay empty.
                    String isTk = "0";
                    String tkPid = "0";
                    String fanli = null;
                    String wapPrice = null;
                    String buyerShowNum = "0";
                    Bundle banner = new Bundle();
                    try {
                        JSONObject res = data.getJSONObject("res");
                        isTk = res.getString("is_tk");
                        tkPid = res.getString("tk_pid");
                        fanli = res.getString("fanli");
                        wapPrice = res.getString("wap_price");
                        buyerShowNum = res.getString("buyer_show_num");

                        JSONObject tmpBanner = res.getJSONObject("banner");
                        if (tmpBanner != null) {
                            banner.putString("min_coupon_fee", tmpBanner.getString("min_coupon_fee"));
                            banner.putString("max_coupon_fee", tmpBanner.getString("max_coupon_fee"));
                            banner.putString("id", tmpBanner.getString("id"));
                        }
                    } catch (Exception e) {}
                    // Without a price or rebate the page would open with wrong fees
                    if (fanli == null || wapPrice == null) {
                        Util.showToast(BuyerShowActivity.this, APIBase.defaultErrorObj.getString("msg"));
                        return;
                    }

                    //计算可返利金额
                    float wp = Float.parseFloat(wapPrice);
                    float fl = Float.parseFloat(fanli);
                    // fanli is a percentage of wap_price. Example: price 59.9 and fanli 20 give
                    // 11.98, and rounding to one decimal sends "12.0". A fee of 1000 or more is
                    // first rounded to a whole number, so 1234.56 becomes 1235.0.
                    float needCouponsFee = (wp * (fl / 100));
                    if (needCouponsFee >= 1000) {
                        needCouponsFee = Math.round(needCouponsFee);
                    }
                    needCouponsFee = (float) Math.round(needCouponsFee * 10) / 10;//保一位小数

                    Intent intent = new Intent(BuyerShowActivity.this, ItemWebViewActivity.class);
                    intent.putExtra("item_id", showItemId);
                    intent.putExtra("fanli", fanli);
                    intent.putExtra("is_tk", isTk);
                    intent.putExtra("tk_pid", tkPid);
                    intent.putExtra("fanli_fee", "" + needCouponsFee);
                    intent.putExtra("buyer_show_num", buyerShowNum);
                    intent.putExtra("mm_gxbid", "");
                    intent.putExtra("banner", banner);
                    startActivity(intent);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Run by getShows on the UI thread, after isErr and dataList have been set for that request.
     */
    protected interface CallBack {
        void execute();
    }

    /**
     * A failed request (null answer or a non-empty "msg") shows the message, sets isErr and still
     * runs cb. Otherwise dataList is rebuilt from res.data and cb runs on the UI thread.
     */
    private void getShows(int page, final CallBack cb) {
        try {
            apiBuyerShow.get(page, itemId, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    // A null reply is treated like a server message, so both failures share the
                    // toast, the isErr flag and the callback path below.
                    String msg = data == null ? "和服务器通讯出错" : data.getString("msg");
                    if (msg != null && !msg.isEmpty()) {
                        Util.showToast(BuyerShowActivity.this, msg);
                        isErr = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cb.execute();
                            }
                        });
                        return;
                    }

                    isErr = false;
                    // A reply without res, or with res but no data array, yields an empty list,
                    // which load-more treats as the end.
                    JSONObject res = data.getJSONObject("res");
                    ArrayList<BuyerShowEntity> shows = new ArrayList<>();
                    if (res != null) {
                        // pagesize is read from every reply, so the short-page checks in the
                        // callbacks use the server's latest value.
                        Integer size = res.getInteger("pagesize");
                        if (size != null) {
                            pageSize = size;
                        }
                        JSONArray rawShows = res.getJSONArray("data");
                        if (rawShows != null) {
                            for (int i = 0; i < rawShows.size(); i++) {
                                shows.add(toEntity(rawShows.getJSONObject(i)));
                            }
                        }
                    }
                    // Set before the callback is posted, so the callback sees this request's rows.
                    dataList = shows;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cb.execute();
                        }
                    });
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each field of one show into an entity; text turns missing keys into "", and a missing
     * images array becomes an empty list.
     */
    private BuyerShowEntity toEntity(JSONObject show) {
        BuyerShowEntity entity = new BuyerShowEntity();
        entity.setBuyerShowId(text(show, "id"));
        entity.setItemId(text(show, "item_id"));
        entity.setUserId(text(show, "user_id"));
        entity.setAvatar(text(show, "avatar"));
        entity.setOrderPicUrl(text(show, "order_pic_url"));
        ArrayList<String> images = new ArrayList<>();
        JSONArray rawImages = show.getJSONArray("images");
        if (rawImages != null) {
            for (int i = 0; i < rawImages.size(); i++) {
                images.add(rawImages.getString(i));
            }
        }
        entity.setImages(images);
        entity.setLiked(text(show, "liked"));
        entity.setOrderTitle(text(show, "order_title"));
        entity.setMaskNick(text(show, "mask_nick"));
        entity.setCreatedAt(text(show, "created_at"));
        entity.setContent(text(show, "content"));
        entity.setOrderPaidFee(text(show, "order_paid_fee"));
        entity.setOrderFanli(text(show, "order_fanli"));
        entity.setLikes(text(show, "likes"));
        entity.setComments(text(show, "comments"));
        entity.setCreditLevel(text(show, "credit_level"));
        return entity;
    }

    /**
     * The adapter parses URLs and switches on the credit level, and the detail screen compares
     * user_id, so a missing key becomes "" rather than null.
     */
    private static String text(JSONObject o, String key) {
        String value = o.getString(key);
        return value == null ? "" : value;
    }
}
