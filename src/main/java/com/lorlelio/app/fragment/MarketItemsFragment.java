/*
 * Loads one category's items, named by the "cat" argument, page by page into a two-column
 * staggered grid with pull-to-refresh and load-more. getItems sends each request, parses the
 * response into a new dataList of ItemEntity objects, sets isErr, and then passes control to a
 * CallBack. The first load, a refresh and a load-more each supply their own CallBack, which reads
 * dataList and isErr and moves currentPage. On the first page of the first load, banners from the
 * response become a rotating list header whose taps open FavorActivity.
 */
package com.lorlelio.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerClickListener;
import com.lorlelio.app.FavorActivity;
import com.lorlelio.app.ItemWebViewActivity;
import com.lorlelio.app.MainActivity;
import com.lorlelio.app.R;
import com.lorlelio.app.adapter.ItemAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIItem;
import com.lorlelio.app.entity.ItemEntity;
import com.lorlelio.app.util.BannerImageLoader;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MarketItemsFragment extends LazyFragment {
    private MainActivity mainActivity;
    private RecyclerView recyclerView;
    private BaseQuickAdapter itemAdapter;
    private View view;
    private String cat;
    private PtrClassicFrameLayout ptrFrame;
    /**
     * Next page number for load-more. It starts at 1, becomes 2 after a first load or refresh that
     * does not fail, and grows by one for each load-more that returns items.
     */
    private int currentPage = 1;
    /**
     * Delay in milliseconds before a refresh or load-more request starts.
     */
    private int delayMillis = 1000;
    /**
     * Holds only the items of the latest successful response, because getItems replaces it with a
     * new list each time; a CallBack must read it before the next response arrives.
     */
    private ArrayList<ItemEntity> dataList;
    /**
     * Sent as the page size with every request.
     */
    private int pageSize = 12;
    /**
     * Parallel lists: the image and the id at the same index belong to the same banner, because
     * both are added together.
     */
    private ArrayList<String> bannerImages = new ArrayList<>();
    private ArrayList<String> bannerIds = new ArrayList<>();

    /**
     * Set by getItems before each CallBack runs: true when the response carried a msg, false when
     * it was parsed as items.
     */
    private boolean isErr;
    /**
     * Becomes true only after onCreateView has built the views and read cat, so lazyLoad cannot
     * start a request before those exist.
     */
    private boolean isPrepared;
    /**
     * Limits the first load to at most one per fragment instance, even if lazyLoad is called
     * again.
     */
    private boolean hasInit;

    /**
     * Used only for requests whose responses are closed without being read.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    @Override
    protected void lazyLoad() {
        // All three conditions must hold: the views are built, the page is visible (isVisible is
        // inherited), and no first load has started. hasInit is set before the request, so a
        // second call made while the request is pending starts nothing.
        if (isPrepared && isVisible && !hasInit) {
            hasInit = true;
            getItems(1, false, new CallBack() {
                @Override
                public void execute() {
                    // On a failed response the list and page count stay as they are; getItems has
                    // already put the error text into the loading view.
                    if (isErr) return;
                    itemAdapter.setNewData(dataList);
                    isErr = false;
                    // Page 1 is now shown, so the next load-more asks for page 2.
                    currentPage++;
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity; any other Context throws
        // ClassCastException.
        mainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.market_list, container, false);
        ptrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.market_swipe_layout);
        ptrFrame.setLastUpdateTimeRelateObject(this);
        // Horizontal drags are left to the enclosing tab pager instead of starting a pull.
        ptrFrame.disableWhenHorizontalMove(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_market_list);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // On first creation dataList is still null, so the adapter starts with no items and shows
        // loadingView until data arrives.
        itemAdapter = new ItemAdapter(R.layout.entity_item, dataList);

        // Inflated against the list's parent so it gets layout parameters, but not attached; the
        // adapter places it as its empty view.
        View loadingView = inflater.inflate(R.layout.view_loading, (ViewGroup) recyclerView.getParent(), false);
        itemAdapter.setEmptyView(loadingView);
        recyclerView.setAdapter(itemAdapter);

        // Read before lazyLoad below, because every request sends cat.
        cat = getArguments().getString("cat");

        isPrepared = true;

        // The three listeners are installed before the first load, so pulls, load-more and taps
        // work as soon as items appear.
        refresh();
        loadMore();
        clickItem();

        // Requests the first page only if the fragment is already visible; otherwise nothing is
        // requested here.
        lazyLoad();

        return view;
    }

    /**
     * 下拉刷新
     */
    private void refresh() {
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the content cannot scroll further up, so ordinary
                // scrolling is not taken as a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Load-more is switched off during the refresh so the two requests cannot
                        // replace and append the list at the same time; the callback switches it
                        // back on.
                        itemAdapter.setEnableLoadMore(false);
                        // Always page 1 with isRefresh true, which stops getItems from adding a
                        // second banner header.
                        getItems(1, true, new CallBack() {
                            @Override
                            public void execute() {
                                // An empty or failed result keeps the old list on screen and marks
                                // load-more as failed, not ended.
                                if (isErr || dataList.size() == 0) {
                                    itemAdapter.loadMoreFail();
                                } else {
                                    itemAdapter.setNewData(dataList);
                                    isErr = false;
                                }
                                // After a refresh, page 1 is current again, so paging restarts at
                                // page 2. A failed refresh leaves the shown pages and the count.
                                if (!isErr) currentPage = 2;
                                itemAdapter.setEnableLoadMore(true);
                                ptrFrame.refreshComplete();
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * 上拉加载更多
     */
    private void loadMore() {
        itemAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pull-to-refresh is off while a page loads and is turned back on once the
                        // callback runs.
                        ptrFrame.setPullToRefresh(false);
                        // Requests currentPage, which holds the next page to fetch; it advances
                        // only when that page returns items.
                        getItems(currentPage, false, new CallBack() {
                            @Override
                            public void execute() {
                                /* 判断API是否有返回，无返回则认为没有更多数据 */
                                if (!isErr && dataList.size() == 0) {
                                    // A successful response with no items ends paging, and the
                                    // adapter stops asking for more.
                                    itemAdapter.loadMoreEnd();
                                } else if (isErr) {
                                    Util.showToast(mainActivity, "网络错误，请稍后再试");
                                    // A failure keeps currentPage, so the next load-more asks for
                                    // the same page again.
                                    itemAdapter.loadMoreFail();
                                } else {
                                    // addData appends this page after the rows already shown.
                                    itemAdapter.addData(dataList);
                                    itemAdapter.loadMoreComplete();
                                    currentPage++;
                                }
                                ptrFrame.setPullToRefresh(true);
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * 列表项目点击响应
     */
    private void clickItem() {
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                String userId = Util.getUserId();
                // Items open only for a logged-in user. With a null or empty id, the tap starts
                // Sdk.login and nothing else happens.
                if (userId != null && !userId.isEmpty()) {
                    ItemEntity ie = (ItemEntity) adapter.getItem(position);
                    Intent i = new Intent(mainActivity, ItemWebViewActivity.class);

                    /* 请求商品链接，不处理响应 */
                    String url = ie.getUrl();
                    if(url != null && !url.isEmpty()) {
                        Request req = new Request.Builder().url(url).build();
                        httpClient.newCall(req).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Closing the unread response lets OkHttp release its connection.
                                response.close();
                            }
                        });
                    }

                    // Each extra copies one ItemEntity field for ItemWebViewActivity. banner is
                    // the Bundle getItems attached when the item's banner_id matched an
                    // itemBanners entry.
                    i.putExtra("banner", ie.getBanner());
                    i.putExtra("item_id", ie.getId());
                    i.putExtra("tk_pid", ie.getTkPid());
                    i.putExtra("is_tk", ie.getIsTk());
                    i.putExtra("fanli_fee", ie.getFanliFee());
                    i.putExtra("fanli", ie.getFanli());
                    i.putExtra("mm_gxbid", ie.getMmGxbid());
                    i.putExtra("buyer_show_num", ie.getBuyerShowNum());

                    mainActivity.startActivity(i);
                } else {
                    Sdk.login(mainActivity, null);
                }
            }
        });
    }

    /**
     * 调用API获取商品列表
     * @param page
     * @param isRefresh
     * @param cb
     */
    private void getItems(final int page, final boolean isRefresh, final CallBack cb) {
        APIItem api = new APIItem();

        try {
            // The callback is invoked for every response. When there is a msg, isErr is set, the
            // refresh indicator is stopped here and dataList keeps the previous page.
            api.getItems(page, pageSize, null, null, null, cat, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    // Every view or adapter change below is posted with runOnUiThread or
                    // recyclerView.postDelayed, so this handler does not rely on running on the UI
                    // thread.
                    if(data != null) {
                        String msg = data.getString("msg");
                        if(msg != null && !msg.isEmpty()) {
                            isErr = true;
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The loading text and progress bar are changed only when they
                                    // can be found under view; if they are missing, only the toast
                                    // appears.
                                    TextView tv = (TextView) view.findViewById(R.id.loading_text);
                                    if (tv != null) {
                                        tv.setText("网络错误，请稍后再试");
                                        if (view.findViewById(R.id.progress_bar) != null) {
                                            view.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                                    // Needed for the first load, whose callback never calls
                                    // refreshComplete.
                                    ptrFrame.refreshComplete();
                                    cb.execute();
                                }
                            });
                        } else {
                            isErr = false;
                            JSONObject res = data.getJSONObject("result");
                            // A new list for each response: after setNewData the adapter may hold
                            // the previous list, so refilling that list would change the rows it
                            // shows.
                            dataList = new ArrayList<>();
                            if (res != null) {
                                JSONArray items = res.getJSONArray("items");
                                if (items != null) {
                                    JSONArray itemBanners = res.getJSONArray("itemBanners");
                                    for (int i = 0; i < items.size(); i++) {
                                        JSONObject item = items.getJSONObject(i);
                                        String imgUrl = item.getString("image");
                                        String itemId = item.getString("id");
                                        String isTk = item.getString("is_tk");
                                        String tkPid = item.getString("tk_pid");
                                        String title = item.getString("title");
                                        String price = item.getString("price");
                                        String bannerId = item.getString("banner_id");
                                        String impressionImage = item.getString("impression_image");
                                        String buyerShowNum = item.getString("buyer_show_num");

                                        /* 请求展示图片，不处理响应 */
                                        if (impressionImage != null && !impressionImage.isEmpty()) {
                                            Request req = new Request.Builder().url(impressionImage).build();
                                            httpClient.newCall(req).enqueue(new Callback() {
                                                @Override
                                                public void onFailure(Call call, IOException e) {
                                                }

                                                @Override
                                                public void onResponse(Call call, Response response) throws IOException {
                                                    response.close();
                                                }
                                            });
                                        }

                                        String url = item.getString("url");
                                        JSONObject params = item.getJSONObject("params");
                                        String mmGxbid = null;
                                        if (params != null) {
                                            mmGxbid = params.getString("mm_gxbid");
                                        }

                                        // Worked example: wap_price 100.0 and fanli 15 give
                                        // fanliFee = 100.0 × (15 / 100) = 15.0 and realPrice from
                                        // 100.0 − 15.0 = 85.0. Both values then pass through
                                        // Util.convertDecimal.
                                        Integer fanli = item.getInteger("fanli");
                                        Float wapPrice = item.getFloat("wap_price");
                                        Float fanliFee = wapPrice * (fanli.floatValue() / 100);
                                        Float realPrice = Util.convertDecimal(wapPrice - fanliFee);
                                        // fanliFee is converted only after realPrice has been
                                        // computed from the unconverted fee.
                                        fanliFee = Util.convertDecimal(fanliFee);

                                        ItemEntity entity = new ItemEntity();
                                        entity.setId(itemId);
                                        entity.setBannerId(bannerId);
                                        entity.setImageUrl(imgUrl);
                                        entity.setImpressionImage(impressionImage);
                                        entity.setUrl(url);
                                        entity.setTitle(title);
                                        entity.setIsTk(isTk);
                                        entity.setTkPid(tkPid);
                                        entity.setMmGxbid(mmGxbid);
                                        entity.setWapPrice(wapPrice.toString());
                                        entity.setPrice(price);
                                        entity.setRealPrice(realPrice.toString());
                                        entity.setFanli(fanli.toString());
                                        entity.setFanliFee(fanliFee.toString());
                                        entity.setIsMarketItem(false);
                                        entity.setBuyerShowNum(buyerShowNum);
                                        // Position within this page, counting from 0 again on
                                        // every page.
                                        entity.setPosition(i);

                                        // A null or "0" banner_id means no banner is looked up.
                                        // The loop does not stop at a match, so if several
                                        // itemBanners share the id, the last one is kept.
                                        if (bannerId != null && !bannerId.equals("0") && itemBanners != null && itemBanners.size() > 0) {
                                            for (int j = 0; j < itemBanners.size(); j++) {
                                                JSONObject itemBanner = (JSONObject) itemBanners.get(j);
                                                String itemBannerId = itemBanner.getString("id");
                                                if (itemBannerId != null && itemBannerId.equals(bannerId)) {
                                                    Bundle banner = new Bundle();
                                                    banner.putString("min_coupon_fee", itemBanner.getString("min_coupon_fee"));
                                                    banner.putString("max_coupon_fee", itemBanner.getString("max_coupon_fee"));
                                                    banner.putString("user_shop_coupon_fee", itemBanner.getString("user_shop_coupon_fee"));
                                                    banner.putString("id", itemBannerId);
                                                    entity.setBanner(banner);
                                                }
                                            }
                                        }
                                        dataList.add(entity);
                                    }
                                } else {
                                    // With no items array the adapter is told paging has ended;
                                    // dataList stays empty, so the callback also sees no items.
                                    mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            itemAdapter.loadMoreEnd();
                                        }
                                    });
                                }

                                JSONArray banners = res.getJSONArray("banners");
                                // Banners are read only for page 1 of a load that is not a
                                // refresh, so the header is built once, on the first load.
                                if (banners != null && page == 1) {
                                    if (!isRefresh) {
                                        // Lets the header show together with the empty view, so
                                        // the banner is visible while the list is still empty.
                                        itemAdapter.setHeaderAndEmpty(true);
                                        for (int j = 0; j < banners.size(); j++) {
                                            JSONObject banner = banners.getJSONObject(j);
                                            String imgUrl = banner.getString("image");
                                            String bannerId = banner.getString("id");

                                            // Only banners with an image are kept, and their ids
                                            // are added at the same time so both lists stay
                                            // aligned.
                                            if (imgUrl != null && !imgUrl.equals("")) {
                                                bannerImages.add(imgUrl);
                                                bannerIds.add(bannerId);
                                            }
                                        }
                                        if (bannerImages.size() > 0) {
                                            // Posted to the list's handler so the header is built
                                            // on the UI thread; the delay of 0 only moves the work
                                            // there.
                                            recyclerView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LinearLayout rollLayout = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.view_roll, null);
                                                    Banner banner = (Banner)rollLayout.findViewById(R.id.market_list_view_pager);
                                                    banner.setImageLoader(new BannerImageLoader());
                                                    banner.setImages(bannerImages);
                                                    banner.setOnBannerClickListener(new OnBannerClickListener() {
                                                        @Override
                                                        public void OnBannerClick(int position) {
                                                            try {
                                                                Intent intent = new Intent(mainActivity, FavorActivity.class);
                                                                // The click position is reduced by one to index
                                                                // bannerIds. Any exception, such as an index outside
                                                                // the list, is caught and the tap does nothing.
                                                                intent.putExtra("banner_id", bannerIds.get(position-1));
                                                                mainActivity.startActivity(intent);
                                                            } catch (Exception e) {
                                                            }
                                                        }
                                                    });
                                                    // The banner is taken out of its inflated layout
                                                    // first, because a view that still has a parent
                                                    // cannot be added as the adapter's header.
                                                    rollLayout.removeView(banner);
                                                    itemAdapter.addHeaderView(banner);
                                                    // Scrolls to the top so the new header is in view.
                                                    recyclerView.scrollToPosition(0);
                                                    banner.start();
                                                }
                                            }, 0);
                                        }
                                    }
                                }
                            }

                            // cb runs on the UI thread after dataList is filled and after any
                            // banner work has been posted.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.execute();
                                }
                            });
                        }
                    }
                }
            });
        } catch(IOException e) {
            // On IOException the stack trace is printed and cb is not called.
            e.printStackTrace();
        }
    }

    /**
     * Run on the UI thread after every response. Unless isErr is set, it reads dataList for that
     * page.
     */
    protected interface CallBack {
        void execute();
    }
}
