/*
 * Shows the coupons of one type, taken from the "type" argument, in a RecyclerView with pull-down
 * refresh and load-more paging. Every load goes through getCoupons, which sets isErr, replaces the
 * shared dataList with the fetched page on success, and then runs a CallBack on the UI thread that
 * decides how the adapter changes. The first load fetches page 1, refresh fetches page 1 again and
 * replaces all rows, and load-more fetches currentPage and appends it. Refresh disables load-more
 * while it runs, and load-more calls setPullToRefresh(false) until its callback runs. Tapping a
 * coupon that has a banner ID opens FavorActivity.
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
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.lorlelio.app.FavorActivity;
import com.lorlelio.app.MyCouponActivity;
import com.lorlelio.app.R;
import com.lorlelio.app.adapter.CouponAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APICoupon;
import com.lorlelio.app.entity.CouponEntity;
import com.lorlelio.app.util.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class CouponItemsFragment extends Fragment{

    private View view;
    /**
     * Set in onAttach by casting the host context, so attaching the fragment to any activity other
     * than MyCouponActivity throws ClassCastException.
     */
    private MyCouponActivity myCouponActivity;
    /**
     * Read from the arguments in onCreateView and parsed as an int on every request, so "type"
     * must be present before the view is created.
     */
    private String type;
    /**
     * Replaced with a new list by each successful response and read by the callbacks; after an
     * error response it still holds the previous page.
     */
    private ArrayList<CouponEntity> dataList;
    /**
     * Its empty view is the loading layout, whose text getCoupons rewrites on an error or on an
     * empty first page.
     */
    private BaseQuickAdapter couponAdapter;
    private PtrClassicFrameLayout ptrFrame;
    private RecyclerView recyclerView;
    /**
     * The next page load-more asks for. It becomes 2 after a successful first load or refresh and
     * grows by one after each successful non-empty load-more page.
     */
    private int currentPage = 1; // load more 从第一页开始
    private int currentCounter = 0; // load more
    /**
     * Delay in milliseconds before a refresh or load-more sends its request.
     */
    private int delayMillis = 1000; // load more
    /**
     * Written by getCoupons before it runs the callback and read by that callback; true means the
     * response carried a non-empty msg.
     */
    private boolean isErr;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        myCouponActivity = (MyCouponActivity) context;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.coupon_list, container, false);

        ptrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.coupon_swipe_layout);

        ptrFrame.setLastUpdateTimeRelateObject(this);
        ptrFrame.disableWhenHorizontalMove(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv_coupon_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(myCouponActivity));

        couponAdapter = new CouponAdapter(R.layout.entity_coupon, dataList);

        // Inflated against the RecyclerView's parent without attaching, so it gets that parent's
        // layout params.
        View loadingView = inflater.inflate(R.layout.view_loading, (ViewGroup) recyclerView.getParent(), false);
        couponAdapter.setEmptyView(loadingView);

        recyclerView.setAdapter(couponAdapter);

        // Read before the first request, because getCoupons parses it; a non-numeric value makes
        // Integer.parseInt throw, and only IOException is caught there.
        type = getArguments().getString("type");
        // The callback returns at once after an error response, so currentPage stays at 1.
        getCoupons(1, new CallBack() {
            @Override
            public void execute() {
                if (isErr) return;
                // On success, page 1 replaces the adapter data even when it is empty, and the
                // loading view then shows whatever text getCoupons set.
                couponAdapter.setNewData(dataList);
                isErr = false;
                // Moves from 1 to 2, so the first load-more asks for page 2.
                currentPage++;
            }
        });

        refresh();
        loadMore();
        clickItem();
        return view;
    }

    /**
     * Uses an item touch listener on the RecyclerView. A coupon with a null or empty banner ID
     * opens a one-button dialog only when type is "1" and does nothing for other types.
     */
    private void clickItem() {
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                CouponEntity ce = (CouponEntity) adapter.getItem(position);
                String bannerId = ce.getBannerId();
                if (bannerId == null || bannerId.isEmpty()) {
                    if ("1".equals(type)) {
                        myCouponActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final NormalDialog dialog = new NormalDialog(myCouponActivity);
                                dialog.title("Sorry")
                                        .content("活动已下线")
                                        .btnText("关闭")
                                        .btnNum(1)
                                        .show();
                                // The listener is attached after show(), and its single button
                                // only dismisses the dialog.
                                dialog.setOnBtnClickL(
                                        new OnBtnClickL() {
                                            @Override
                                            public void onBtnClick() {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                        });
                    }
                } else {
                    Intent i = new Intent(myCouponActivity, FavorActivity.class);
                    i.putExtra("banner_id", bannerId);
                    myCouponActivity.startActivity(i);
                }
            }
        });
    }

    /**
     * A pull starts a refresh only when PtrDefaultHandler reports that the content can be pulled
     * down, and the request goes out delayMillis, 1000 ms, later.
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
                        couponAdapter.setEnableLoadMore(false); // 下拉刷新过程中禁止上拉
                        // Refresh always requests page 1 and then resets the next page to 2, even
                        // when the page came back empty, but not when it failed.
                        getCoupons(1, new CallBack() {
                            @Override
                            public void execute() {
                                if (isErr || dataList.size() == 0) {
                                    // An empty or failed page 1 marks load-more as failed but keeps
                                    // the items already shown.
                                    couponAdapter.loadMoreFail();
                                } else {
                                    // setNewData drops the appended pages. For example, after
                                    // pages 1 to 3 are loaded currentPage is 4; a successful
                                    // refresh shows page 1 only and sets it to 2, so the next
                                    // load-more asks for page 2 again.
                                    couponAdapter.setNewData(dataList);
                                    isErr = false;
                                }
                                if (!isErr) currentPage = 2; // a failed refresh keeps the shown pages
                                couponAdapter.setEnableLoadMore(true); // 设置下拉刷新完成后才可以上拉
                                // Called in every branch; after an error getCoupons has already
                                // called refreshComplete once before running this callback.
                                ptrFrame.refreshComplete();
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    private void loadMore() {
        // The adapter calls this when it wants the next page, and the request runs delayMillis
        // later on the RecyclerView's message queue.
        couponAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pull-down is off while a page loads, so a refresh cannot reset
                        // currentPage mid-request. It is re-enabled when the callback runs, which
                        // it does after an error response too.
                        ptrFrame.setPullToRefresh(false); // 上拉加载过程中禁止下拉
                        // currentPage is the first page not yet shown, so a request that fails
                        // leaves it unchanged and the next request asks for the same page.
                        getCoupons(currentPage, new CallBack() {
                            @Override
                            public void execute() {
                                // A successful empty page ends paging, and currentPage stays where
                                // it was. This branch also covers a success with no res, where
                                // getCoupons has already called loadMoreEnd.
                                if (!isErr && dataList.size() == 0){
                                    couponAdapter.loadMoreEnd();
                                } else {
                                    if (isErr) {
                                        // This generic toast comes after getCoupons has already
                                        // toasted the server's msg.
                                        Toast.makeText(myCouponActivity, R.string.network_err, Toast.LENGTH_SHORT).show();
                                        couponAdapter.loadMoreFail();
                                    } else {
                                        couponAdapter.addData(dataList);
                                        currentCounter = couponAdapter.getData().size();
                                        couponAdapter.loadMoreComplete(); // 设置本次加载完成
                                        // For example, after page 2 is appended, currentPage
                                        // becomes 3.
                                        currentPage++; // 控制加载更多的页码数
                                    }
                                }
                                ptrFrame.setPullToRefresh(true); // 设置上拉加载完成后才可以下拉
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Requests one page for the current type. Every view change and cb are posted to the UI
     * thread. cb runs for every response; isErr tells whether it carried a msg.
     */
    private void getCoupons(int page, final CallBack cb) {
        // A new APICoupon is created and type is parsed again on each call.
        APICoupon api = new APICoupon();
        try {
            api.getCoupon(Integer.parseInt(type), page, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    // With fastjson a missing msg reads as null, so a response without msg counts
                    // as success.
                    final String msg = data.getString("msg");
                    // A non-empty msg counts as an error. The loading view shows a network error,
                    // the message is toasted, and refresh is ended. dataList keeps the previous
                    // page and cb is called with isErr set.
                    if (msg != null && !msg.isEmpty()){
                        isErr = true;
                        myCouponActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both views are looked up in the fragment's view; when the loading
                            // view is not in the hierarchy, tv is null and only the toast,
                            // refreshComplete and cb run.
                            TextView tv = (TextView) view.findViewById(R.id.loading_text);
                            if (tv != null) {
                                tv.setText("网络错误，请稍后再试");
                                if (view.findViewById(R.id.progress_bar) != null)
                                    view.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                            }
                            Toast.makeText(myCouponActivity, msg, Toast.LENGTH_SHORT).show();

                            // Ends the pull header even when the request came from the first load
                            // or from load-more.
                            ptrFrame.refreshComplete();
                            cb.execute();
                            }
                        });
                    } else {
                        isErr = false;
                        JSONObject res = data.getJSONObject("res");
                        // Replaced before parsing so the callback sees only this page; a success
                        // with no res leaves it empty.
                        dataList = new ArrayList<>();
                        if (res != null) {
                            JSONArray coupons = res.getJSONArray("data");
                            // The server's page number as text, separate from the int argument
                            // with the same name.
                            String page = res.getString("page");
                            // Only an empty page "1" switches the loading view to the no-coupon
                            // text; an empty later page leaves dataList empty, and load-more then
                            // ends paging.
                            if (coupons.size() == 0 && page.equals("1")) {
                                myCouponActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView tv = (TextView) view.findViewById(R.id.loading_text);
                                        if (tv != null) {
                                            tv.setText("没有此类型的返利券");
                                            view.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            } else {
                                // Each element becomes one CouponEntity, with every field taken as
                                // a String as the server sent it.
                                for (int i = 0; i < coupons.size(); i++) {
                                    JSONObject jsonObject = coupons.getJSONObject(i);
                                    String total_fee = jsonObject.getString("total_fee");
                                    String type_text = jsonObject.getString("type_text");
                                    String type_tip = jsonObject.getString("type_tip");
                                    String banner_id = jsonObject.getString("banner_id");
                                    String remain_fee = jsonObject.getString("remain_fee");
                                    String created_at = jsonObject.getString("created_at");
                                    String expires_at = jsonObject.getString("expires_at");
                                    String is_expires = jsonObject.getString("is_expires");

                                    try {
                                        // Only expires_at is reformatted; if parsing fails the
                                        // ParseException is logged and the raw string is kept,
                                        // while created_at is always stored raw.
                                        Date formatDate = Util.parseDate(expires_at);
                                        expires_at = Util.formatDate(formatDate, "yyyy-MM-dd HH:mm");
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    CouponEntity entity = new CouponEntity();
                                    entity.setTotalFee(total_fee);
                                    entity.setTypeText(type_text);
                                    entity.setTypeTip(type_tip);
                                    entity.setRemainFee(remain_fee);
                                    entity.setCreatedAt(created_at);
                                    entity.setExpiresAt(expires_at);
                                    entity.setBannerId(banner_id);
                                    entity.setIsExpires(is_expires);
                                    dataList.add(entity);
                                }
                            }
                        } else {
                            // A success with no res ends paging here; cb still runs afterwards
                            // with an empty dataList.
                            myCouponActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    couponAdapter.loadMoreEnd();
                                }
                            });
                        }

                        // Queued after any loading-view or loadMoreEnd update above, so cb runs
                        // after those updates on the UI thread.
                        myCouponActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cb.execute();
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {
            // An IOException from getCoupon is only logged and cb does not run, so the adapter and
            // the pull state stay as they were.
            e.printStackTrace();
        }
    }

    /**
     * 回调接口
     */
    protected interface CallBack {
        /**
         * Runs on the UI thread once per response, after isErr, and on success dataList, have been
         * set.
         */
        void execute();
    }
}
