/*
 * Checks the invite screen's code, link and rule, and the invite log that opens from it. The log's
 * header holds the totals and each row below it holds a masked phone number with a status. A
 * second test fails the log's second page once and checks that its retry loads it.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lorlelio.stubserver.StubServer;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import in.srain.cube.views.ptr.PtrFrameLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InviteTest extends AppTestSupport {

    @Test
    public void inviteInfoLeadsToLogWithTotals() {
        signIn(launch(MainActivity.class, new Intent()));
        final InviteActivity invite = launch(InviteActivity.class, new Intent());
        final TextView code = (TextView) invite.findViewById(R.id.invite_code);
        waitFor("invite info", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "LOR10001".equals(code.getText().toString());
            }
        });
        assertTrue(((TextView) invite.findViewById(R.id.invite_url)).getText().toString().endsWith("/img/page-invite.png?code=LOR10001"));
        assertTrue(((TextView) invite.findViewById(R.id.invite_rule)).getText().toString().startsWith("好友通过你的邀请码注册"));

        shadowOf(invite.getApplication()).clearNextStartedActivities();
        invite.findViewById(R.id.invite_log).performClick();
        InviteLogActivity log = launch(InviteLogActivity.class, nextStarted(invite));
        assertEquals("邀请记录", ((TextView) log.findViewById(R.id.toolbar_title)).getText().toString());
        final RecyclerView list = (RecyclerView) log.findViewById(R.id.rv_invite_log_list);
        waitFor("invite log", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than 10 items plus bound rows 0 and 1 mean the header and the first entries
                // are laid out.
                return list.getAdapter().getItemCount() > 10 && row(list, 0) != null && row(list, 1) != null;
            }
        });
        // Row 0 is the totals header: 8 registered and 4 paid back, before any entry rows.
        assertEquals(Arrays.asList("8", "已注册", "4", "已返现"), texts(row(list, 0)).subList(0, 4));
        assertEquals(Arrays.asList("138****0001", "已返现"), texts(row(list, 1)).subList(0, 2));
        assertEquals(Arrays.asList("139****0002", "未提现"), texts(row(list, 2)).subList(0, 2));
    }

    @Test
    public void aFailedInviteLogPageShowsTheFailureAndItsRetryLoads() {
        signIn(launch(MainActivity.class, new Intent()));
        InviteLogActivity log = launch(InviteLogActivity.class, new Intent());
        final RecyclerView list = (RecyclerView) log.findViewById(R.id.rv_invite_log_list);
        final BaseQuickAdapter adapter = (BaseQuickAdapter) list.getAdapter();
        // The first page is 10 entries plus one header view, so the adapter data stays at 10.
        waitFor("the first page", () -> adapter.getData().size() == 10 && adapter.getHeaderLayoutCount() == 1);
        StubServer.editNext("Invite.Log", r -> JSONObject.parseObject("{\"code\":50000,\"msg\":\"服务器内部错误\"}"));
        // Position 11 is the load-more row after the header and ten entries; only the next
        // Invite.Log reply fails.
        failedPage(list, 11, (PtrFrameLayout) log.findViewById(R.id.activity_intivte_swipe_layout));
        retry(list, 11);
        // The retried second page adds 2 entries, for 12 in all.
        waitFor("the second page", () -> adapter.getData().size() == 12);
    }
}
