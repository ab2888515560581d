/*
 * Shows the signed-in user's orders as a paged list with pull-to-refresh and load-more. When the
 * view is created without a user id, it starts the login flow and builds no list; otherwise it
 * wires the refresh frame, recycler and adapter, then asks for page 1. getOrders fetches one page
 * through APIOrder, rebuilds the shared dataList from the JSON rows, sets the shared isErr flag
 * and hands control back through a CallBack on the UI thread, where the caller reads both fields.
 * currentPage tracks which page load-more asks for next. The first successful response also builds
 * a summary header once, guarded by hasInit, and decides whether load-more starts enabled.
 */
package com.lorlelio.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.lorlelio.app.MainActivity;
import com.lorlelio.app.OrderDetailActivity;
import com.lorlelio.app.R;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class OrderFragment extends Fragment {

    /**
     * Set in onAttach; it is the context for the layout manager, toasts, runOnUiThread, the header
     * inflater and the detail screen.
     */
    private MainActivity mainActivity;
    private View view;

    private PtrClassicFrameLayout ptrFrame;
    private RecyclerView recyclerView;
    private BaseQuickAdapter orderAdapter;
    /**
     * Holds only the rows of the most recent successful page, because getOrders swaps in a new
     * list on each success, so a callback must use it before another request runs.
     */
    private ArrayList<OrderEntity> dataList;

    /**
     * Next page for load-more: it starts at 1, goes up after each successful initial load or
     * append, and is reset to 2 after a successful refresh.
     */
    private int currentPage = 1;
    /**
     * Default of 25, replaced by the server's "pagesize" on every successful response that has a
     * "res" object; a page of exactly this size is taken as a hint that more rows exist.
     */
    private int pageSize = 25;
    /**
     * Updated to the adapter's total row count after each successful load-more append.
     */
    private int currentCounter = 0;
    /**
     * Both refresh and load-more wait this many milliseconds (1000) before sending their request.
     */
    private int delayMillis = 1000;

    /**
     * True after a response with a "msg", false after one without; shared by every request, so it
     * is only meaningful inside the callback of the request just made.
     */
    private boolean isErr;
    /**
     * Turns true after the first successful response with a "res" object, so the summary header is
     * added and the initial load-more decision is made once per fragment instance.
     */
    private boolean hasInit;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; any other activity throws
        // ClassCastException here.
        this.mainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_order, container, false);

        String userId = Util.getUserId();
        // Without a user id (null or empty) only the login flow is started and the bare layout is
        // returned; no adapter, refresh or click handlers exist for this view.
        if (userId == null || userId.isEmpty()) {
            Sdk.login(this.mainActivity, null);
        } else {

            ptrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.tab_order_swipe_layout);
            ptrFrame.setLastUpdateTimeRelateObject(this);

            recyclerView = (RecyclerView) view.findViewById(R.id.rv_order_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(this.mainActivity));

            // Load-more stays off until the header step in getOrders sees whether the first page
            // was full.
            orderAdapter = new OrderAdapter(R.layout.entity_order_item, dataList);
            orderAdapter.setEnableLoadMore(false);
            recyclerView.setAdapter(orderAdapter);

            // 请求数据
            this.getOrders(1, new CallBack() {
                @Override
                public void execute() {
                    if (isErr) return;
                    orderAdapter.setNewData(dataList);
                    isErr = false;
                    ++currentPage;
                }
            });

            // The handlers are attached after the request is sent; the response arrives through a
            // callback, so they are in place before it is handled.
            this.refresh();
            this.loadMore();
            this.clickOrder();
        }

        return view;
    }

    private void clickOrder() {
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The tapped row's OrderEntity supplies the id passed to the detail screen under
                // the "order_id" extra.
                OrderEntity oe = (OrderEntity) adapter.getItem(position);
                Intent i = new Intent(mainActivity, OrderDetailActivity.class);
                i.putExtra("order_id", oe.getId());
                mainActivity.startActivity(i);
            }
        });
    }

    /**
     * After delayMillis, load-more fetches currentPage and picks one of three outcomes: an empty
     * successful page ends loading, an error marks the load as failed so it can be retried, and
     * otherwise the rows are appended and the page advances.
     */
    private void loadMore() {
        orderAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pull-to-refresh is turned off while a page is fetched, so a refresh
                        // cannot start while rows are being appended; the callback turns it back
                        // on.
                        ptrFrame.setPullToRefresh(false);

                        getOrders(currentPage, new CallBack() {
                            @Override
                            public void execute() {
                                // Example: page 3 comes back without a "msg" and with 0 rows, so
                                // loadMoreEnd is called and currentPage stays at 3.
                                if (!isErr && dataList.size() == 0) {
                                    orderAdapter.loadMoreEnd();
                                } else {
                                    // isErr is set by an error response and cleared by a successful
                                    // one, so only a page whose own request failed is reported as
                                    // failed.
                                    if (isErr) {
                                        orderAdapter.loadMoreFail();
                                    } else {
                                        orderAdapter.addData(dataList);
                                        currentCounter = orderAdapter.getData().size();
                                        orderAdapter.loadMoreComplete();
                                        // currentPage advances only here, so a failed page is
                                        // asked for again with the same number.
                                        ++currentPage;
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

    private void refresh() {
        // A refresh may start only when PtrDefaultHandler reports that the content is scrolled to
        // the top; the refresh then waits delayMillis and reloads page 1.
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Load-more is switched off during the refresh, so no page can be appended
                        // while page 1 is being reloaded.
                        orderAdapter.setEnableLoadMore(false);
                        getOrders(1, new CallBack() {
                            @Override
                            public void execute() {
                                if (isErr || dataList.size() == 0) {
                                    // The rows already shown are kept, because setNewData is
                                    // skipped when page 1 comes back empty or fails.
                                    orderAdapter.loadMoreFail();
                                } else {
                                    orderAdapter.setNewData(dataList);
                                    isErr = false;
                                }

                                // Page 1 was just reloaded, so the next load-more must ask for
                                // page 2. A failed refresh leaves the shown pages and the count.
                                if (!isErr) currentPage = 2;
                                // Only a full page suggests more rows exist. With pageSize 25, 25
                                // rows turn load-more on and 12 rows leave it off. A failed
                                // refresh turns it back on.
                                if (isErr || dataList.size() == pageSize) {
                                    orderAdapter.setEnableLoadMore(true);
                                }
                                ptrFrame.refreshComplete();
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Requests one page and rebuilds dataList with that page's rows only, then runs cb on the UI
     * thread. A msg response sets isErr, keeps dataList and runs cb too; an IOException never
     * runs cb.
     */
    private void getOrders(final int page, final CallBack cb) {
        // A new APIOrder is created for each request.
        APIOrder order = new APIOrder();

        try {
            // getOrder can throw IOException before any response arrives; the response handler
            // posts its UI work through runOnUiThread and does not touch views directly.
            order.getOrder(page, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    final String msg = data.getString("msg");
                    // A non-empty "msg" marks the response as an error; a null or empty one means
                    // success.
                    if (msg != null && !msg.isEmpty()) {
                        isErr = true;
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                                // The refresh spinner is stopped here, whichever request failed.
                                ptrFrame.refreshComplete();
                                // The callback runs after isErr has been set to true, so callers
                                // take their error branch.
                                cb.execute();
                            }
                        });
                    } else {
                        isErr = false;
                        JSONObject res = data.getJSONObject("res");

                        // A fresh list is made even when "res" is missing, so the callback then
                        // sees 0 rows; for load-more that means loadMoreEnd.
                        dataList = new ArrayList<>();
                        if (res != null) {
                            JSONArray orders = res.getJSONArray("data");
                            // The server's page size replaces the default before any full-page
                            // check reads it.
                            pageSize = res.getInteger("pagesize");
                            // A missing "data" array counts as 0 rows.
                            final int dataSize = orders != null ? orders.size() : 0;

                            if (!hasInit) {
                                // The header texts are read here and kept in final locals, so the
                                // posted runnable can use them later.
                                final String headerTip = res.getString("tip");
                                final String totalCanConvertOrders = res.getString("total_can_convert_orders");
                                final String totalShopCouponFee = res.getString("total_shop_coupon_fee");
                                final String totalCommonCouponFee = res.getString("total_common_coupon_fee");
                                final String couponBalance = res.getString("coupon_balance");

                                // Posting with a 0 delay puts the header work on the view's
                                // message queue, so views and the adapter are changed on the UI
                                // thread.
                                ptrFrame.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LinearLayout headerLayout = (LinearLayout) mainActivity.getLayoutInflater().inflate(R.layout.view_order_header, null);
                                        View header = headerLayout.findViewById(R.id.order_header);

                                        TextView headerTipV = (TextView) header.findViewById(R.id.order_header_tip);
                                        headerTipV.setText(headerTip);

                                        TextView totalCanConvertOrdersV = (TextView) header.findViewById(R.id.order_total_can_convert_orders);
                                        totalCanConvertOrdersV.setText(totalCanConvertOrders);

                                        TextView totalShopCouponFeeV = (TextView) header.findViewById(R.id.order_total_shop_coupon_fee);
                                        totalShopCouponFeeV.setText(totalShopCouponFee);

                                        TextView totalCommonCouponFeeV = (TextView) header.findViewById(R.id.order_total_common_coupon_fee);
                                        totalCommonCouponFeeV.setText(totalCommonCouponFee);

                                        TextView couponBalanceV = (TextView) header.findViewById(R.id.order_coupon_balance);
                                        couponBalanceV.setText(couponBalance);

                                        // The header is detached from its inflated wrapper first,
                                        // because a view that still has a parent cannot be added
                                        // to another one.
                                        headerLayout.removeView(header);
                                        orderAdapter.addHeaderView(header);

                                        // 是否显示上拉加载
                                        if (dataSize < pageSize) {
                                            orderAdapter.setEnableLoadMore(false);
                                        } else {
                                            loadMore();
                                            orderAdapter.setEnableLoadMore(true);
                                        }
                                    }
                                }, 0);

                                hasInit = true;
                            }

                            for (int i = 0; i < dataSize; ++i) {
                                JSONObject order = orders.getJSONObject(i);
                                String id = order.getString("id");
                                String step = order.getString("step");
                                String tip = order.getString("tip");
                                String order_status = order.getString("order_status");
                                String pic_url = order.getString("pic_url");
                                String convertFee = order.getString("convert_fee");
                                String paidFee = order.getString("paid_fee");
                                String title = order.getString("title");
                                String amount = order.getString("amount");
                                String createdAt = order.getString("created_at");
                                String orderStatusDesc = order.getString("order_status_desc");
                                String convertStatus = order.getString("convert_status");
                                String canConvert = order.getString("can_convert");

                                String originalCreatedAt = order.getString("original_created_at");
                                // 90 is kept when Util.parseDate throws ParseException; otherwise
                                // it is whatever Util.daysBetween returns for the original
                                // creation time and now, both formatted as "yyyy-MM-dd HH:mm:ss".
                                int endDays = 90;
                                try {
                                    endDays = Util.daysBetween(Util.formatDate(Util.parseDate(originalCreatedAt), "yyyy-MM-dd HH:mm:ss"),
                                            Util.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }


                                OrderEntity entity = new OrderEntity();
                                entity.setId(id);
                                entity.setStep(step);
                                entity.setTip(tip);
                                entity.setOrderStatus(order_status);
                                entity.setPicUrl(pic_url);
                                entity.setConvertFee(convertFee);
                                entity.setPaidFee(paidFee);
                                entity.setAmount(amount);
                                entity.setTitle(title);
                                entity.setCreatedAt(createdAt);
                                entity.setOrderStatusDesc(orderStatusDesc);
                                entity.setConvertStatus(convertStatus);
                                entity.setCanConvert(canConvert);
                                entity.setEndDays(endDays);
                                entity.setOriginalCreatedAt(originalCreatedAt);

                                // Rows keep the order of the server's array.
                                dataList.add(entity);
                            }
                        }

                        // 执行回调
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cb.execute();
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {
            // Only logged: no callback runs, so the caller's completion step does not happen for
            // this request.
            e.printStackTrace();
        }
    }

    /**
     * 回调接口
     */
    protected interface CallBack {
        /**
         * Takes no arguments; implementations read the dataList and isErr that getOrders set just
         * before calling it.
         */
        void execute();
    }
}
