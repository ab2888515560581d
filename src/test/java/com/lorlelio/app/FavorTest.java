/*
 * Exercises the 精选 tab's banner list on MainActivity against the stub server. banners waits for
 * page 1 and drops the first-run guide intent. Each test then taps a row or strip item and checks
 * the intent started, or checks reports the app sent through received. Other tests cover page 2
 * via the load-more row, a refresh that rebinds a banner's item strip, and a failed page with its
 * retry. StubServer.editNext bends only the single reply a test names.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lorlelio.app.entity.BannerEntity;
import com.lorlelio.stubserver.StubServer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FavorTest extends AppTestSupport {

    /** The banner list of the 精选 tab once page 1 is shown; the first-run guide is dropped. */
    private static RecyclerView banners(MainActivity main) {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_favor_list);
        waitFor("banners", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than 3 items and a bound row 2 mean page 1 is in place.
                return list.getAdapter().getItemCount() > 3 && row(list, 2) != null;
            }
        });
        // The first launch also starts the guide; taking it here leaves later nextStarted calls
        // seeing only what a tap starts.
        nextStarted(main);
        return list;
    }

    /**
     * True when at least one signed call to method contains every part; with no parts, any
     * recorded call at all is enough.
     */
    private static boolean received(String method, String... parts) {
        for (String da : signedCalls(method)) {
            boolean all = true;
            for (String p : parts) {
                all &= da.contains(p);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bannersShowAndLoadMoreFetchesPageTwo() {
        MainActivity main = launch(MainActivity.class, new Intent());
        final RecyclerView list = banners(main);
        assertTrue(texts(row(list, 0)).contains("送¥5通用券"));
        waitFor("impressions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Impression ids are comma-terminated lists: banner 1 of type 1, banners 2 to 5 of
                // type 2, and the six strip items of banner 1.
                return received("Banner.Pv", "\"type\":\"1\"", "\"ids\":\"1,\"")
                        && received("Banner.Pv", "\"type\":\"2\"", "\"ids\":\"2,3,4,5,\"")
                        && received("Banner.ItemsPv", "\"banner_id\":\"1\"", "520101,520102,520103,520104,520105,520106,");
            }
        });

        row(list, 5); // binding the load-more row posts the request for the next page
        // idleFor(0) runs the posted request; idleFor(1000) gives its reply time to arrive.
        idleFor(0);
        idleFor(1000);
        waitFor("page 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The ids "6,7," impression shows page 2's type-1 banners were reported once
                // shown.
                return list.getAdapter().getItemCount() > 7 && received("Banner.Pv", "\"type\":\"1\"", "\"ids\":\"6,7,\"");
            }
        });
        assertTrue(received("Banner.Get", "\"page\":\"2\""));
        assertTrue(texts(row(list, 5)).contains("送¥10通用券"));
    }

    @Test
    public void bannerOfTypeOneOpensItsMarket() {
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView list = banners(main);
        tap(list, row(list, 0).findViewById(R.id.banner_image));
        Intent opened = nextStarted(main);
        assertEquals(FavorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("banner_id"));
        waitFor("click report", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received("Banner.Click", "\"type\":\"1\"", "\"id\":\"1\"");
            }
        });
    }

    @Test
    public void bannerOfTypeThreeOpensItsPage() {
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView list = banners(main);
        tap(list, row(list, 2).findViewById(R.id.banner_image));
        Intent opened = nextStarted(main);
        assertEquals(WebViewCommonActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("url").startsWith("http://127.0.0.1"));
    }

    @Test
    public void bannerOfTypeFourOpensItsPageWithAnAuthToken() {
        final MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView list = banners(main);
        // Signing in after the list loads is enough, because the token is fetched at tap time,
        // with one User.GetAuthToken call.
        signIn(main);
        tap(list, row(list, 3).findViewById(R.id.banner_image));
        Intent opened = started(main, WebViewCommonActivity.class);
        assertEquals(1, signedCalls("User.GetAuthToken").size());
        assertTrue(opened.getStringExtra("url").matches("http://127\\.0\\.0\\.1:\\d+/img/page-member\\.png\\?auth_token=\\w+&track_item=1"));
    }

    @Test
    public void bannerOfUnknownTypeAsksForAnUpgrade() {
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView list = banners(main);
        tap(list, row(list, 4).findViewById(R.id.banner_image));
        assertTrue(dialogTexts().contains("当前App版本太低，请升级后继续。"));
        // The upgrade dialog replaces any start, so no intent is recorded.
        assertNull(nextStarted(main));
    }

    @Test
    public void bannerStripItemOpensItsItemPage() {
        MainActivity main = launch(MainActivity.class, new Intent());
        RecyclerView list = banners(main);
        // Child 0 of the wrapper is the strip, and its child 1 is item 520102, the second of
        // banner 1's items.
        ViewGroup strip = (ViewGroup) ((ViewGroup) row(list, 0).findViewById(R.id.banner_items_wrapper)).getChildAt(0);
        tap(list, strip.getChildAt(1));
        Intent opened = nextStarted(main);
        assertEquals(ItemWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("520102", opened.getStringExtra("item_id"));
        assertEquals("15", opened.getStringExtra("fanli"));
        assertEquals("1", opened.getBundleExtra("banner").getString("id"));
        assertEquals("50", opened.getBundleExtra("banner").getString("max_coupon_fee"));
    }

    @Test
    public void refreshedBannerShowsItsOwnItemStrip() {
        MainActivity main = launch(MainActivity.class, new Intent());
        final RecyclerView list = banners(main);
        StubServer.editNext("Banner.Get", r -> {
            // Banner 1's six items become five in the next Banner.Get reply only.
            r.getJSONObject("res").getJSONArray("data").getJSONObject(0).getJSONArray("items").remove(0);
            return r;
        });
        PtrFrameLayout ptr = (PtrFrameLayout) main.findViewById(R.id.tab_favor_swipe_layout);
        pullDown(ptr);
        idleFor(1000);
        waitFor("page 1 again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((BannerEntity) ((BaseQuickAdapter) list.getAdapter()).getItem(0)).getItems().size() == 5;
            }
        });
        ViewGroup strip = (ViewGroup) ((ViewGroup) row(list, 0).findViewById(R.id.banner_items_wrapper)).getChildAt(0);
        // The strip must shrink from 6 views to 5, so the refreshed row rebinds rather than
        // keeping the old strip.
        assertEquals(5, strip.getChildCount());
    }

    @Test
    public void failedPageShowsRetryAndTheRetryAppendsIt() {
        MainActivity main = launch(MainActivity.class, new Intent());
        final RecyclerView list = banners(main);
        StubServer.editNext("Banner.Get", r -> null);
        // A null Banner.Get reply fails page 2, and position 5 is the load-more row just past page
        // 1.
        failedPage(list, 5, (PtrFrameLayout) main.findViewById(R.id.tab_favor_swipe_layout));

        retry(list, 5);
        waitFor("page 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 7 && row(list, 5) != null;
            }
        });
        assertTrue(texts(row(list, 5)).contains("送¥10通用券"));
    }
}
