/*
 * Shows one buyer-show post. The post's header is built from the launching Intent's extras, and
 * the comments for page 1 are listed below it. The user can comment, like or unlike, delete their
 * own comments or post, and open the linked item. onCreate sets up the toolbar, the list and the
 * click handlers, while initHeader posts a runnable that reads the extras, sets buyerShowId and
 * liked, and only then starts the comments and likes requests, so those two fields stay null until
 * it runs. Every API callback here treats a non-empty "msg" as failure and toasts it, and posts
 * its view work through runOnUiThread. A successful comment, like or unlike finishes the activity
 * and restarts it with its own Intent, so the page is rebuilt from the server and the updated
 * extras.
 */
package com.lorlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.adapter.BuyerShowCommentAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIBuyerShow;
import com.lorlelio.app.api.APIItem;
import com.lorlelio.app.entity.BuyerShowCommentEntity;
import com.lorlelio.app.util.RelativeDateFormat;
import com.lorlelio.app.util.Util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen state lives in fields that the header runnable fills, the API callbacks update and the
 * click listeners read.
 */
public class BuyerShowDetailActivity extends AppCompatActivity {

    Toolbar toolbar;

    private RecyclerView recyclerView;
    /**
     * Created in initView over dataList; its header view is added later by the initHeader
     * runnable.
     */
    private BaseQuickAdapter buyerShowCommentAdapter;
    /**
     * Holds the comments shown in the list. getComments swaps in a fresh list on every successful
     * response, and the delete handler removes from whatever list the field holds at that moment.
     */
    ArrayList<BuyerShowCommentEntity> dataList = new ArrayList<>();
    private int currentPage = 1;
    private int delayMillis = 1000;

    /**
     * One API client reused for every buyer-show request on this screen.
     */
    private APIBuyerShow apiBuyerShow = new APIBuyerShow();
    /**
     * Set to true when a comments request comes back with a non-empty msg.
     */
    private boolean isErr;
    /**
     * Filled from the "buyer_show_id" extra inside the initHeader runnable; any request sent
     * before that runnable has run carries null.
     */
    private String buyerShowId;
    /**
     * Read once in onCreate and compared with each comment's user id to decide whether a long
     * press may delete that comment.
     */
    private String currentUserId;
    /**
     * Kept as the string from the "liked" extra. Boolean.valueOf counts only "true" (in any case)
     * as liked, so null or any other text means not liked.
     */
    private String liked;

    /**
     * Registered in onCreate for the "jpushReveive" action and unregistered in onDestroy; it
     * passes each broadcast's alert and extra strings, together with this activity, to
     * Util.jpushAction.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, BuyerShowDetailActivity.this);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception from unregistering, such as the receiver not being registered, is
        // swallowed so it cannot escape onDestroy.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch(Exception ex) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_show_detail);

        // Cached for the comment long-press check set up in initClicks.
        currentUserId = Util.getUserId();

        initToolbar();
        // initView must run before initClicks, which attaches listeners to the RecyclerView that
        // initView creates. initView's header work is posted, so it only runs after onCreate
        // returns.
        initView();
        initClicks();
        // Tints the status bar with the icon colour resource.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
        // Paired with the unregister call in onDestroy; broadcasts are only handled while this
        // activity exists.
        registerReceiver(broadcastReceiver, new IntentFilter("jpushReveive"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below so the analytics library can track this screen's
        // session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Clears the toolbar's built-in title before passing the title string to Util.setTitle, and
     * makes the back icon simply finish the activity, without setting a result on that path.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Util.setTitle(this, "晒单详情");
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

        /**
         * Creates the comment list over dataList, then posts the header build. Comments are not
         * requested here; the header runnable requests them once buyerShowId is known.
         */
        private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_buyer_show_detail_comment);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        buyerShowCommentAdapter = new BuyerShowCommentAdapter(R.layout.entity_buyer_show_comment, dataList);
        recyclerView.setAdapter(buyerShowCommentAdapter);
        initHeader();
    }

    /**
     * Loads page 1, then on the UI thread hands the adapter the list that getComments just built.
     * getComments replaces dataList instead of filling the list the adapter was created with, so
     * this hand-over is needed.
     */
    private void initComments() {
        getComments(1, new CallBack() {
            @Override
            public void execute() {
                buyerShowCommentAdapter.setNewData(dataList);
            }
        });
    }

    /**
     * Fetches one page of comments for buyerShowId and rebuilds dataList from res.data, copying
     * each entry's six string fields into a BuyerShowCommentEntity. cb runs on the UI thread after
     * any successful response, including one without res, which leaves dataList empty. A response
     * with a msg only toasts and sets isErr, so cb never runs for it. An IOException raised when
     * the request starts is printed and dropped.
     */
    private void getComments(int page, final CallBack cb){
        try {
            apiBuyerShow.comments(page, buyerShowId, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    // An error is signalled by a non-empty msg; a null or empty msg means res
                    // carries the result.
                    String msg = data.getString("msg");
                    if (msg != null && !msg.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BuyerShowDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                        isErr = true;
                    } else {
                        JSONObject res = data.getJSONObject("res");
                        // A new list on each response, so entries from an earlier load are never
                        // mixed in; the adapter only sees it once cb hands it over.
                        dataList = new ArrayList<>();
                        if(res!=null) {
                            JSONArray comments = res.getJSONArray("data");
                            if (comments != null) {
                                for (int i = 0; i < comments.size(); i++) {
                                    JSONObject comment = comments.getJSONObject(i);
                                    String commentId = comment.getString("comment_id");
                                    String userId = comment.getString("user_id");
                                    String content = comment.getString("content");
                                    String createdAt = comment.getString("created_at");
                                    String maskNick = comment.getString("mask_nick");
                                    String avatar = comment.getString("avatar");

                                    BuyerShowCommentEntity entity = new BuyerShowCommentEntity();
                                    entity.setCommentId(commentId);
                                    entity.setUserId(userId);
                                    entity.setContent(content);
                                    entity.setCreatedAt(createdAt);
                                    entity.setMaskNick(maskNick);
                                    entity.setAvatar(avatar);
                                    dataList.add(entity);
                                }
                            } else {
                                // A missing data array means there is nothing more to load, so the
                                // adapter's load-more footer is told the end was reached. cb still
                                // runs below, with an empty list.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buyerShowCommentAdapter.loadMoreEnd();
                                    }
                                });
                            }
                        }
                        // Runs in both the filled and the empty case, so the caller's refresh
                        // happens whenever there is no error msg.
                        runOnUiThread(new Runnable() {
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

    private void initClicks() {
        // Only long presses on an item's child views do anything; a plain item click is ignored.
        recyclerView.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, final int position) {

            }

            @Override
            public void onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                final BuyerShowCommentEntity item = (BuyerShowCommentEntity)adapter.getItem(position);
                String userId = item.getUserId();
                final String commentId = item.getCommentId();

                // Only the comment's author gets the delete dialog. Long presses on other users'
                // comments do nothing.
                if (userId.equals(currentUserId)) {
                    final NormalDialog dialog = new NormalDialog(BuyerShowDetailActivity.this);
                    dialog.content("是否删除评论?").show();
                    // The first listener only closes the dialog; the second sends the delete
                    // request for the captured commentId.
                    dialog.setOnBtnClickL(new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            dialog.dismiss();
                        }
                    }, new OnBtnClickL() {
                        @Override
                        public void onBtnClick() {
                            // The dialog is dismissed right after the request starts, without
                            // waiting for the reply. The reply then either toasts an error or
                            // updates the list on the UI thread.
                            try {
                                apiBuyerShow.deleteComment(commentId, new APIBase.APICallback() {
                                        @Override
                                        public void response(JSONObject data) {
                                            String msg = data.getString("msg");
                                            if (msg != null && !msg.isEmpty()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(BuyerShowDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Drops the long-pressed entity from dataList and
                                                        // redraws every row, without refetching from the
                                                        // server.
                                                        dataList.remove(item);
                                                        buyerShowCommentAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                );
                            } catch(IOException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
                }
            }

        });

        View commentConfirmView = findViewById(R.id.buyer_show_detail_confirm_comment);
        commentConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText commentView = (EditText) findViewById(R.id.buyer_show_detail_comment);
                String comment = String.valueOf(commentView.getText());
                // Empty input never reaches the server; it only shows a prompt toast.
                if (comment != null && !comment.isEmpty()) {
                    try {
                        // Sends the post id held in the field, so this works only once the header
                        // runnable has set it.
                        apiBuyerShow.addComment(buyerShowId, comment, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                String msg = data.getString("msg");
                                if (msg != null && !msg.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(BuyerShowDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // On success the activity finishes and relaunches with its own
                                    // Intent. That rebuilds the header and refetches the comments,
                                    // so the new comment shows and the text box starts empty.
                                    finish();
                                    startActivity(getIntent());
                                }
                            }
                        });
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(BuyerShowDetailActivity.this, "请填写评论", Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayout lView = (LinearLayout) findViewById(R.id.buyer_show_detail_like);
        lView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Boolean.valueOf(liked) picks the request: when not liked (null included) a like
                // is sent, and when "true" an unlike is sent.
                if (!Boolean.valueOf(liked)) {
                    try {
                        apiBuyerShow.like(buyerShowId, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                String msg = data.getString("msg");
                                if (msg != null && !msg.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(BuyerShowDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    final ImageView likeEmptyView = (ImageView) findViewById(R.id.buyer_show_detail_like_icon_empty);
                                    final ImageView likeView = (ImageView) findViewById(R.id.buyer_show_detail_like_icon);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            likeEmptyView.setVisibility(View.GONE);
                                            likeView.setVisibility(View.VISIBLE);
                                            // The new state is written to the field and also to
                                            // the Intent's "liked" extra. The relaunch below
                                            // rebuilds the page from that same Intent, and
                                            // initHeader reads "liked" back from it.
                                            liked = "true";
                                            getIntent().putExtra("liked", "true");
                                            // Finishing and then starting the same Intent object
                                            // replaces this screen with a fresh copy, which
                                            // re-reads every extra and requests the comments and
                                            // likes again.
                                            finish();
                                            startActivity(getIntent());
                                        }
                                    });
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        apiBuyerShow.dislike(buyerShowId, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                String msg = data.getString("msg");
                                if (msg != null && !msg.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(BuyerShowDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    final ImageView likeEmptyView = (ImageView) findViewById(R.id.buyer_show_detail_like_icon_empty);
                                    final ImageView likeView = (ImageView) findViewById(R.id.buyer_show_detail_like_icon);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            likeEmptyView.setVisibility(View.VISIBLE);
                                            likeView.setVisibility(View.GONE);
                                            // Mirror of the like branch: the extra is set to
                                            // "false", so the relaunched page shows the empty
                                            // icon.
                                            liked = "false";
                                            getIntent().putExtra("liked", "false");
                                            finish();
                                            startActivity(getIntent());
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
        });
    }

    /**
     * Posts the header build to the RecyclerView's message queue with no delay, so it runs on the
     * UI thread after onCreate has finished. The runnable reads every header value from the
     * launching Intent, fills an inflated header view, starts the comments and likes requests, and
     * finally moves that view into the adapter as its header.
     */
    private void initHeader() {
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Inflated without a parent; the inner view is detached from this wrapper at the
                // end and given to the adapter.
                final LinearLayout headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.view_buyer_show_detail_header, null);
                final View headerView = headerLayout.findViewById(R.id.buyer_show_detail_header);

                // All header text and images come from the caller's extras and none are fetched
                // here, so the header shows exactly what the caller passed in.
                Intent intent = getIntent();
                final String itemId = intent.getStringExtra("item_id");
                String avatar = intent.getStringExtra("avatar");
                String content = intent.getStringExtra("content");
                String createdAt = intent.getStringExtra("created_at");
                String maskNick = intent.getStringExtra("mask_nick");
                String orderPicUrl = intent.getStringExtra("order_pic_url");
                String orderPaidFee = intent.getStringExtra("order_paid_fee");
                String orderFanli = intent.getStringExtra("order_fanli");
                String orderTitle = intent.getStringExtra("order_title");
                String userId = intent.getStringExtra("user_id");
                // A fresh read of the current user, separate from the field, used only to decide
                // whether the post's delete icon is shown.
                String currentUserId = Util.getUserId();
                // Only the post's author sees the delete icon. A successful delete returns
                // RESULT_DELETED to the caller and closes the page.
                if (userId.equals(currentUserId)) {
                    View garbageView = headerLayout.findViewById(R.id.buyer_show_detail_garbage);
                    garbageView.setVisibility(View.VISIBLE);
                    garbageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                apiBuyerShow.delete(buyerShowId, new APIBase.APICallback() {
                                        @Override
                                        public void response(JSONObject data) {
                                            String msg = data.getString("msg");
                                            if (msg != null && !msg.isEmpty()) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(BuyerShowDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                // Tells the launching screen, through the activity
                                                // result, that this post was removed.
                                                setResult(BuyerShowActivity.RESULT_DELETED);
                                                finish();
                                            }
                                        }
                                    }
                                );
                            } catch(IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // buyerShowId must be set here, before initComments and the likes request just
                // below, because both of them send it.
                buyerShowId = intent.getStringExtra("buyer_show_id");
                liked = intent.getStringExtra("liked");
                ArrayList<String> images = intent.getStringArrayListExtra("images");
                // These like icons sit in the activity layout rather than the header, so they are
                // looked up on the activity. Only the one that matches liked is made visible.
                final ImageView likeEmptyView = (ImageView) findViewById(R.id.buyer_show_detail_like_icon_empty);
                final ImageView likeView = (ImageView) findViewById(R.id.buyer_show_detail_like_icon);

                if (Boolean.valueOf(liked)) {
                    likeView.setVisibility(View.VISIBLE);
                } else {
                    likeEmptyView.setVisibility(View.VISIBLE);
                }

                // Comments are requested only now, after buyerShowId is known.
                initComments();
                try {
                    // Fetches the users who liked the post. When that list is non-empty, the
                    // header's like row is shown with its icon matching liked and one small round
                    // avatar per user.
                    apiBuyerShow.likes(buyerShowId, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                String msg = data.getString("msg");
                                if (msg != null && !msg.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(BuyerShowDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    JSONObject res = data.getJSONObject("res");
                                    final JSONArray avatars = res.getJSONArray("data");
                                    // An empty avatar list leaves the header like row hidden.
                                    if (avatars.size() > 0) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                View buyerShowDetailHeaderLike = headerView.findViewById(R.id.buyer_show_detail_header_like);
                                                buyerShowDetailHeaderLike.setVisibility(View.VISIBLE);
                                                ImageView headerLikeEmptyView = (ImageView) headerView.findViewById(R.id.buyer_show_detail_header_like_icon_empty);
                                                ImageView headerLikeView = (ImageView) headerView.findViewById(R.id.buyer_show_detail_header_like_icon);
                                                // Same liked rule as the activity-level icons set
                                                // above.
                                                if (Boolean.valueOf(liked)) {
                                                    headerLikeView.setVisibility(View.VISIBLE);
                                                } else {
                                                    headerLikeEmptyView.setVisibility(View.VISIBLE);
                                                }
                                                LinearLayout ll = (LinearLayout) headerView.findViewById(R.id.buyer_show_detail_header_like_avatar);
                                                for (int i = 0; i < avatars.size(); i++) {
                                                    JSONObject avatar = (JSONObject)avatars.get(i);
                                                    String imgUrl = avatar.getString("avatar");
                                                    Uri imgUri = Uri.parse(imgUrl);
                                                    SimpleDraweeView imgDraweeView = new SimpleDraweeView(BuyerShowDetailActivity.this);
                                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
                                                    RoundingParams roundingParams = new RoundingParams();
                                                    roundingParams.setRoundAsCircle(true);
                                                    imgDraweeView.getHierarchy().setRoundingParams(roundingParams);
                                                    layoutParams.setMargins(20, 0, 0, 0);
                                                    // Each avatar is 23 dp square, converted to pixels
                                                    // through Util.dip2px, with a 20 px gap on its left.
                                                    layoutParams.width = Util.dip2px(BuyerShowDetailActivity.this, 23);
                                                    layoutParams.height = Util.dip2px(BuyerShowDetailActivity.this, 23);
                                                    imgDraweeView.setLayoutParams(layoutParams);
                                                    imgDraweeView.setAspectRatio(1);
                                                    // Decoding is resized to the view's pixel size, so
                                                    // each avatar is not held in memory at full
                                                    // resolution.
                                                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imgUri).
                                                            setResizeOptions(new ResizeOptions(layoutParams.width, layoutParams.height)).build();
                                                    // Passing the view's old controller lets Fresco
                                                    // reuse it rather than build one from scratch.
                                                    PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                                                            .setOldController(imgDraweeView.getController())
                                                            .setImageRequest(request)
                                                            .build();
                                                    imgDraweeView.setController(controller);
                                                    ll.addView(imgDraweeView);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    );
                } catch(IOException e) {
                    e.printStackTrace();
                }

                // Tapping the product card fetches the item by itemId. On success it opens
                // ItemWebViewActivity with the fields read from res; on failure it shows the
                // server's msg in a one-button dialog.
                headerView.findViewById(R.id.buyer_show_detail_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        APIItem apiItem = new APIItem();
                        try {
                            apiItem.getItemById(itemId, new APIBase.APICallback() {
                                @Override
                                public void response(JSONObject data) {
                                    String msg = data.getString("msg");
                                    if (msg != null && !msg.isEmpty()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // One-button dialog whose only button just closes
                                                // it.
                                                final NormalDialog dialog = new NormalDialog(BuyerShowDetailActivity.this);
                                                dialog.title("Sorry")
                                                    .btnNum(1)
                                                    .btnText("关闭")
                                                    .content(msg)
                                                    .show();
                                                dialog.setOnBtnClickL(new OnBtnClickL() {
                                                    @Override
                                                    public void onBtnClick() {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // Defaults in case parsing fails: is_tk and tk_pid fall
                                        // back to "0", while fanli and wapPrice stay null and stop
                                        // the launch below.
                                        String isTk = "0";
                                        String tkPid = "0";
                                        String fanli = null;
                                        String wapPrice = null;
                                        Bundle banner = new Bundle();
                                        // Any exception while reading res, such as res being
                                        // missing, is swallowed, and the fields read before it
                                        // keep their values. A missing banner is not an exception;
                                        // it just leaves the Bundle empty.
                                        try{
                                            JSONObject res = data.getJSONObject("res");
                                            isTk = res.getString("is_tk");
                                            tkPid = res.getString("tk_pid");
                                            fanli = res.getString("fanli");
                                            wapPrice = res.getString("wap_price");

                                            JSONObject tmpBanner = res.getJSONObject("banner");
                                            if (tmpBanner != null) {
                                                banner.putString("min_coupon_fee", tmpBanner.getString("min_coupon_fee"));
                                                banner.putString("max_coupon_fee", tmpBanner.getString("max_coupon_fee"));
                                                banner.putString("id", tmpBanner.getString("id"));

                                            }
                                        } catch (Exception ex){

                                        }
                                        // Without a price or rebate the page would open with wrong fees
                                        if (fanli == null || wapPrice == null) {
                                            Util.showToast(BuyerShowDetailActivity.this, APIBase.defaultErrorObj.getString("msg"));
                                            return;
                                        }

                                        // needCouponsFee is wapPrice times fanli percent, rounded
                                        // to one decimal. For example, 59.9 and 20 give 11.98;
                                        // round(119.8) is 120, so the fee is 12.0.
                                        float wp = Float.parseFloat(wapPrice);
                                        float needCouponsFee = wp * (Float.parseFloat(fanli) / 100f);
                                        // At 1000 or more the fee is first rounded to a whole
                                        // number, so its decimal is always .0. For example, 6172.8
                                        // at 20 gives 1234.56, then 1235, then 1235.0.
                                        if (needCouponsFee >= 1000) {
                                            needCouponsFee = Math.round(needCouponsFee);
                                        }
                                        needCouponsFee = (Math.round(needCouponsFee*10))/10f ;  //保留一位小数

                                        Intent intent = new Intent(BuyerShowDetailActivity.this, ItemWebViewActivity.class);
                                        intent.putExtra("item_id", itemId);
                                        intent.putExtra("fanli", fanli);
                                        intent.putExtra("is_tk", isTk);
                                        intent.putExtra("tk_pid", tkPid);
                                        // Passed as text, so 12.0f arrives as "12.0".
                                        intent.putExtra("fanli_fee", ""+needCouponsFee);
                                        intent.putExtra("mm_gxbid", "");
                                        // banner is created above and never reassigned, so it is
                                        // always attached. It is empty when res had no banner
                                        // object or when parsing stopped before reaching it.
                                        if(banner != null) {
                                            intent.putExtra("banner", banner);
                                        }
                                        startActivity(intent);
                                    }
                                }
                            });
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Each post image is a square as wide as the screen, with a 14 px gap below it,
                // added in order to the header's image container.
                if (images.size() > 0) {
                    LinearLayout ll = (LinearLayout) headerView.findViewById(R.id.buyer_show_detail_images);
                    int screenWidth = Util.getScreenWidth(BuyerShowDetailActivity.this);
                    for (int i = 0; i < images.size(); i++) {
                        // Each URL string is parsed as given, and Fresco is asked to decode at
                        // screen width in both directions.
                        Uri imgUri = Uri.parse(images.get(i));
                        SimpleDraweeView imgDraweeView = new SimpleDraweeView(BuyerShowDetailActivity.this);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
                        layoutParams.setMargins(0, 0, 0, 14);
                        layoutParams.width = screenWidth;
                        layoutParams.height = screenWidth;
                        imgDraweeView.setLayoutParams(layoutParams);
                        imgDraweeView.setAspectRatio(1);
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(imgUri).
                                setResizeOptions(new ResizeOptions(layoutParams.width, layoutParams.height)).build();
                        PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                                .setOldController(imgDraweeView.getController())
                                .setImageRequest(request)
                                .build();
                        imgDraweeView.setController(controller);
                        ll.addView(imgDraweeView);
                    }
                }

                // The poster's avatar is drawn as a circle; the order picture and text fields
                // below are set straight from the extras.
                Uri uri = Uri.parse(avatar);
                SimpleDraweeView draweeView = (SimpleDraweeView) headerView.findViewById(R.id.buyer_show_detail_avatar);
                RoundingParams roundingParams = new RoundingParams();
                roundingParams.setRoundAsCircle(true);
                draweeView.getHierarchy().setRoundingParams(roundingParams);
                draweeView.setImageURI(uri);

                Uri detailUri = Uri.parse(orderPicUrl);
                SimpleDraweeView orderPicDraweeView = (SimpleDraweeView) headerView.findViewById(R.id.buyer_show_detail_detail_url);

                orderPicDraweeView.setImageURI(detailUri);

                TextView contentView = (TextView) headerView.findViewById(R.id.buyer_show_detail_content);
                contentView.setText(content);

                TextView createdAtView = (TextView) headerView.findViewById(R.id.buyer_show_detail_created_at);
                // created_at is passed through RelativeDateFormat.format instead of being shown as
                // the raw string.
                createdAtView.setText(RelativeDateFormat.format(createdAt));

                TextView maskNickView = (TextView)headerView.findViewById(R.id.buyer_show_detail_mask_nick);
                maskNickView.setText(maskNick);

                TextView orderPaidFeeView = (TextView)headerView.findViewById(R.id.buyer_show_detail_order_paid_fee);
                orderPaidFeeView.setText(orderPaidFee);

                TextView orderFanliView = (TextView)headerView.findViewById(R.id.buyer_show_detail_order_fanli);
                orderFanliView.setText(orderFanli);

                TextView orderTitleView = (TextView)headerView.findViewById(R.id.buyer_show_detail_order_title);
                orderTitleView.setText(orderTitle);

                // The inner view is detached from its inflated parent first, because Android will
                // not add a view that already has a parent to another parent.
                headerLayout.removeView(headerView);
                buyerShowCommentAdapter.addHeaderView(headerView);
                // Keeps the list scrolled to the top so the newly added header is visible.
                recyclerView.scrollToPosition(0);
            }
        }, 0);
    }

    /**
     * Callback that getComments runs on the UI thread after it has rebuilt dataList from a
     * successful response.
     */
    protected interface CallBack {
        void execute();
    }
}
