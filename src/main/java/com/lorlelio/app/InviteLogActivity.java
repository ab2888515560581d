/*
 * Shows a paged list of invite records from the server, with a one-time header of totals,
 * pull-to-refresh at the top and load-more at the bottom. getInviteLog fetches one page and
 * replaces the shared dataList with the parsed entries. It sets isErr and then runs a CallBack on
 * the UI thread. initView, the refresh handler and the load-more listener each pass their own
 * CallBack, which moves dataList into the adapter and advances currentPage. onCreate has to call
 * initView before loadMore and refresh, because both use the adapter and ptrFrame that initView
 * creates. A broadcast receiver hands push broadcasts to Util.jpushAction while the activity
 * lives.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.adapter.InviteLogAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIInvite;
import com.lorlelio.app.entity.InviteLogEntity;
import com.lorlelio.app.util.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;
import java.util.ArrayList;

public class InviteLogActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Each successful getInviteLog response replaces this list with a new one, so it holds only
     * the most recently fetched page and not every row on screen.
     */
    ArrayList<InviteLogEntity> dataList = new ArrayList<>();
    private BaseQuickAdapter inviteLogAdapter;
    private RecyclerView recyclerView;
    /**
     * Next page for load-more to request. It starts at 1, becomes 2 after the first page or a
     * refresh succeeds, and goes up by one for each successful load-more.
     */
    private int currentPage = 1;
    /**
     * Wait in milliseconds before a refresh or load-more request is sent.
     */
    private int delayMillis = 1000;
    private PtrClassicFrameLayout ptrFrame;
    /**
     * Set once the totals header has been scheduled, so later pages and refreshes never add a
     * second header.
     */
    private boolean hasInit;
    /**
     * Written by getInviteLog before it runs a CallBack: true when the response carries a
     * non-empty msg, false otherwise. The callbacks read it to choose between their success and
     * failure paths.
     */
    private boolean isErr;


    /**
     * Takes the alert text and extra payload from the "jpushReveive" broadcast and passes them to
     * Util.jpushAction, with this activity as context.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, InviteLogActivity.this);
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // unregisterReceiver throws if the receiver was never registered, for example when
        // onCreate stopped before its last line; the catch lets onDestroy finish anyway.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_log);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
        initToolbar();
        initView();
        // loadMore and refresh only attach listeners to the adapter and ptrFrame; the first
        // request was already started inside initView.
        loadMore();
        refresh();
        // Registered last, so push broadcasts reach the activity only after its views exist.
        registerReceiver(broadcastReceiver,new IntentFilter("jpushReveive"));
    }


    @Override
    public void onResume(){
        super.onResume();
        // Paired with onPause so the analytics session covers only the time this screen is in the
        // foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initToolbar(){
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        ptrFrame = (PtrClassicFrameLayout)findViewById(R.id.activity_intivte_swipe_layout);
        // Ties the "last updated" time shown in the pull header to this activity.
        ptrFrame.setLastUpdateTimeRelateObject(this);
        recyclerView = (RecyclerView)findViewById(R.id.rv_invite_log_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        inviteLogAdapter = new InviteLogAdapter(R.layout.entity_invite_log, dataList);
        LayoutInflater loadingInflater = getLayoutInflater();
        loadingInflater.inflate(R.layout.view_loading, (ViewGroup) recyclerView.getParent(), false);
        recyclerView.setAdapter(inviteLogAdapter);
        // First page load. On success it shows page 1 and moves currentPage from 1 to 2. On error
        // the list stays empty and currentPage stays 1, so the next load-more asks for page 1
        // again.
        getInviteLog(1, new CallBack() {
            @Override
            public void execute() {
                if (isErr) {
                    return;
                }
                inviteLogAdapter.setNewData(dataList);
                isErr = false;
                currentPage = currentPage + 1;
            }
        });
    }

    private void refresh(){
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh starts only when the list can't scroll further up, so a pull in the
                // middle of the list scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Load-more is off while the refresh runs, so a load-more response can't
                        // rewrite dataList or currentPage halfway through.
                        inviteLogAdapter.setEnableLoadMore(false);
                        getInviteLog(1, new CallBack() {
                            @Override
                            public void execute() {
                                // A failed refresh keeps the list and currentPage
                                if (isErr) {
                                    // The error path in getInviteLog has already called
                                    // ptrFrame.refreshComplete, so only load-more needs turning
                                    // back on.
                                    inviteLogAdapter.setEnableLoadMore(true);
                                    return;
                                }
                                // A successful but empty refresh marks the load-more footer as
                                // failed and keeps the old rows. A non-empty one replaces every
                                // row with page 1.
                                if (dataList.size() == 0) {
                                    inviteLogAdapter.loadMoreFail();
                                } else {
                                    inviteLogAdapter.setNewData(dataList);
                                    ptrFrame.setPullToRefresh(false);
                                    isErr = false;
                                }
                                // Page 1 was just loaded, so the next load-more asks for page 2 in
                                // either case.
                                currentPage = 2;
                                inviteLogAdapter.setEnableLoadMore(true);
                                ptrFrame.refreshComplete();
                            }
                        });
                    }
                }, delayMillis);
            }
        });
    }

    private void loadMore(){
        inviteLogAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Pull-to-refresh is set to false while a page loads, and the callback
                        // sets it back to true whatever the outcome.
                        ptrFrame.setPullToRefresh(false);
                        getInviteLog(currentPage, new CallBack() {
                            @Override
                            public void execute() {
                                // There are three outcomes. An empty page without error ends
                                // load-more for good. An error shows the retry footer and keeps
                                // currentPage, so a retry asks for the same page. Otherwise the
                                // rows are appended and currentPage advances, for example from 3
                                // to 4.
                                if (dataList.size() == 0 && !isErr) {
                                    inviteLogAdapter.loadMoreEnd();
                                } else {
                                    if (isErr) {
                                        inviteLogAdapter.loadMoreFail();
                                    } else {
                                        inviteLogAdapter.addData(dataList);
                                        inviteLogAdapter.loadMoreComplete();
                                        currentPage++;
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

    /**
     * Run by getInviteLog on the UI thread after a response, whether it carried an error or data.
     */
    protected interface CallBack{
        void execute();
    }

    /**
     * View work and the CallBack are posted with runOnUiThread, so they run on the UI thread
     * whichever thread delivers the response.
     */
    private void getInviteLog(int page, CallBack cb){
        APIInvite api = new APIInvite();
        try {
            api.getInviteLog(page, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                final String msg = data.getString("msg");
                // A non-empty msg marks a server error. isErr is set before posting, so the
                // CallBack sees it. The loading text and progress bar are updated only if they are
                // in the current layout. The msg is shown as a toast, and the refresh indicator is
                // closed before the CallBack runs.
                if (msg != null && !msg.isEmpty()) {
                    isErr = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tvLoading = (TextView) findViewById(R.id.loading_text);
                            if (tvLoading != null) {
                                tvLoading.setText("网络错误，请稍后再试");
                                if (findViewById(R.id.progress_bar) != null) {
                                    findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                }
                            }
                            Toast.makeText(InviteLogActivity.this, msg, Toast.LENGTH_SHORT).show();
                            ptrFrame.refreshComplete();
                            cb.execute();
                        }
                    });
                } else {
                    isErr = false;
                    JSONObject res = data.getJSONObject("res");
                    // A new list for each response, so the list passed to the adapter earlier is
                    // neither cleared nor appended to by this parse.
                    dataList = new ArrayList<>();
                    // A missing res leaves dataList empty with isErr false. Load-more then treats
                    // it as the last page, and a refresh treats it as a failed load.
                    if (res != null) {
                        JSONArray inviteLogs = res.getJSONArray("data");
                        if (inviteLogs.size() > 0) {
                            // Each element becomes one InviteLogEntity, with its four string
                            // fields copied unchanged.
                            for (int i = 0; i < inviteLogs.size(); i++) {
                                JSONObject rawData = inviteLogs.getJSONObject(i);
                                String telephone = rawData.getString("telephone");
                                String activated = rawData.getString("activated");
                                String registered = rawData.getString("registered");
                                String createdAt = rawData.getString("created_at");
                                InviteLogEntity inviteLog = new InviteLogEntity();
                                inviteLog.setTelephone(telephone);
                                inviteLog.setActivated(activated);
                                inviteLog.setRegistered(registered);
                                inviteLog.setCreatedAt(createdAt);
                                dataList.add(inviteLog);
                            }
                        }
                        // Only the first response that has a res builds the totals header. It is
                        // posted to ptrFrame with zero delay so the view work runs on the UI
                        // thread. hasInit is set at once, so a second response arriving before the
                        // post runs still adds no header.
                        if (!hasInit) {
                            final String totalRegistered = res.getString("total_registered");
                            final String totalActivated = res.getString("total_activated");
                            ptrFrame.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LinearLayout headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.view_invite_log_header, null);
                                    TextView viewTotalRegistered = (TextView) headerView.findViewById(R.id.invite_log_total_registered);
                                    viewTotalRegistered.setText(totalRegistered);
                                    TextView viewTotalActivated = (TextView) headerView.findViewById(R.id.invite_log_total_activated);
                                    viewTotalActivated.setText(totalActivated);
                                    View headerViewItem = headerView.findViewById(R.id.invite_log_header);
                                    // The header item is detached from its inflated wrapper
                                    // because Android refuses to add a view that already has a
                                    // parent. Scrolling to position 0 brings the new header into
                                    // view.
                                    headerView.removeView(headerViewItem);
                                    inviteLogAdapter.addHeaderView(headerViewItem);
                                    recyclerView.scrollToPosition(0);
                                }
                            }, 0);
                            hasInit = true;
                        }
                    }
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
            // The exception is only logged, and the CallBack does not run in this case.
            e.printStackTrace();
        }
    }
}
