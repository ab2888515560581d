/*
 * Exercises the market page, FavorActivity, opened for banner 1. The first test checks its title,
 * shop coupon header, item rows and recommended-banner row, then the coupon dialog after sign-in,
 * the share chooser and an item tap. The local started helper waits for a start matching an action
 * or class name and discards the others. Two more tests each edit one stub reply. One checks that
 * a recommend reply without res leaves an empty recommended list. The other checks that a market
 * reply without user_shop_coupon_fee still shows the no-coupon text.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lorlelio.stubserver.StubServer;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MarketPageTest extends AppTestSupport {

    /**
     * Waits for the app to start an intent with this action or component class; the latest start
     * is taken each time, older ones (the login's return to the main screen) are dropped.
     */
    private static Intent started(final FavorActivity page, final String actionOrClass) {
        // The one-slot array carries the matched intent out of the anonymous callable.
        final Intent[] started = new Intent[1];
        waitFor(actionOrClass, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll consumes one started intent; one that does not match is discarded, and
                // the next poll takes the one after it.
                started[0] = nextStarted(page);
                // A class-name match needs a non-null component, so implicit intents such as the
                // chooser can only match by action.
                return started[0] != null && (actionOrClass.equals(started[0].getAction())
                        || started[0].getComponent() != null && actionOrClass.equals(started[0].getComponent().getClassName()));
            }
        });
        return started[0];
    }

    @Test
    public void marketPageShowsItemsAndOffersCouponShareAndItems() {
        final FavorActivity page = launch(FavorActivity.class, new Intent().putExtra("banner_id", "1"));
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_favor_list);
        waitFor("items and recommended banners", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Seven adapter rows with row 6 bound mean both the items and the
                // recommended-banner row have arrived; row 6 holds a nested list of three banners.
                return list.getAdapter().getItemCount() == 7 && row(list, 6) != null;
            }
        });
        assertEquals("秋季女装专场", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        // 5 and 50 are the coupon range shown in the header, next to the 尚未领券 status.
        assertTrue(texts(page.findViewById(R.id.coupon_header_view)).containsAll(Arrays.asList("5", "50", "尚未领券")));
        assertTrue(texts(row(list, 0)).contains("韩版修身显瘦连衣裙 秋季新款"));
        assertEquals(3, ((RecyclerView) row(list, 6).findViewById(R.id.rv_favor_recommend_list)).getAdapter().getItemCount());

        // Sign-in happens only after the list has loaded; a header tap is then expected to show
        // the coupon-claimed dialog.
        signIn(page);
        page.findViewById(R.id.coupon_header_view).performClick();
        waitFor("coupon dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogTexts().contains("已领取 ¥10 店铺返利券，在「秋季女装专场」下单可用");
            }
        });

        shadowOf(page).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, and the real send intent is its EXTRA_INTENT; its text
        // ends with the market path of banner 1.
        Intent chooser = started(page, Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/market/1"));

        tap(list, row(list, 0));
        // The item tap is matched by class name, so any starts left over from the chooser are
        // skipped.
        Intent item = started(page, ItemWebViewActivity.class.getName());
        assertEquals("520101", item.getStringExtra("item_id"));
        assertEquals("26.0", item.getStringExtra("fanli_fee"));
    }

    @Test
    public void recommendReplyWithoutResultStillShowsTheMarket() {
        // Removing res from the next Banner.Recommend reply must leave the recommended row in
        // place with zero entries.
        StubServer.editNext("Banner.Recommend", r -> { r.remove("res"); return r; });
        final FavorActivity page = launch(FavorActivity.class, new Intent().putExtra("banner_id", "1"));
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_favor_list);
        waitFor("items and an empty recommended list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 7 && row(list, 6) != null;
            }
        });
        assertEquals(0, ((RecyclerView) row(list, 6).findViewById(R.id.rv_favor_recommend_list)).getAdapter().getItemCount());
        assertTrue(texts(row(list, 0)).contains("韩版修身显瘦连衣裙 秋季新款"));
    }

    @Test
    public void marketReplyWithoutUserCouponFeeShowsNoCouponYet() {
        // Only the user's coupon fee is removed from Market.Get; the range 5 and 50 must still
        // show.
        StubServer.editNext("Market.Get", r -> { r.getJSONObject("res").remove("user_shop_coupon_fee"); return r; });
        final FavorActivity page = launch(FavorActivity.class, new Intent().putExtra("banner_id", "1"));
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.rv_favor_list);
        waitFor("items", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 7;
            }
        });
        assertTrue(texts(page.findViewById(R.id.coupon_header_view)).containsAll(Arrays.asList("5", "50", "尚未领券")));
    }
}
