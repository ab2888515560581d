/*
 * Shows a paged, pull-to-refresh list of banners in a RecyclerView and sends taps on them to other
 * screens. getBanners fetches one page, rebuilds the shared dataList, reports impressions and runs
 * a CallBack on the UI thread. The first load, refresh and load-more each pass a callback that
 * reads dataList and the shared isErr flag, then replaces rows, appends rows or marks the load as
 * failed. currentPage holds the next page to request. Banner taps are routed by type to a list
 * screen, a web page (with an auth token for type "4") or an item page whose rebate fee is
 * computed from the item's price and rebate rate.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.lorlelio.app.FavorActivity;
import com.lorlelio.app.ItemWebViewActivity;
import com.lorlelio.app.MainActivity;
import com.lorlelio.app.R;
import com.lorlelio.app.WebViewCommonActivity;
import com.lorlelio.app.adapter.BannerAdapter;
import com.lorlelio.app.api.APIBanner;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIItem;
import com.lorlelio.app.api.APIUser;
import com.lorlelio.app.entity.BannerEntity;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.util.ArrayList;

public class FavorFragment extends Fragment {
    /**
     * Root view of the fragment. getBanners searches it by id for the loading view's text and
     * progress bar when it shows an error.
     */
    private View view;
    private PtrClassicFrameLayout ptrFrame;
    private RecyclerView recyclerView;
    /**
     * The list's one adapter. Refresh replaces its rows with setNewData and load-more appends with
     * addData.
     */
    private BaseQuickAdapter bannerAdapter;
    /**
     * Rebuilt as a new list on each successful getBanners response, so callbacks only see the page
     * just fetched and not the rows already shown.
     */
    private ArrayList<BannerEntity> dataList;
    private MainActivity mainActivity;
    /**
     * Shared by every fetch and the click handlers. getBanners sets it true on an error reply and
     * false on a good one before running the callback, so a callback reads the outcome of its own
     * request.
     */
    private boolean isErr;
    /**
     * Next page to request. The first load and refresh both leave it at 2 on success, and each
     * appended page moves it up by one.
     */
    private int currentPage = 1;
    /**
     * Row count after the last appended page.
     */
    private int currentCounter = 0;
    /**
     * Delay in milliseconds before a refresh or load-more request is sent.
     */
    private int delayMillis = 1000;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a MainActivity, or this cast throws ClassCastException. The reference
        // is used for intents, toasts and UI-thread posting.
        mainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.tab_favor, container, false);
        this.ptrFrame = (PtrClassicFrameLayout) view.findViewById(R.id.tab_favor_swipe_layout);
        // The ptr library uses this object to keep the header's last-update time.
        this.ptrFrame.setLastUpdateTimeRelateObject(this);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.rv_favor_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        // dataList is still unset here. Rows come later through setNewData once the first page
        // arrives.
        bannerAdapter = new BannerAdapter(R.layout.entity_banner, dataList);
        // Shown as the empty view until rows exist. On an error, getBanners swaps its loading_text
        // and hides its progress_bar.
        View loadingView = inflater.inflate(R.layout.view_loading, (ViewGroup) recyclerView.getParent(), false);
        bannerAdapter.setEmptyView(loadingView);
        recyclerView.setAdapter(bannerAdapter);

        // get data
        getBanners(1, new CallBack() {
            @Override
            public void execute() {
                if (isErr) return;
                bannerAdapter.setNewData(dataList);
                isErr = false;
                currentPage++;
            }
        });

        // These listeners need ptrFrame, recyclerView and bannerAdapter, so they are attached only
        // after all three exist.
        refresh();
        loadMore();
        clickBanner();

        return view;
    }

    /**
     * Attaches the tap handling for banner rows. Taps on the banner image are routed by banner
     * type, and taps on any other child view open the item stored in that view's tag.
     */
    private void clickBanner() {
        // Returns false from interception and does nothing with events, so it never takes touches
        // from the list or its children.
        RecyclerView.OnItemTouchListener mOnItemTouchListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }
        };

        // One APIBanner is shared by every tap to report clicks.
        final APIBanner api = new APIBanner();

        recyclerView.addOnItemTouchListener(mOnItemTouchListener);

        recyclerView.addOnItemTouchListener(new OnItemChildClickListener() {
            @Override
            public void onSimpleItemChildClick(BaseQuickAdapter adapter, final View view, int position) {
                // The adapter row at the tapped position. Its id is sent with every click report
                // below.
                final BannerEntity be = (BannerEntity) adapter.getItem(position);
                final String bannerId = be.getId();
                switch (view.getId()) {
                    case R.id.banner_image:
                        String type = be.getType();
                        // A banner with no type is handled like type "1".
                        if (type == null) type = "1";
                        switch (type) {
                            // Type "1": report the click, then open FavorActivity with the banner
                            // id. The break falls through to the item step below, so an item
                            // linked to the banner is opened too.
                            case "1":
                                Intent intent = new Intent(mainActivity, FavorActivity.class);
                                try {
                                    api.setClick(type, bannerId, new APIBase.APICallback() {
                                        @Override
                                        public void response(JSONObject data) {
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                intent.putExtra("banner_id", bannerId);
                                startActivity(intent);
                                break;
                            // Type "2" does nothing here except fall through to the item step
                            // below.
                            case "2":
                                break;
                            // Type "3": open the banner's url in the common web view. The return
                            // skips the item step.
                            case "3":
                                String wvUrl = be.getUrl();
                                Intent wvIntent = new Intent(mainActivity, WebViewCommonActivity.class);
                                wvIntent.putExtra("url", wvUrl);
                                startActivity(wvIntent);
                                return;
                            // Type "4" needs a logged-in user. Without a user id it starts the
                            // login flow and opens nothing. With one it fetches an auth token and
                            // opens the url with the token added.
                            case "4":
                                final APIUser apiUser = new APIUser();
                                String userId = Util.getUserId();
                                if (userId == null || userId.isEmpty()) {
                                    Sdk.login(mainActivity, null);
                                } else {
                                    try {
                                        apiUser.getAuthToken(new APIBase.APICallback() {
                                            @Override
                                            public void response(JSONObject data) {
                                                // An empty or missing msg means success. Any other
                                                // msg is shown as a toast.
                                                final String msg = data.getString("msg");
                                                if (msg == null || msg.isEmpty()) {
                                                    JSONObject res = data.getJSONObject("res");
                                                    if (res != null) {
                                                        String token = res.getString("token");
                                                        // If the token is missing, nothing opens and the
                                                        // user sees no message.
                                                        if (token != null) {
                                                            String wvAuthUrl = be.getUrl();
                                                            Intent wvAuthIntent = new Intent(mainActivity, WebViewCommonActivity.class);
                                                            if (wvAuthUrl.contains("?")) {
                                                                wvAuthUrl = wvAuthUrl + "&auth_token=" + token + "&track_item=1";
                                                            } else {
                                                                wvAuthUrl = wvAuthUrl + "?auth_token=" + token + "&track_item=1";
                                                            }
                                                            wvAuthIntent.putExtra("url", wvAuthUrl);

                                                            startActivity(wvAuthIntent);
                                                        }
                                                    }
                                                } else {
                                                    mainActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                    // isErr is shared with paging. The next getBanners
                                                    // reply sets it again, so paging does not keep it.
                                                    isErr = true;
                                                }
                                            }
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                return;
                            // Any other type value shows a dialog with one button that dismisses
                            // it, and opens nothing.
                            default:
                                final NormalDialog dialog = new NormalDialog(mainActivity);
                                dialog.title("Sorry").btnNum(1).btnText("关闭").content("当前App版本太低，请升级后继续。").show();
                                dialog.setOnBtnClickL(
                                        new OnBtnClickL() {
                                            @Override
                                            public void onBtnClick() {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                                return;
                        }
                        // types "1" and "2" also open the banner's item, if it has one
                        String itemId = be.getItemId();
                        if (itemId != null) {
                            final APIItem apiItem = new APIItem();
                            try {
                                // Reports the item click for this banner before the item details
                                // are fetched.
                                api.setItemClick(itemId, bannerId, new APIBase.APICallback() {
                                    @Override
                                    public void response(JSONObject data) {
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                // Fetches the item. On success it opens ItemWebViewActivity with
                                // the item's rebate data and the banner's coupon range. On a msg
                                // it shows a toast.
                                apiItem.getItemById(itemId, new APIBase.APICallback() {
                                    @Override
                                    public void response(JSONObject data) {
                                        final String msg = data.getString("msg");
                                        if (msg == null || msg.isEmpty()) {
                                            // These defaults remain for any field not read
                                            // before an exception. For example, a missing "res"
                                            // makes res.getString throw, and all four keep them.
                                            String isTk = "0";
                                            String tkPid = "0";
                                            String fanli = null;
                                            String wapPrice = null;
                                            JSONObject res;

                                            Bundle banner = new Bundle();
                                            // Any failure while reading res is swallowed. Fields
                                            // already read keep their values and the rest keep the
                                            // defaults above, so the null check below decides
                                            // whether the page opens.
                                            try {
                                                res = data.getJSONObject("res");
                                                isTk = res.getString("is_tk");
                                                tkPid = res.getString("tk_pid");
                                                fanli = res.getString("fanli");
                                                wapPrice = res.getString("wap_price");

                                                JSONObject tmpBanner = res.getJSONObject("banner");
                                                // The coupon bundle stays empty when the item has no
                                                // banner object.
                                                if (tmpBanner != null) {
                                                    banner.putString("min_coupon_fee", tmpBanner.getString("min_coupon_fee"));
                                                    banner.putString("max_coupon_fee", tmpBanner.getString("max_coupon_fee"));
                                                    banner.putString("id", tmpBanner.getString("id"));
                                                }
                                            } catch (Exception e) {
                                            }
                                            // Without a price or rebate the page would open with
                                            // wrong fees
                                            if (fanli == null || wapPrice == null) {
                                                // Shows the shared default error message instead of
                                                // opening the page.
                                                Util.showToast(mainActivity, APIBase.defaultErrorObj.getString("msg"));
                                                return;
                                            }

                                            // wap_price and fanli must parse as numbers here. The
                                            // fee is price times fanli percent. For example, price
                                            // 59.9 and fanli 20 give 11.98.
                                            float wp = Float.parseFloat(wapPrice);
                                            float needCouponsFee = wp * (Float.parseFloat(fanli) / 100);
                                            // Fees of 1000 or more are first rounded to whole
                                            // units. For example, 1250.25 becomes 1250.
                                            if (needCouponsFee >= 1000) {
                                                needCouponsFee = Math.round(needCouponsFee);
                                            }
                                            // Rounds to one decimal. 11.98 becomes 12.0, and a
                                            // whole fee such as 1250 stays 1250.0.
                                            needCouponsFee = Math.round(needCouponsFee * 10) / 10.0F;

                                            Intent intent = new Intent(mainActivity, ItemWebViewActivity.class);
                                            intent.putExtra("item_id", itemId);
                                            intent.putExtra("fanli", fanli);
                                            intent.putExtra("is_tk", isTk);
                                            intent.putExtra("tk_pid", tkPid);
                                            // Passed as text, for example "12.0".
                                            intent.putExtra("fanli_fee", "" + needCouponsFee);
                                            intent.putExtra("mm_gxbid", "");
                                            if (banner != null) {
                                                intent.putExtra("banner", banner);
                                            }
                                            startActivity(intent);
                                        } else {
                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                            // A failed item fetch also sets the shared flag that
                                            // paging reads.
                                            isErr = true;
                                        }
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        // Views other than the banner image carry the item's JSON in their tag
                        // under banner_item_id. The id, rebate, coupon and banner fields are all
                        // read from that object.
                        JSONObject item = (JSONObject) view.getTag(R.id.banner_item_id);
                        Intent i = new Intent(mainActivity, ItemWebViewActivity.class);
                        i.putExtra("item_id", item.getString("id"));
                        i.putExtra("tk_pid", item.getString("tk_pid"));
                        i.putExtra("is_tk", item.getString("is_tk"));
                        i.putExtra("fanli_fee", item.getString("fanli_fee"));
                        i.putExtra("fanli", item.getString("fanli"));
                        i.putExtra("mm_gxbid", item.getString("mm_gxbid"));
                        try {
                            // Reports the click with the item's own id and its banner_id from the
                            // tag.
                            api.setItemClick(item.getString("id"), item.getString("banner_id"), new APIBase.APICallback() {
                                @Override
                                public void response(JSONObject data) {
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Same coupon bundle keys as the image path, so ItemWebViewActivity gets
                        // one format from both taps.
                        Bundle banner = new Bundle();
                        banner.putString("max_coupon_fee", item.getString("max_coupon_fee"));
                        banner.putString("min_coupon_fee", item.getString("min_coupon_fee"));
                        banner.putString("id", item.getString("banner_id"));
                        i.putExtra("banner", banner);
                        mainActivity.startActivity(i);
                        break;
                }
            }
        });

    }

    /**
     * Registers the adapter's load-more listener. Each request waits delayMillis, then fetches
     * currentPage and appends, ends or fails depending on the reply.
     */
    private void loadMore() {
        bannerAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // to prevent new refresh process
                        ptrFrame.setPullToRefresh(false);
                        // The callback runs after every response; isErr tells whether it failed.
                        getBanners(currentPage, new CallBack() {
                            @Override
                            public void execute() {
                                // A good reply with no rows means there are no more pages, so
                                // load-more is ended rather than failed.
                                if (!isErr && dataList.size() == 0) {
                                    bannerAdapter.loadMoreEnd();
                                } else {
                                    // isErr is set by this page's own response, so a failed page
                                    // shows as failed and keeps the rows already shown.
                                    if (isErr) {
                                        bannerAdapter.loadMoreFail();
                                    } else {
                                        bannerAdapter.addData(dataList);
                                        // For example, 10 rows shown plus a page of 10 gives 20.
                                        currentCounter = bannerAdapter.getData().size();
                                        bannerAdapter.loadMoreComplete();
                                        // Only a page that was appended moves paging forward, so a
                                        // failed page is requested again on the next load-more.
                                        currentPage++;
                                    }
                                }

                                // recover PtrFrame
                                ptrFrame.setPullToRefresh(true);
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Installs the pull-to-refresh handler. A refresh waits delayMillis and then reloads page 1
     * while load-more is switched off.
     */
    private void refresh() {
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The library's default check allows a refresh only when the content cannot scroll
                // further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Turned back on in the callback after every outcome, so a failed refresh
                        // does not leave load-more off.
                        bannerAdapter.setEnableLoadMore(false); // prevent new loadmore process
                        getBanners(1, new CallBack() {
                            @Override
                            public void execute() {
                                // An empty or failed first page keeps the rows already shown and
                                // marks load-more as failed.
                                if (isErr || dataList.size() == 0) {
                                    // Failure is shown through the load-more footer, and the old
                                    // rows stay.
                                    bannerAdapter.loadMoreFail();
                                } else {
                                    bannerAdapter.setNewData(dataList);
                                    ptrFrame.setPullToRefresh(false);
                                    isErr = false;
                                }
                                // Paging restarts at page 2 whatever the refresh returned, unless it
                                // failed and the shown pages stay.
                                if (!isErr) currentPage = 2;
                                bannerAdapter.setEnableLoadMore(true); // allow loadmore process
                                // The header is released here. On an error response, getBanners
                                // has already released it before running this callback.
                                ptrFrame.refreshComplete();
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Fetches one page of banners, rebuilds dataList from it and reports impressions. A non-empty
     * msg is treated as an error: the loading view and a toast show it, isErr is set, dataList is
     * left as it was, and cb runs. Otherwise isErr is cleared and cb runs on the UI thread after
     * dataList is rebuilt.
     */
    private void getBanners(int page, final CallBack cb) {
        // A new API object is made for each page request and is also used to send the impression
        // reports for that page.
        final APIBanner api = new APIBanner();

        try {
            api.getBanner(page, 0, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    // Logs the whole response before it is read.
                    Util.longLog("Banner: ", data.toJSONString());
                    final String msg = data.getString("msg");
                    if (msg != null && !msg.isEmpty()) {
                        // isErr is set on the response thread, before the posted runnable, so cb
                        // sees it.
                        isErr = true;
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView tv = (TextView) view.findViewById(R.id.loading_text);
                                if (tv != null) {
                                    tv.setText("网络错误，请稍后再试");
                                    if (view.findViewById(R.id.progress_bar) != null) {
                                        view.findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                    }
                                }
                                Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                                // Releases the pull-to-refresh header whichever request failed, so
                                // the refresh callback also calls refreshComplete after this.
                                ptrFrame.refreshComplete();
                                cb.execute();
                            }
                        });
                    } else {
                        isErr = false;
                        // A missing res gives an empty dataList. The load-more footer is ended,
                        // and the callback still runs.
                        JSONObject res = data.getJSONObject("res");
                        dataList = new ArrayList<>();
                        if (res != null) {
                            ArrayList<String> bannerPageIds = new ArrayList<>();
                            ArrayList<String> bannerActivityIds = new ArrayList<>();

                            JSONArray banners = res.getJSONArray("data");
                            // Each entry becomes one BannerEntity in reply order. width and height
                            // must be present, since a null Integer cannot unbox into int.
                            for (int i = 0; i < banners.size(); i++) {
                                JSONObject banner = banners.getJSONObject(i);
                                String imgUrl = banner.getString("image");
                                String bannerId = banner.getString("id");
                                String itemId = banner.getString("item_id");
                                String type = banner.getString("type");
                                String url = banner.getString("url");
                                String maxCouponFee = banner.getString("max_coupon_fee");
                                String minCouponFee = banner.getString("min_coupon_fee");
                                int width = banner.getInteger("width");
                                int height = banner.getInteger("height");

                                int couponBonus = 0;
                                try {
                                    // coupon_bonus may be missing. The exception from unboxing
                                    // null is swallowed and the bonus stays 0.
                                    couponBonus = banner.getInteger("coupon_bonus");
                                } catch (Exception ex) {}

                                BannerEntity entity = new BannerEntity();
                                entity.setId(bannerId);
                                entity.setImageUrl(imgUrl);
                                entity.setItemId(itemId);
                                entity.setType(type);
                                entity.setUrl(url);
                                entity.setWidth(width);
                                entity.setHeight(height);
                                entity.setCouponBonus(couponBonus);
                                entity.setMaxCouponFee(maxCouponFee);
                                entity.setMinCouponFee(minCouponFee);

                                JSONArray items = banner.getJSONArray("items");
                                // The banner's item ids are joined with a trailing comma, for
                                // example ids 7 and 9 give "7,9,", and sent as one impression
                                // report for this banner.
                                if (items != null && items.size() > 0) {
                                    String itemIdsStr = "";
                                    for (int j = 0; j < items.size(); j++) {
                                        JSONObject item = (JSONObject) items.get(j);
                                        itemIdsStr += item.getString("id") + ",";
                                    }
                                    if (!itemIdsStr.equals("")) {
                                        try {
                                            api.setItemsPv(itemIdsStr, bannerId, new APIBase.APICallback() {
                                                @Override
                                                public void response(JSONObject data) {
                                                }
                                            });
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                entity.setItems(items);

                                dataList.add(entity);

                                // Type "1" banners are counted in one impression list and all
                                // other types in the other, each reported in one call below.
                                if (type.equals("1")) {
                                    bannerPageIds.add(bannerId);
                                } else {
                                    bannerActivityIds.add(bannerId);
                                }
                            }

                            if (bannerPageIds.size() > 0) {
                                // Joined with a trailing comma. Pages 3 and 5 give "3,5,",
                                // reported with kind "1".
                                String bannerPageIdsStr = "";
                                for (String s : bannerPageIds) {
                                    bannerPageIdsStr += s + ",";
                                }
                                try {
                                    api.setPv("1", bannerPageIdsStr, new APIBase.APICallback() {
                                        @Override
                                        public void response(JSONObject data) {
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (bannerActivityIds.size() > 0) {
                                // Same join for the other banners, reported with kind "2".
                                String bannerActivityIdsStr = "";
                                for (String s : bannerActivityIds) {
                                    bannerActivityIdsStr += s + ",";
                                }
                                try {
                                    api.setPv("2", bannerActivityIdsStr, new APIBase.APICallback() {
                                        @Override
                                        public void response(JSONObject data) {
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bannerAdapter.loadMoreEnd();
                                }
                            });
                        }

                        // Runs after dataList is complete, so the callback never sees a half-built
                        // page.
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
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread after every getBanners response. Unless isErr is set, dataList holds
     * the fetched page at that point.
     */
    protected interface CallBack {
        /**
         * Takes no arguments. Callers read the outcome from isErr and the rows from dataList.
         */
        void execute();
    }
}
