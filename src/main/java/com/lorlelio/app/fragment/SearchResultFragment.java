/*
 * Shows search results for a keyword from the fragment arguments as a two-column staggered grid
 * with pull-to-refresh, paged load-more and tap-to-open. Each fetch goes through getItems, which
 * asks the item API for one page, turns the JSON into ItemEntity objects in the shared dataList
 * field, sets the shared isErr flag, and then runs a CallBack on the UI thread. onCreateView loads
 * page 1 and wires up refresh, loadMore and clickItem. The callbacks on those paths use isErr and
 * dataList to decide whether to replace, append or stop, and keep currentPage in step. A refresh
 * turns load-more off while its fetch runs.
 */
package com.lorlelio.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.ItemWebViewActivity;
import com.lorlelio.app.R;
import com.lorlelio.app.SearchActivity;
import com.lorlelio.app.adapter.ItemAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIItem;
import com.lorlelio.app.entity.ItemEntity;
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

public class SearchResultFragment extends Fragment {

    /**
     * Host activity, taken from the context in onAttach; the cast throws ClassCastException if the
     * fragment is attached to any other activity. It is used for the title, toasts, UI-thread
     * posts, analytics and starting activities.
     */
    private SearchActivity searchActivity;

    /**
     * Root of the inflated layout. getItems searches it for the loading view's text and progress
     * bar.
     */
    private View view;

    /**
     * Holds the items of the most recent successful response only, not everything on screen. It
     * stays null until the first such response and is replaced by a new list on each one; the
     * callbacks hand it to the adapter with setNewData or addData.
     */
    private ArrayList<ItemEntity> dataList;

    private RecyclerView recyclerView;

    private BaseQuickAdapter itemAdapter;

    private PtrClassicFrameLayout ptrFrame;

    /**
     * Next page that load-more asks for. The first load moves it from 1 to 2, each successful
     * load-more adds one, and a refresh that doesn't fail sets it back to 2.
     */
    private int currentPage = 1;

    /**
     * Delay in milliseconds before a refresh or load-more fetch starts.
     */
    private int delayMillis = 1000;

    /**
     * Page size the server reports as pagesize, updated whenever a response carries items. refresh
     * compares the returned count with it to decide whether more pages may exist, while the
     * request itself always asks for 12.
     */
    private int pageSize = 12;

    /**
     * Used only for the fire-and-forget impression requests in getItems.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * Outcome of the latest getItems response: true when the server returned a non-empty msg.
     * Callbacks read it to choose between error and success handling.
     */
    private boolean isErr;

    private String keyword;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        searchActivity = (SearchActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.market_list, container, false);

        Util.setTitle(searchActivity, "搜索结果");

        ptrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.market_swipe_layout);
        ptrFrame.setLastUpdateTimeRelateObject(this);
        // Keeps the frame from treating mostly horizontal moves as a pull-down.
        ptrFrame.disableWhenHorizontalMove(true);

        recyclerView = ((RecyclerView) view.findViewById(R.id.rv_market_list));
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // The adapter is built while dataList is still null; the first response's items reach it
        // through setNewData in the callback below.
        itemAdapter = new ItemAdapter(R.layout.entity_item, dataList);

        // Until the adapter has data it shows this loading view; getItems later rewrites its
        // loading_text and hides its progress_bar when the search fails or finds nothing.
        View loadingView = inflater.inflate(R.layout.view_loading, (ViewGroup) recyclerView.getParent(), false);
        itemAdapter.setEmptyView(loadingView);

        recyclerView.setAdapter(itemAdapter);

        keyword = this.getArguments().getString("keyword");
        // A missing keyword becomes an empty string, so the API call gets a non-null keyword.
        keyword = keyword == null ? "" : keyword;

        // Initial load of page 1. On success its items replace the adapter content and currentPage
        // becomes 2, so the first load-more asks for page 2. On error nothing changes here, and
        // the loading view shows the error text set by getItems.
        getItems(1, new CallBack() {
            @Override
            public void execute() {
                if (isErr) return;
                itemAdapter.setNewData(dataList);
                isErr = false;
                currentPage++;
            }
        });

        // Each of these listener paths fetches through getItems and shares isErr, dataList and
        // currentPage with the initial load.
        refresh();
        loadMore();
        clickItem();

        return view;
    }

    private void loadMore() {
        itemAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Waits delayMillis before fetching; the fetch uses currentPage as it stands when
                // the delayed run starts.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ptrFrame.setPullToRefresh(false);
                        getItems(currentPage, new CallBack() {
                            @Override
                            public void execute() {
                                // An empty page ends paging. A failed page (isErr) is reported as
                                // failed and its retry asks for the same page.
                                if (!isErr && dataList.size() == 0) {
                                    itemAdapter.loadMoreEnd();
                                } else {
                                    if (isErr) {
                                        // This toast comes on top of the one with the server msg
                                        // that getItems already showed.
                                        Util.showToast(searchActivity, "网络错误，请稍后再试");
                                        itemAdapter.loadMoreFail();
                                    } else {
                                        // addData appends dataList, which holds only this page's
                                        // items.
                                        itemAdapter.addData(dataList);
                                        itemAdapter.loadMoreComplete();
                                        // Example: after the first load currentPage is 2; a
                                        // successful page 2 here appends its items and moves it to
                                        // 3.
                                        currentPage += 1;
                                    }
                                }
                                ptrFrame.setPullToRefresh(true);
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    private void clickItem() {
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Opening an item needs a logged-in user; with no user id the tap starts the login
                // flow and the item is not opened.
                String userId = Util.getUserId();
                if (userId != null && !userId.isEmpty()) {
                    // The adapter holds every page added so far, so position maps straight to the
                    // tapped entity.
                    ItemEntity ie = (ItemEntity) adapter.getItem(position);
                    Intent i = new Intent(searchActivity, ItemWebViewActivity.class);
                    i.putExtra("item_id", ie.getId());
                    i.putExtra("tk_pid", ie.getTkPid());
                    i.putExtra("is_tk", ie.getIsTk());
                    i.putExtra("fanli_fee", ie.getFanliFee());
                    i.putExtra("fanli", ie.getFanli());
                    i.putExtra("mm_gxbid", ie.getMmGxbid());
                    i.putExtra("buyer_show_num", ie.getBuyerShowNum());
                    // getItems sets the banner only when the item's banner_id matched an entry in
                    // itemBanners.
                    i.putExtra("banner", ie.getBanner());
                    searchActivity.startActivity(i);
                } else {
                    Sdk.login(searchActivity, null);
                }
            }
        });
    }

    private void refresh() {
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when the content can't scroll further up, so pulling inside a
                // scrolled list scrolls it instead.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Load-more is switched off while page 1 is reloaded, so no load-more
                        // request starts during the refresh.
                        itemAdapter.setEnableLoadMore(false);
                        getItems(1, new CallBack() {
                            @Override
                            public void execute() {
                                // An empty or failed refresh keeps the old items on screen and
                                // marks load-more as failed.
                                if (isErr || dataList.size() == 0) {
                                    itemAdapter.loadMoreFail();
                                } else {
                                    itemAdapter.setNewData(dataList);
                                    isErr = false;
                                }

                                // Page 1 was just reloaded, so the next load-more asks for page 2
                                // whether or not the refresh returned items. A failed refresh
                                // leaves the shown pages and the count.
                                if (!isErr) currentPage = 2;
                                // Load more is re-enabled only after a full page or a failed
                                // refresh. A short page means there is nothing further to fetch.
                                if (isErr || dataList.size() == pageSize) {
                                    // Example: with pageSize 12, a refresh returning 12 items
                                    // turns load-more back on; one returning 7 leaves it off.
                                    itemAdapter.setEnableLoadMore(true);
                                }
                                // Stops the header spinner on every callback path; on the error
                                // path getItems has already called it once.
                                ptrFrame.refreshComplete();
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    private void getItems(final int page, final CallBack cb) {

        // Every fetch, including refresh and load-more pages, is logged as a Search event.
        MobclickAgent.onEvent(searchActivity, "Search");
        APIItem api = new APIItem();

        try {
            // Requests the given page with 12 items per page and the keyword, passing null for the
            // other filters. If the call throws IOException it is only printed and cb never runs.
            api.getItems(page, 12, null, keyword, null, null, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    // A null response does nothing, so cb is not reached for it.
                    if (data != null) {
                        String msg = data.getString("msg");
                        if (msg != null && !msg.isEmpty()) {
                            // On this path isErr is set before cb runs, dataList keeps the previous
                            // page, and the pull-to-refresh spinner is stopped here too.
                            isErr = true;
                            searchActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The null checks let this run when the loading view is not in
                                    // the layout; the toast, refreshComplete and cb still happen.
                                    TextView tv = (TextView) view.findViewById(R.id.loading_text);
                                    if (tv != null) {
                                        tv.setText("网络错误，请稍后再试");
                                        if (view.findViewById(R.id.progress_bar) != null) {
                                            view.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                        }
                                    }
                                    Toast.makeText(searchActivity, msg, Toast.LENGTH_SHORT).show();
                                    ptrFrame.refreshComplete();
                                    cb.execute();
                                }
                            });
                        } else {
                            isErr = false;

                            // dataList is replaced before cb runs, so on every non-error response
                            // the callback sees a list holding only this page, which may be empty.
                            dataList = new ArrayList<>();

                            // With no result object the list stays empty and cb still runs, which
                            // the callers treat as an empty page.
                            JSONObject res = data.getJSONObject("result");
                            if (res != null) {
                                JSONArray items = res.getJSONArray("items");
                                // With no items array, an empty first page (total 0, page 1) turns
                                // the loading view into a nothing-found message, and any other
                                // case ends load-more. cb still runs afterwards with the empty
                                // list.
                                if (items == null) {
                                    String total = res.getString("total");
                                    String pageText = res.getString("page");
                                    if (total.equals("0") && pageText.equals("1")) {
                                        searchActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                TextView tv = (TextView) view.findViewById(R.id.loading_text);
                                                if (tv != null) {
                                                    tv.setText("没有找到想要的宝贝");
                                                    if (view.findViewById(R.id.progress_bar) != null) {
                                                        view.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        searchActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                itemAdapter.loadMoreEnd();
                                            }
                                        });
                                    }
                                } else {
                                    // Server page size, which refresh later compares with the
                                    // number of returned items.
                                    pageSize = res.getInteger("pagesize");
                                    if (items != null) {
                                        // Banner entries for the whole page; items point to them
                                        // through banner_id.
                                        JSONArray itemBanners = res.getJSONArray("itemBanners");
                                        for (int i = 0; i < items.size(); i++) {
                                            JSONObject item = items.getJSONObject(i);

                                            String imgUrl = item.getString("image");
                                            String itemId = item.getString("id");
                                            String isTk = item.getString("is_tk");
                                            String tkPid = item.getString("tk_pid");
                                            String title = item.getString("title");
                                            String price = item.getString("price");
                                            String mmGxbid = item.getString("mm_gxbid");
                                            String buyerShowNum = item.getString("buyer_show_num");
                                            Integer fanli = item.getInteger("fanli");
                                            String bannerId = item.getString("banner_id");
                                            String impressionImage = item.getString("impression_image");

                                            Float wapPrice = item.getFloat("wap_price");
                                            // The rebate fee is fanli percent of wap_price, and
                                            // the real price is what remains; both go through
                                            // Util.convertDecimal. Example: wap_price 50.0 and
                                            // fanli 20 give fanliFee 50.0 × 0.20 = 10.0 and
                                            // realPrice 40.0 before conversion. realPrice is taken
                                            // from the unconverted fee.
                                            Float fanliFee = wapPrice * (fanli.floatValue() / 100);
                                            Float realPrice = Util.convertDecimal(wapPrice - fanliFee);
                                            fanliFee = Util.convertDecimal(fanliFee);

                                            // Hit the impression URL; the response body is discarded
                                            if (impressionImage != null && !impressionImage.isEmpty()) {
                                                Request req = new Request.Builder().url(impressionImage).build();
                                                // The request is queued and never awaited. Failures
                                                // are ignored, and a response is closed at once to
                                                // release its connection.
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
                                            entity.setIsMarketItem(false);
                                            entity.setBuyerShowNum(buyerShowNum);
                                            // Position is the index within this page, starting
                                            // from 0 on every page, not within the whole list.
                                            entity.setPosition(i);

                                            // Banner matching runs only for a real banner_id (not
                                            // null, not "0") and a non-empty itemBanners. Every
                                            // entry is checked, so if several share the id the
                                            // last one becomes the banner.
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
                                        searchActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                itemAdapter.loadMoreEnd();
                                            }
                                        });
                                    }
                                }
                            }

                            // Runs cb on the UI thread after both the items and no-items branches,
                            // so the callback can update the adapter and views.
                            searchActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cb.execute();
                                }
                            });
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Run on the UI thread after every getItems response. Unless isErr is set, getItems has rebuilt
     * dataList from it.
     */
    protected interface CallBack {
        void execute();
    }
}
