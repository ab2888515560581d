package com.lorlelio.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorlelio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LinkTest extends AppTestSupport {

    @Test
    public void itemAndMarketLinksOpenTheirScreens() {
        MainActivity main = launch(MainActivity.class, new Intent());
        signIn(main);

        launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lorlelio://app/item/520101")));
        Intent item = started(main, ItemWebViewActivity.class);
        assertTrue(signedCalls("Item.GetInfo").get(0).contains("\"id\":\"520101\""));
        assertEquals("520101", item.getStringExtra("item_id"));
        assertEquals("20", item.getStringExtra("fanli"));
        // fanli_fee "26.0" and buyer_show_num "2" come from the stubbed Item.GetInfo reply, not
        // from the link.
        assertEquals("26.0", item.getStringExtra("fanli_fee"));
        assertEquals("2", item.getStringExtra("buyer_show_num"));
        Bundle banner = item.getBundleExtra("banner");
        assertEquals("1", banner.getString("id"));
        assertEquals("50", banner.getString("max_coupon_fee"));

        launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lorlelio://app/market/11")));
        // The number after /market/ is passed on unchanged as the banner_id extra.
        assertEquals("11", started(main, FavorActivity.class).getStringExtra("banner_id"));
    }

    @Test
    public void itemLinkWithoutPriceShowsAnErrorAndOpensNoPage() {
        final MainActivity main = launch(MainActivity.class, new Intent());
        signIn(main);

        // editNext changes only the next Item.GetInfo reply, here dropping res.wap_price.
        StubServer.editNext("Item.GetInfo", r -> { r.getJSONObject("res").remove("wap_price"); return r; });
        launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lorlelio://app/item/520101")));
        waitFor("error toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "和服务器通讯出错。".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // This is checked after the error toast has appeared, so the failed lookup has already
        // finished.
        assertNotStarted(main, ItemWebViewActivity.class);
    }
}
