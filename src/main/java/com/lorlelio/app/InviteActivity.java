/*
 * Fetches the invite info once when the screen opens and writes the invite code, invite link and
 * rule text into three text views. The invite log row only starts InviteLogActivity. onCreate
 * builds the toolbar and the click listener before sending the request, and registers the push
 * receiver last; onDestroy removes it again.
 */
package com.lorlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIInvite;
import com.lorlelio.app.util.Util;

import java.io.IOException;

/**
 * Shows the user's invite code, invite link and the invite rules from Invite.GetInfo. The row at
 * the bottom opens the invite history (InviteLogActivity).
 */
public class InviteActivity extends AppCompatActivity {
    Toolbar toolbar;

    /**
     * Forwards "jpushReveive" broadcasts, their alert and extra, to Util.jpushAction with this
     * screen as context for as long as the screen exists.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, InviteActivity.this);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws; the exception is ignored so
        // onDestroy can finish.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
        initToolbar();
        initView();
        getInviteInfo();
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

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Util.setTitle(this, "邀请好友");
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        View inviteLogView = findViewById(R.id.invite_log);
        inviteLogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InviteActivity.this, InviteLogActivity.class);
                startActivity(intent);
            }
        });
    }

    private void getInviteInfo() {
        APIInvite api = new APIInvite();
        try {
            api.getInviteInfo(new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    // A null reply and a reply with a non-empty msg both end in a toast and leave
                    // the views unfilled; a reply without res is ignored without a message.
                    if (data == null) {
                        Util.showToast(InviteActivity.this, "和服务器通讯出错");
                        return;
                    }
                    String msg = data.getString("msg");
                    if (msg != null && !msg.isEmpty()) {
                        Util.showToast(InviteActivity.this, msg);
                        return;
                    }
                    final JSONObject res = data.getJSONObject("res");
                    if (res == null) {
                        return;
                    }
                    // The text views are set through runOnUiThread, because views may be changed
                    // only on the UI thread, whichever thread runs response. A missing key shows
                    // as empty text.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView) findViewById(R.id.invite_code)).setText(res.getString("invite_code"));
                            ((TextView) findViewById(R.id.invite_url)).setText(res.getString("invite_url"));
                            ((TextView) findViewById(R.id.invite_rule)).setText(res.getString("rule"));
                        }
                    });
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
