/*
 * Shows one order's details above a two-column grid of recommended items, and pull-to-refresh
 * reloads both. Loading is a chain of callbacks. getOrderDetail stores the server reply in
 * orderDetail. The continuation built in initView then calls recommendFooter, which fetches
 * recommendations for the order's item id, builds a fresh adapter on the UI thread and only then
 * calls renderDetail. renderDetail inflates the detail view and adds it as that adapter's header,
 * so it must run after the adapter exists. The detail view also drives a convert flow through
 * confirmation dialogs, and tapping a recommended item opens a web view for a logged-in user.
 */
package com.lorlelio.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baoyachi.stepview.VerticalStepView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.adapter.ItemAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIItem;
import com.lorlelio.app.api.APIOrder;
import com.lorlelio.app.entity.ItemEntity;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The loaded order is kept in one field shared by nested callbacks, and the adapter and list are
 * replaced on each load rather than updated in place.
 */
public class OrderDetailActivity extends AppCompatActivity {
    /**
     * Client for the three order requests used here (detail, convert tip and convert), each
     * answered through APIBase.APICallback.
     */
    private APIOrder apiOrder = new APIOrder();
    /**
     * Last successfully loaded order. It is overwritten only when a reply carries a non-null res,
     * so a reload whose reply lacks res keeps and redraws the earlier order. renderDetail,
     * recommendFooter and the convert click handler all read it.
     */
    JSONObject orderDetail;
    private RecyclerView itemRecyclerView;
    /**
     * A new list is created for each load and handed to a new adapter.
     */
    private ArrayList<ItemEntity> itemDataList;
    /**
     * Created in recommendFooter and null until the first recommendation reply has been handled,
     * which is why renderDetail may only run after that point.
     */
    private BaseQuickAdapter itemAdapter;
    private PtrClassicFrameLayout ptrFrame;
    /**
     * One client shared by the fire-and-forget impression and item-click requests.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    /**
     * Pause in milliseconds between a completed pull and the reload, so the refresh header stays
     * visible for about one second.
     */
    private int delayMillis = 1000;
    /**
     * Becomes true once clickItem has attached its listener. It keeps later reloads from stacking
     * more listeners on the same RecyclerView, each of which would open the item screen again for
     * one tap.
     */
    private Boolean isRefresh = false;

    /**
     * Forwards the two string extras of a received broadcast to Util.jpushAction with this
     * activity as context. It is registered in onCreate and unregistered in onDestroy, so it acts
     * only while this screen exists.
     */
    BroadcastReceiver broadcastReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr,OrderDetailActivity.this);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when onCreate stopped before registering it. The catch lets
            // onDestroy finish either way.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The outer layout holds the pull frame and the recommendation list. The order detail
        // itself comes from a second layout inflated in renderDetail.
        setContentView(R.layout.activity_order_detail_recommend);

        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));

        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.order_detail_swipe_layout);
        // Lets the refresh header store and show its last-update time keyed to this activity.
        ptrFrame.setLastUpdateTimeRelateObject(this);
        // Horizontal drags do not start a pull-to-refresh.
        ptrFrame.disableWhenHorizontalMove(true);
        // Only installs the pull handler. The first load comes from the initView call below.
        refresh();

        initView();

        // Listens for one action string only, paired with the unregister in onDestroy.
        registerReceiver(broadcastReceiver,new IntentFilter("jpushReveive"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics tracks sessions through these resume and pause calls, so the two must
        // stay paired.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * No-argument continuation that getOrderDetail runs on the UI thread once a reply without an
     * error message has arrived.
     */
    protected interface CallBack {
        void execute();
    }

    /**
     * Installs the pull-to-refresh handler. A pull is accepted only when the content cannot scroll
     * further up, and the reload starts after delayMillis.
     */
    private void refresh() {
        ptrFrame.setPtrHandler(new PtrHandler() {
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Returns true only when the content is at its top, so pulls in the middle of the
                // list just scroll it.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            // The delay runs on the frame's own handler, so the reload below executes on the UI
            // thread.
            public void onRefreshBegin(final PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    public void run() {
                        // initView only starts the network request, so refreshComplete runs right
                        // after it and closes the header before the reply arrives. The redraw
                        // happens later in the callbacks.
                        initView();
                        ptrFrame.refreshComplete();
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Makes the order picture square at full screen width, for example 1080 px wide gives 1080 by
     * 1080. It looks the view up in the activity's own layout, while renderDetail sizes the
     * header's picture itself.
     */
    private void initImgSize() {
        View picView = findViewById(R.id.order_detail_pic);
        ViewGroup.LayoutParams layoutParams = picView.getLayoutParams();
        layoutParams.width = Util.getScreenWidth(this);
        layoutParams.height = layoutParams.width;
        picView.setLayoutParams(layoutParams);
    }

    /**
     * Starts one load cycle. It reads the id the launching intent passed as order_id and, once the
     * detail arrives, moves on to the recommendations, which in turn draw the detail.
     */
    private void initView() {
        final String orderId = getIntent().getStringExtra("order_id");
        getOrderDetail(orderId, new CallBack() {
            @Override
            @SuppressLint("NewApi")
            public void execute() {
                // orderDetail stays null when no reply so far has had a res. In that case neither
                // the list nor the header is drawn.
                if (orderDetail != null) {
                    recommendFooter(orderId);
                }
            }
        });
    }

    /**
     * Builds the header view from orderDetail and attaches it to itemAdapter. The annotation pairs
     * with the version check around setBackground below.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void renderDetail(final String orderId) {
        // Inflated without a parent, because the adapter adds it as a header at the end of this
        // method.
        LinearLayout detailLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_order_detail, null);

        Uri uri = Uri.parse(orderDetail.getString("pic_url"));
        SimpleDraweeView draweeView = (SimpleDraweeView) detailLayout.findViewById(R.id.order_detail_pic);
        ViewGroup.LayoutParams layoutParams = draweeView.getLayoutParams();
        // Sized square to the screen width before the image URI is set, for example a 720 px
        // screen gives a 720 by 720 view.
        int screenWidth = Util.getScreenWidth(this);
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        draweeView.setLayoutParams(layoutParams);
        draweeView.setImageURI(uri);

        TextView titleView = (TextView)detailLayout.findViewById(R.id.order_detail_title);
        // These text fields show the server's strings as sent, without any formatting.
        titleView.setText(orderDetail.getString("title"));

        TextView maxConvertFeeView = (TextView)detailLayout.findViewById(R.id.order_detail_max_convert_fee);
        maxConvertFeeView.setText(orderDetail.getString("max_convert_fee"));

        TextView fanliView = (TextView)detailLayout.findViewById(R.id.order_detail_fanli);
        fanliView.setText(orderDetail.getString("fanli"));

        TextView paidFeeView = (TextView)detailLayout.findViewById(R.id.order_detail_paid_fee);
        paidFeeView.setText(orderDetail.getString("paid_fee"));

        TextView orderIdView = (TextView)detailLayout.findViewById(R.id.order_detail_id);
        orderIdView.setText(orderDetail.getString("id"));

        // step is unboxed from an Integer, so the reply must contain it. Each child of the steps
        // container holds a label as its first child, and children 1 through step are highlighted.
        // For example, step 2 with four children turns the first two labels white on the round
        // step background and leaves the rest unchanged.
        int step = orderDetail.getInteger("step");
        ViewGroup stepsView = (ViewGroup)detailLayout.findViewById(R.id.order_detail_steps);
        for (int i = 1; i <= stepsView.getChildCount(); i ++ ) {
            if (step >= i) {
                ViewGroup pView = (ViewGroup) stepsView.getChildAt(i - 1);
                TextView stepView = (TextView) pView.getChildAt(0);
                stepView.setTextColor(ContextCompat.getColor(this, R.color.white));
                // setBackground exists only from API 16 (Jelly Bean), so older devices use the
                // deprecated setBackgroundDrawable.
                if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                    stepView.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.round_button_step));
                } else {
                    stepView.setBackground(ContextCompat.getDrawable(this, R.drawable.round_button_step));
                }
            }
        }

        TextView convertView = (TextView)detailLayout.findViewById(R.id.order_detail_convert);
        convertView.setText(orderDetail.getString("can_convert_fee"));

        // Read once when the header is built, so clicks use this value until the next reload. It
        // is unboxed in the click handler, so the reply must include can_convert.
        final Boolean canConvert = orderDetail.getBoolean("can_convert");

        // The code below builds the timeline texts and counts finishedStep, the number of stages
        // that have a timestamp. That count becomes the step view's completed position.
        VerticalStepView stepView = (VerticalStepView) detailLayout.findViewById(R.id.order_detail_step_view);
        ArrayList<String> stepList = new ArrayList<>();
        int finishedStep = 0;

        // Each timestamp is null when its key is missing, and that null is what marks a stage as
        // not reached.
        String createdAt = orderDetail.getString("created_at");
        String paidDoneAt = orderDetail.getString("paid_done_at");
        String convertAt = orderDetail.getString("convert_at");
        String successAt = orderDetail.getString("success_at");
        String withdrawAt = orderDetail.getString("withdraw_at");
        String refundAt = orderDetail.getString("refund_at");

        // A refunded order shows a single refund entry, so the list has one item and finishedStep
        // is 1, whatever other timestamps exist.
        if (refundAt != null) {
            finishedStep ++;
            // If parsing throws, the entry is left out of stepList although finishedStep was
            // already raised. The list and the count can therefore differ by one for each bad
            // timestamp.
            try {
                stepList.add("退款: " + Util.formatDate(Util.parseDate(refundAt), "yyyy-MM-dd HH:mm:ss") );
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Otherwise there are five entries unless a date fails to parse: ordered, paid,
            // signed, the convert stage and done. A stage with a timestamp gets its formatted date
            // appended and counts as finished; a stage without one shows only its label.
            if (createdAt != null) {
                finishedStep ++;
                try {
                    stepList.add("下单: " + Util.formatDate(Util.parseDate(createdAt), "yyyy-MM-dd HH:mm:ss") );
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                stepList.add("下单");
            }

            if (paidDoneAt != null) {
                finishedStep ++;
                try {
                    stepList.add("支付: " + Util.formatDate(Util.parseDate(paidDoneAt), "yyyy-MM-dd HH:mm:ss") );
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                stepList.add("支付");
            }

            if (successAt != null) {
                finishedStep ++;
                try {
                    stepList.add("签收: " + Util.formatDate(Util.parseDate(successAt), "yyyy-MM-dd HH:mm:ss") );
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                stepList.add("签收");
            }

            // Signed but not yet converted: show the expected convert date, 7 days after signing
            if ((successAt != null) && convertAt == null) {
                // The expected date is shown but does not count as finished. Example: created,
                // paid and signed set, with convert and withdraw null, gives five entries, the
                // fourth carrying the expected date, and finishedStep 3.
                Date canConvertAt = null;
                try {
                    canConvertAt = Util.addDate(successAt,7);
                    stepList.add("可提现: " + Util.formatDate(canConvertAt, "yyyy-MM-dd HH:mm:ss") );
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (convertAt != null) {
                finishedStep ++;
                try {
                    stepList.add("提现: " + Util.formatDate(Util.parseDate(convertAt), "yyyy-MM-dd HH:mm:ss") );
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                stepList.add("提现");
            }

            if (withdrawAt != null) {
                finishedStep ++;
                try {
                    stepList.add("完成: " + Util.formatDate(Util.parseDate(withdrawAt), "yyyy-MM-dd HH:mm:ss") );
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                stepList.add("完成");
            }
        }

        // The completed position is finishedStep. All line and text colors use the same order_step
        // color, so stages differ only by their icons.
        stepView.setStepsViewIndicatorComplectingPosition(finishedStep)
                .reverseDraw(false)
                .setStepViewTexts(stepList)
                .setTextSize(12)
                .setLinePaddingProportion(0.85f)
                .setStepsViewIndicatorCompletedLineColor(ContextCompat.getColor(this, R.color.order_step))
                .setStepsViewIndicatorUnCompletedLineColor(ContextCompat.getColor(this, R.color.order_step))
                .setStepViewComplectedTextColor(ContextCompat.getColor(this, R.color.order_step))
                .setStepViewUnComplectedTextColor(ContextCompat.getColor(this, R.color.order_step))
                .setStepsViewIndicatorCompleteIcon(ContextCompat.getDrawable(this, R.drawable.step_complted_2))
                .setStepsViewIndicatorDefaultIcon(ContextCompat.getDrawable(this, R.drawable.default_icon))
                .setStepsViewIndicatorAttentionIcon(ContextCompat.getDrawable(this, R.drawable.attention));

        // Convertible orders ask the server for a confirmation tip first. Other orders show the
        // tip already held in orderDetail, using the order's title as the dialog title.
        View convertButtonView = detailLayout.findViewById(R.id.order_detail_convert_button);
        convertButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (canConvert) {
                    try {
                        // The convert itself runs only after the user confirms the dialog built
                        // from this reply.
                        apiOrder.getConvertTip(orderId, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                String msg = data.getString("msg");
                                // An empty or missing msg means success. Any other msg is shown as
                                // a toast instead.
                                if (msg == null || msg.isEmpty()) {
                                    JSONObject res = data.getJSONObject("res");
                                    if (res != null) {
                                        final String tip = res.getString("tip");
                                        final String title = res.getString("title");
                                        // With no tip in the reply, the click ends without any
                                        // feedback.
                                        if (tip != null) {
                                            // Dialogs and toasts in these callbacks are always
                                            // created through runOnUiThread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final NormalDialog dialog = new NormalDialog(OrderDetailActivity.this);
                                                    dialog.title(title)
                                                            .btnText("关闭","确认提现")
                                                            .content(tip)
                                                            .show();

                                                    // The first listener belongs to the left close
                                                    // button. The second belongs to the confirm button,
                                                    // which calls convert before closing.
                                                    dialog.setOnBtnClickL(
                                                            new OnBtnClickL() {
                                                                @Override
                                                                public void onBtnClick() {
                                                                    dialog.dismiss();
                                                                }
                                                            },
                                                            new OnBtnClickL() {
                                                                @Override
                                                                public void onBtnClick() {
                                                                    convert(orderId);
                                                                    dialog.dismiss();
                                                                }
                                                            }
                                                    );
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(OrderDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                    } catch (IOException e) {
                        // A request that cannot be issued is only logged, and the user sees
                        // nothing.
                        e.printStackTrace();
                    }
                } else {
                    // This path needs no request, since the tip comes from the order itself.
                    // Without a tip, the click does nothing.
                    final String tip = orderDetail.getString("tip");
                    final String title = orderDetail.getString("title");
                    if (tip != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final NormalDialog dialog = new NormalDialog(OrderDetailActivity.this);
                                // btnNum(1) gives a single close button, matched by the single
                                // listener below.
                                dialog.title(title)
                                        .btnNum(1)
                                        .btnText("关闭")
                                        .content(tip)
                                        .show();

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

        View backView = detailLayout.findViewById(R.id.order_detail_back);
        // Drawable alpha runs from 0 to 255, so 100 leaves the back button's background about 39
        // percent opaque.
        backView.getBackground().setAlpha(100);
        backView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }
        );

        // Attached to the adapter created in the current recommendFooter pass, so each reload
        // shows one header on a fresh adapter.
        itemAdapter.addHeaderView(detailLayout);
    }

    /**
     * Loads recommended items for the order's item_id, then sets up the list and draws the header
     * on the UI thread. With no item id, it does the same setup at once over an empty list.
     */
    private void recommendFooter(final String orderId) {
        APIItem apiItem = new APIItem();
        if (orderDetail != null) {
            String itemId = orderDetail.getString("item_id");
            if (itemId != null) {
                try {
                    apiItem.getRecommend(itemId, new APIBase.APICallback() {
                        @Override
                        public void response(JSONObject rData) {
                            // An error reply is fed back into this same method as an empty object.
                            // msg is then null and res is null, so the list stays empty and the
                            // header is still drawn.
                            String msg = rData.getString("msg");
                            if (msg == null || msg.isEmpty()) {
                                JSONObject res = rData.getJSONObject("res");
                                // A new list for each reply. It stays empty when res or items is
                                // missing, and the list is still set up below.
                                itemDataList = new ArrayList<>();
                                if (res != null) {
                                    JSONArray items = res.getJSONArray("items");
                                    if (items != null) {
                                        // Banners come from the same reply and are matched to
                                        // items by banner_id further down.
                                        JSONArray itemBanners = res.getJSONArray("itemBanners");
                                        for (int i = 0; i < items.size(); i++) {
                                            JSONObject item = items.getJSONObject(i);
                                            String imgUrl = item.getString("image");
                                            final String itemId = item.getString("id");
                                            String isTk = item.getString("is_tk");
                                            String tkPid = item.getString("tk_pid");
                                            String title = item.getString("title");
                                            String price = item.getString("price");
                                            String bannerId = item.getString("banner_id");
                                            String impressionImage = item.getString("impression_image");
                                            String buyerShowNum = item.getString("buyer_show_num");

                                            // Fire-and-forget impression request; the response is discarded
                                            if (impressionImage != null && !impressionImage.isEmpty()) {
                                                Request req = new Request.Builder().url(impressionImage).build();
                                                httpClient.newCall(req).enqueue(new Callback() {
                                                    @Override
                                                    public void onFailure(Call call, IOException e) {
                                                    }

                                                    @Override
                                                    public void onResponse(Call call, Response response) throws IOException {
                                                        // Closing the unread response releases its
                                                        // connection back to the client.
                                                        response.close();
                                                    }
                                                });
                                            }

                                            String url = item.getString("url");
                                            JSONObject params = item.getJSONObject("params");
                                            // Taken from the item's params object, and null when
                                            // there is no params object.
                                            String mmGxbid = null;
                                            if (params != null) {
                                                mmGxbid = params.getString("mm_gxbid");
                                            }
                                            // fanli is a percentage of wap_price. For wap_price
                                            // 100.0 and fanli 20, fanliFee is 100.0 * 0.2 = 20.0
                                            // and realPrice is 80.0, both passed through
                                            // Util.convertDecimal. Dividing by 100.0f keeps it in
                                            // float, so fanli 5 gives 0.05 instead of the integer
                                            // 0. Both keys are unboxed, so a missing one throws.
                                            Integer fanli = item.getInteger("fanli");
                                            Float wapPrice = item.getFloat("wap_price");
                                            Float fanliFee = wapPrice * (fanli / 100.0f);
                                            Float realPrice = Util.convertDecimal(wapPrice - fanliFee);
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
                                            // Prices and rebate values are stored on the entity as
                                            // strings built from the boxed numbers.
                                            entity.setWapPrice(wapPrice.toString());
                                            entity.setPrice(price);
                                            entity.setRealPrice(realPrice.toString());
                                            entity.setFanli(fanli.toString());
                                            entity.setFanliFee(fanliFee.toString());
                                            entity.setIsMarketItem(false);
                                            entity.setBuyerShowNum(buyerShowNum);
                                            // The index of the item in the reply.
                                            entity.setPosition(i);

                                            // A banner_id of null or "0" means no banner. Every
                                            // banner with a matching id is visited, so if several
                                            // match, the last one is kept.
                                            if (bannerId !=null && !bannerId.equals("0") && itemBanners != null && itemBanners.size() > 0) {
                                                for (int j = 0; j < itemBanners.size(); j++) {
                                                    JSONObject itemBanner = (JSONObject) itemBanners.get(j);
                                                    String itemBannerId = itemBanner.getString("id");
                                                    if (itemBannerId != null && itemBannerId.equals(bannerId)) {
                                                        Bundle banner = new Bundle();
                                                        // The int cast drops the fraction, so 12.9 becomes
                                                        // 12. The results are stored as strings in the
                                                        // Bundle that clickItem later passes to the item
                                                        // screen.
                                                        int minCouponFee = (int) itemBanner.getFloatValue("min_coupon_fee");
                                                        int maxCouponFee = (int) itemBanner.getFloatValue("max_coupon_fee");
                                                        int userShopCouponFee = (int) itemBanner.getFloatValue("user_shop_coupon_fee");
                                                        banner.putString("min_coupon_fee", String.valueOf(minCouponFee));
                                                        banner.putString("max_coupon_fee", String.valueOf(maxCouponFee));
                                                        banner.putString("user_shop_coupon_fee", String.valueOf(userShopCouponFee));
                                                        banner.putString("id", itemBannerId);
                                                        entity.setBanner(banner);
                                                    }
                                                }
                                            }
                                            itemDataList.add(entity);
                                        }
                                    } else {
                                        // Missing items end the load-more state of the previous
                                        // adapter, if there is one. The setup below still runs and
                                        // replaces that adapter with one over an empty list.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On the first load the adapter does not exist yet
                                                if (itemAdapter != null) {
                                                    itemAdapter.loadMoreEnd();
                                                }
                                            }
                                        });
                                    }
                                }
                                // Runs whether or not res was present. It rebuilds the layout
                                // manager and adapter on every load, so pull-to-refresh replaces
                                // the whole list.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        itemRecyclerView = (RecyclerView) findViewById(R.id.order_detail_item_recommend_list);
                                        itemRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                                        // The adapter receives the list in its constructor and
                                        // again through setNewData.
                                        itemAdapter = new ItemAdapter(R.layout.entity_item, itemDataList);
                                        itemRecyclerView.setAdapter(itemAdapter);
                                        itemAdapter.setNewData(itemDataList);
                                        // The touch listener lives on the RecyclerView, which
                                        // stays the same across reloads, so it is attached only on
                                        // the first pass.
                                        if (!isRefresh) {
                                            clickItem();
                                            isRefresh = true;
                                        }
                                        // The header is drawn last because renderDetail adds it to
                                        // the adapter created just above.
                                        renderDetail(orderId);
                                    }
                                });
                            } else {
                                // A failed recommendation request is handled as an empty reply, so the detail still shows
                                response(new JSONObject());
                            }
                        }
                    });
                } catch (IOException e) {
                    // If the request cannot be issued, neither the list nor the header is drawn.
                    e.printStackTrace();
                }
            } else {
                // Without an item id there is nothing to recommend; the detail shows over an empty list
                itemDataList = new ArrayList<>();
                // This branch runs on the calling thread, which is the UI thread because the
                // initView continuation is posted there.
                itemRecyclerView = (RecyclerView) findViewById(R.id.order_detail_item_recommend_list);
                itemRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                itemAdapter = new ItemAdapter(R.layout.entity_item, itemDataList);
                itemRecyclerView.setAdapter(itemAdapter);
                if (!isRefresh) {
                    clickItem();
                    isRefresh = true;
                }
                renderDetail(orderId);
            }
        }
    }

    /**
     * Attaches one touch listener to the recommendation list. A tap opens ItemWebViewActivity with
     * the tapped entity's fields, or starts login when no user id is stored.
     */
    private void clickItem() {
        itemRecyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(final BaseQuickAdapter adapter, final View view, final int position) {
                // Only a non-null, non-empty user id counts as logged in.
                final String userId = Util.getUserId();
                if (userId != null && !userId.isEmpty()) {
                    ItemEntity ie = (ItemEntity) adapter.getItem(position);
                    Intent i = new Intent(OrderDetailActivity.this, ItemWebViewActivity.class);
                    String url = ie.getUrl();
                    // Fire-and-forget request to the item url; the response is discarded
                    if (url != null && !url.isEmpty()) {
                        Request req = new Request.Builder().url(url).build();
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

                    // banner is the Bundle built in recommendFooter, or null when the item had no
                    // matching banner.
                    i.putExtra("banner", ie.getBanner());
                    i.putExtra("item_id", ie.getId());
                    i.putExtra("tk_pid", ie.getTkPid());
                    i.putExtra("is_tk", ie.getIsTk());
                    i.putExtra("fanli_fee", ie.getFanliFee());
                    i.putExtra("fanli", ie.getFanli());
                    i.putExtra("mm_gxbid", ie.getMmGxbid());
                    i.putExtra("buyer_show_num", ie.getBuyerShowNum());
                    startActivity(i);
                } else {
                    // Without a user, the tap starts login instead of opening the item.
                    Sdk.login(OrderDetailActivity.this, null);
                }
            }
        });
    }

    /**
     * Sends the convert request after the user has confirmed it. It then shows the server's tip in
     * a one-button dialog, or its msg as a toast.
     */
    private void convert(String orderId) {
        try {
            apiOrder.convertOrder(orderId, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    String msg = data.getString("msg");
                    // As in the other replies, a missing or empty msg means success. A success
                    // without res or without tip shows nothing.
                    if (msg == null || msg.isEmpty()) {
                        JSONObject res = data.getJSONObject("res");
                        if (res != null) {
                            final String tip = res.getString("tip");
                            if (tip != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final NormalDialog dialog = new NormalDialog(OrderDetailActivity.this);
                                        dialog.title("温馨提示")
                                                .btnNum(1)
                                                .btnText("关闭")
                                                .content(tip)
                                                .show();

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
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(OrderDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {
            // A request that cannot be issued is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Fetches the order and stores res in orderDetail before running cb on the UI thread. An error
     * msg instead shows a network-error text and a toast, and cb is not run.
     */
    private void getOrderDetail(String id, final CallBack cb) {
        try {
            apiOrder.getOrderDetail(id, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    String msg = data.getString("msg");
                    if (msg == null || msg.isEmpty()) {
                        JSONObject res = data.getJSONObject("res");
                        if (res != null) {
                            // A success reply without res leaves orderDetail as it was, so cb then
                            // sees the previous order, or null on the first load.
                            orderDetail = res;
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cb.execute();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // loading_text and progress_bar are looked up in the current
                                // layout and touched only if present.
                                TextView tv = (TextView)findViewById(R.id.loading_text);
                                if (tv != null) {
                                    tv.setText("网络错误，请稍后再试");
                                    if (findViewById(R.id.progress_bar) != null) {
                                        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                    }
                                }
                                Toast.makeText(OrderDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {
            // If the request cannot be issued, cb never runs and nothing is drawn.
            e.printStackTrace();
        }
    }
}
