package com.lorlelio.app;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The fanli_fee extra of an item opened by a link (MainActivity) or by a type-2 banner
 * (FavorFragment): wap_price * fanli / 100 to one decimal, first rounded to a whole number from
 * 1000 up. The link case below 1000 (129.9 * 20% -> "26.0") is in LinkTest.
 */
public class FeeRoundingTest extends AppTestSupport {

    /** The fee of the item page the app starts next; the latest start is taken, older ones dropped. */
    private static String openedFee(final MainActivity main) {
        return started(main, ItemWebViewActivity.class).getStringExtra("fanli_fee");
    }

    @Test
    public void linkFeeFromOneThousandIsFirstRoundedToAWholeNumber() {
        MainActivity main = launch(MainActivity.class, new Intent());
        signIn(main);
        launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("lorlelio://app/item/520604")));
        assertEquals("1333.0", openedFee(main)); // 8888 * 15% = 1333.2
    }

    @Test
    public void bannerItemFeeIsRoundedToOneDecimalAndFromOneThousandToAWholeNumber() {
        MainActivity main = launch(MainActivity.class, new Intent());
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_favor_list);
        waitFor("banners", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 5 && row(list, 1) != null;
            }
        });
        tap(list, row(list, 1).findViewById(R.id.banner_image)); // banner 2, item 520201
        assertEquals("29.9", openedFee(main)); // 199 * 15% = 29.85

        row(list, 5); // binding the load-more row posts the request for page 2
        idleFor(0);
        idleFor(1000);
        waitFor("page 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 8;
            }
        });
        tap(list, row(list, 7).findViewById(R.id.banner_image)); // banner 8, item 520604
        assertEquals("1333.0", openedFee(main)); // 8888 * 15% = 1333.2
    }
}
