/*
 * Shows the signed-in user's orders as a paged list, from which the user picks one to write a
 * buyer show about. initView loads page 1, while refresh and loadMore install the pull-to-refresh
 * and load-more handlers. All three fetch through getOrders, which rebuilds dataList and sets
 * isErr before calling back on the UI thread. currentPage and pageSize are shared across these
 * callbacks and decide which page comes next and whether more may exist. Tapping an order opens
 * BuyerShowFormActivity with that order's id, title, price and picture.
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
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.jaeger.library.StatusBarUtil;
import com.lorlelio.app.adapter.OrderAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIOrder;
import com.lorlelio.app.entity.OrderEntity;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.util.ArrayList;

public class BuyerShowOrderListActivity extends AppCompatActivity {
    Toolbar toolbar;

    /**
     * Every successful getOrders response replaces this list, so it holds only the latest page.
     * Callbacks read it to decide what to show or append.
     */
    ArrayList<OrderEntity> dataList = new ArrayList<>();
    /**
     * Created over dataList in initView. Later pages are appended with addData, and a refreshed
     * page 1 is swapped in with setNewData.
     */
    private BaseQuickAdapter buyerShowOrderListAdapter;

    private PtrClassicFrameLayout ptrFrame;
    private RecyclerView recyclerView;
    /**
     * Result flag of the latest getOrders response. Each callback reads it right after getOrders
     * sets it.
     */
    private boolean isErr;

    /**
     * Next page that load-more will request. It becomes 2 after the first load or a refresh, and
     * grows by one for each appended page.
     */
    private int currentPage = 1;
    /**
     * Both refresh and load-more wait this many milliseconds before requesting data.
     */
    private int delayMillis = 1000;
    /**
     * Overwritten from the server's "pagesize". The first load and a refresh enable load-more only
     * when page 1 came back full, for example 25 of 25.
     */
    private int pageSize = 25;

    @Override
    public void onDestroy() {
        // The try/catch also covers the case where onCreate went to login and never registered the
        // receiver.
        super.onDestroy();
        try{
            unregisterReceiver(broadcastReceiver);
        }catch (Exception e){

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String userId = Util.getUserId();
        // Without a user id, the login flow starts and no layout, list or receiver is set up.
        if (userId == null || userId.isEmpty()){
            super.onCreate(savedInstanceState);
            Sdk.login(BuyerShowOrderListActivity.this, null);
            return ;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_show_order_list);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));

        // initView must run before refresh, loadMore and initClicks, because it assigns ptrFrame,
        // recyclerView and the adapter they use. refresh and loadMore only install listeners, so
        // the first data comes from initView.
        initToolbar();
        initView();
        refresh();
        loadMore();
        initClicks();

        registerReceiver(broadcastReceiver,new IntentFilter("jpushReveive"));
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the push alert and its extra payload to Util.jpushAction, with this
            // activity as the context.
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, BuyerShowOrderListActivity.this);
        }
    };

    private void initClicks() {
        // The extra keys set here are the ones BuyerShowFormActivity.initView reads, so both sides
        // must change together.
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                OrderEntity oe = (OrderEntity) adapter.getItem(position);

                Intent i = new Intent(BuyerShowOrderListActivity.this, BuyerShowFormActivity.class);
                i.putExtra("order_id", oe.getId());
                i.putExtra("title", oe.getTitle());
                i.putExtra("paid_fee", oe.getPaidFee());
                i.putExtra("pic_url", oe.getPicUrl());
                BuyerShowOrderListActivity.this.startActivity(i);
            }
        });
    }

    /**
     * Runs on the UI thread after getOrders has updated isErr and, on success, dataList.
     */
    protected interface CallBack{
        void execute();
    }


    /**
     * Pull-to-refresh is turned off during a load-more request so a refresh cannot replace the
     * list mid-append. A failed page shows the load-more failure, and an empty page ends paging.
     * Otherwise the page is appended and currentPage advances.
     */
    private void loadMore() {

        buyerShowOrderListAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 加载更多期间禁止下拉刷新
                        ptrFrame.setPullToRefresh(false);
                        getOrders(currentPage, new CallBack() {
                            @Override
                            public void execute() {
                                // Worked example: with pageSize 25 and currentPage 2, a page of 25
                                // orders is appended and currentPage becomes 3. An empty page with
                                // no error calls loadMoreEnd, which stops paging.
                                if (dataList.size() == 0 && !isErr){
                                    buyerShowOrderListAdapter.loadMoreEnd();
                                }else {
                                    if (isErr){
                                        buyerShowOrderListAdapter.loadMoreFail();
                                    }else {
                                        buyerShowOrderListAdapter.addData(dataList);
                                        buyerShowOrderListAdapter.loadMoreComplete();
                                        currentPage ++;
                                    }
                                }
                                // 恢复刷新
                                ptrFrame.setPullToRefresh(true);
                            }
                        });
                    }
                },delayMillis);
            }
        });
    }

    /**
     * Load-more is turned off while page 1 is reloaded. A non-empty result replaces the adapter
     * data, and currentPage is reset to 2. A failed refresh keeps the list and currentPage, and
     * turns load-more back on if the list had it, that is if its first page was full.
     */
    private void refresh() {
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Load-more stays off until the result below turns it back on.
                        buyerShowOrderListAdapter.setEnableLoadMore(false);
                        getOrders(1, new CallBack() {
                            @Override
                            public void execute() {
                                if (isErr){
                                    // On failure, getOrders has already stopped the refresh
                                    // indicator, so this step only restores load-more. With
                                    // pageSize 25, a list holding 30 items gets it back, while a
                                    // list holding 10 does not.
                                    buyerShowOrderListAdapter.setEnableLoadMore(buyerShowOrderListAdapter.getData().size() >= pageSize);
                                    return;
                                }
                                // An empty page 1 without an error keeps the old list and marks
                                // load-more as failed. currentPage is still reset to 2.
                                if (dataList.size() == 0){
                                    buyerShowOrderListAdapter.loadMoreFail();
                                }else {
                                    buyerShowOrderListAdapter.setNewData(dataList);
                                    isErr = false;
                                }

                                currentPage = 2;
                                // Load-more is turned on only when page 1 is exactly full: 25 of
                                // 25 turns it on, while 24 rows leaves it unchanged.
                                if (dataList.size() == pageSize){
                                    buyerShowOrderListAdapter.setEnableLoadMore(true);
                                }
                                ptrFrame.refreshComplete();
                            }
                        });
                    }
                },delayMillis);
            }
        });
    }

    private void initView() {
        ptrFrame = (PtrClassicFrameLayout)findViewById(R.id.buyer_show_order_list_swipe_layout);
        // Ties the last-update time shown in the refresh header to this activity.
        ptrFrame.setLastUpdateTimeRelateObject(BuyerShowOrderListActivity.this);
        recyclerView = (RecyclerView)findViewById(R.id.rv_buyer_show_order_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        buyerShowOrderListAdapter = new OrderAdapter(R.layout.entity_order_item, dataList);
        // Load-more starts disabled. Only a first load or a refresh that returns a full page turns
        // it on.
        buyerShowOrderListAdapter.setEnableLoadMore(false);
        recyclerView.setAdapter(buyerShowOrderListAdapter);

        // First load of page 1. On success the list is replaced and currentPage goes from 1 to 2.
        // On error the list stays empty and load-more stays off.
        getOrders(1, new CallBack() {
            @Override
            public void execute() {
                if (isErr){
                    return;
                }
                buyerShowOrderListAdapter.setNewData(dataList);
                isErr = false;

                currentPage ++;
                if (dataList.size() == pageSize){
                    buyerShowOrderListAdapter.setEnableLoadMore(true);
                }
            }
        });
    }

    private void initToolbar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The toolbar becomes the support action bar, and Util.setTitle supplies the visible
        // title.
        setSupportActionBar(toolbar);
        Util.setTitle(this, "请选择晒单商品");
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * A non-empty "msg" in the response means failure. In that case isErr is set, and the message
     * is shown, the refresh indicator stops and cb runs on the UI thread with dataList unchanged.
     * Otherwise isErr is cleared, dataList is rebuilt from res.data and cb runs on the UI thread.
     */
    private void getOrders(int page, final CallBack cb){
        APIOrder api = new APIOrder();
        try {
            api.getOrder(page, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    String msg = data.getString("msg");

                    // 获取失败
                    if (msg != null && !msg.isEmpty()){
                        isErr = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BuyerShowOrderListActivity.this, msg, Toast.LENGTH_SHORT).show();
                                ptrFrame.refreshComplete();
                                cb.execute();
                            }
                        });

                        return ;
                    }
                    isErr = false;

                    // A missing "res" is not treated as an error. dataList becomes empty and
                    // pageSize keeps its old value, so callers see an empty page.
                    JSONObject res = data.getJSONObject("res");
                    // A new list object is assigned, so any reference to the previous dataList
                    // keeps the old page.
                    dataList = new ArrayList<OrderEntity>();
                    if (res != null){
                        JSONArray orders = res.getJSONArray("data");
                        // pageSize follows the server on every response that has "res", so the
                        // full-page checks use the latest value.
                        pageSize = res.getInteger("pagesize");

                        // Each order's fields are copied as strings into an OrderEntity, in the
                        // order the server returned them.
                        for(int i = 0; i< orders.size(); i++){
                            JSONObject order = orders.getJSONObject(i);

                            String orderId = order.getString("id");
                            String step = order.getString("step");
                            String tip = order.getString("tip");
                            String orderStatus = order.getString("order_status");
                            String picUrl = order.getString("pic_url");
                            String convertFee = order.getString("convert_fee");
                            String paidFee = order.getString("paid_fee");
                            String amount = order.getString("amount");
                            String title = order.getString("title");
                            String createdAt = order.getString("created_at");
                            String orderStatusDesc = order.getString("order_status_desc");
                            String convertStatus = order.getString("convert_status");
                            String canConvert = order.getString("can_convert");

                            OrderEntity entity = new OrderEntity();

                            entity.setId(orderId);
                            entity.setStep(step);
                            entity.setTip(tip);
                            entity.setOrderStatus(orderStatus);
                            entity.setPicUrl(picUrl);
                            entity.setConvertFee(convertFee);
                            entity.setPaidFee(paidFee);
                            entity.setAmount(amount);
                            entity.setTitle(title);
                            entity.setCreatedAt(createdAt);
                            entity.setOrderStatusDesc(orderStatusDesc);
                            entity.setConvertStatus(convertStatus);
                            entity.setCanConvert(canConvert);

                            dataList.add(entity);
                        }
                    }

                    // cb runs on the UI thread because it changes the adapter and the refresh
                    // view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cb.execute();
                        }
                    });
                    return ;
                }
            });
        }catch (IOException e){
            e.printStackTrace();
        }
    }

}
