/*
 * Checks that the item page, built from intent extras, shows the rebate title, the shop coupon
 * range and the right toolbar actions. It also checks that paid orders from the trade SDK's test
 * hook are reported back to the backend. The test signs in, stages the extras and two paid order
 * ids, and launches ItemWebViewActivity. It then waits for the Order.PaySuccess call and the
 * success toast.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ItemPageTest extends AppTestSupport {

    @Test
    public void itemPageShowsRebateAndShopCouponAndReportsPaidTrade() {
        signIn(launch(MainActivity.class, new Intent()));
        Bundle banner = new Bundle();
        banner.putString("id", "1");
        banner.putString("min_coupon_fee", "5");
        banner.putString("max_coupon_fee", "50");
        // A user shop coupon fee of "0" is what the page shows as 尚未领券, asserted below.
        banner.putString("user_shop_coupon_fee", "0");
        Intent intent = new Intent().putExtra("item_id", "520105").putExtra("fanli", "20").putExtra("fanli_fee", "21.8")
                .putExtra("is_tk", "1").putExtra("tk_pid", "mm_placeholder_market").putExtra("mm_gxbid", "")
                .putExtra("buyer_show_num", "0").putExtra("banner", banner);
        // Both staged ids are expected back in one order_ids field, joined by a comma with no
        // space: "8000000001,8000000002".
        AlibcTrade.setPaidOrdersForTest(Arrays.asList("8000000001", "8000000002"));

        ItemWebViewActivity item = launch(ItemWebViewActivity.class, intent);
        // The title joins fanli "20" as 返:20% and fanli_fee "21.8" as ￥21.8.
        assertEquals("返:20% 需返利券:￥21.8", ((TextView) item.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("5", ((TextView) item.findViewById(R.id.min_coupon_fee)).getText().toString());
        assertEquals("50", ((TextView) item.findViewById(R.id.max_coupon_fee)).getText().toString());
        assertEquals("尚未领券", ((TextView) item.findViewById(R.id.user_shop_coupon_fee)).getText().toString());
        Toolbar toolbar = (Toolbar) item.findViewById(R.id.toolbar);
        // With buyer_show_num "0" the buyer-show action stays hidden, while share is visible.
        assertFalse(toolbar.getMenu().findItem(R.id.action_buyer_show).isVisible());
        assertTrue(toolbar.getMenu().findItem(R.id.action_share).isVisible());

        // The condition needs both the recorded call and the toast, so the asserts after it do not
        // run while the report is still pending.
        waitFor("Order.PaySuccess", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !signedCalls("Order.PaySuccess").isEmpty()
                        && "恭喜您，购买成功！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(signedCalls("Order.PaySuccess").get(0).contains("\"order_ids\":\"8000000001,8000000002\""));
        assertEquals("恭喜您，购买成功！", ShadowToast.getTextOfLatestToast());
    }
}
