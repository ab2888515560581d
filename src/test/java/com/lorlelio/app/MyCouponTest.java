/*
 * Checks the my-coupons screen after sign-in: four tabs, each a coupon list paged in from
 * Coupon.Get. The first test shakes for a coupon through APICoupon before opening the screen. It
 * then expects set counts per tab and set texts in the first rows. The second test makes every
 * later page fail and checks the failed-page state of the first list.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APICoupon;
import com.lorlelio.stubserver.StubServer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MyCouponTest extends AppTestSupport {

    @Test
    public void myCouponsListsEachTypeWithTheShakenCoupon() throws Exception {
        signIn(launch(MainActivity.class, new Intent()));
        final JSONObject[] shaken = new JSONObject[1];
        // The shake comes first, and its reply is awaited before the screen is launched.
        new APICoupon().shakeCoupon(new APIBase.APICallback() {
            @Override
            public void response(JSONObject data) {
                shaken[0] = data;
            }
        });
        waitFor("shake", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shaken[0] != null;
            }
        });

        MyCouponActivity coupons = launch(MyCouponActivity.class, new Intent());
        assertEquals("我的优惠券", ((TextView) coupons.findViewById(R.id.toolbar_title)).getText().toString());
        TabLayout tabs = (TabLayout) coupons.findViewById(R.id.coupon_cats_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("可使用", "店铺券", "通用", "已过期"), titles);

        ViewPager pager = (ViewPager) coupons.findViewById(R.id.coupon_cats_viewpager);
        final RecyclerView[] lists = new RecyclerView[4];
        for (int i = 0; i < 4; i++) {
            lists[i] = (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.rv_coupon_list);
        }
        // Expected sizes in tab order; the 4 in the first tab equals the 1 shop coupon plus the 3
        // general ones.
        final List<Integer> expected = Arrays.asList(4, 1, 3, 2);
        // Each list fills in separately, so all four sizes are gathered and compared on every
        // poll.
        waitFor("coupon lists", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Integer> sizes = new ArrayList<>();
                for (RecyclerView l : lists) {
                    sizes.add(((BaseQuickAdapter) l.getAdapter()).getData().size());
                }
                return expected.equals(sizes);
            }
        });
        // A 5 general coupon heads both the usable list and the general list.
        assertTrue(texts(row(lists[0], 0)).containsAll(Arrays.asList("5", "通用券", "全场通用")));
        assertTrue(texts(row(lists[2], 0)).containsAll(Arrays.asList("5", "通用券", "全场通用")));
        // The shop coupon row shows its value 20, the shop it is limited to, and 12.5.
        assertTrue(texts(row(lists[1], 0)).containsAll(Arrays.asList("20", "店铺券", "限「数码好物节」使用", "12.5")));
    }

    @Test
    public void failedPageShowsRetryAndGivesPullDownBack() {
        signIn(launch(MainActivity.class, new Intent()));
        // Eight edits cover the next eight Coupon.Get replies; any reply whose res.page is above 1
        // comes back null, so page 1 loads and a later page fails.
        for (int i = 0; i < 8; i++) {
            // page 1 of each list passes, a later page fails
            StubServer.editNext("Coupon.Get", r -> r.getJSONObject("res").getIntValue("page") > 1 ? null : r);
        }
        MyCouponActivity coupons = launch(MyCouponActivity.class, new Intent());
        ViewPager pager = (ViewPager) coupons.findViewById(R.id.coupon_cats_viewpager);
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_coupon_list);
        waitFor("page 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Without the shake, the first list holds 3 coupons rather than 4, so position 3
                // is the row after them.
                return ((BaseQuickAdapter) list.getAdapter()).getData().size() == 3;
            }
        });
        failedPage(list, 3, (PtrFrameLayout) page.findViewById(R.id.coupon_swipe_layout));
    }
}
