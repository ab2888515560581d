/*
 * Checks the order tab of MainActivity after sign-in: a header row with totals, the order rows,
 * opening an order's detail, and paging. The second test edits Order.Get replies through the stub
 * to force a load-more row, then a failed page, then a page with no data.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lorlelio.stubserver.StubServer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrderTest extends AppTestSupport {

    @Test
    public void orderTabListsOrdersWithTotalsAndOpensTheTappedOrder() {
        final MainActivity main = launch(MainActivity.class, new Intent());
        signIn(main);
        main.findViewById(R.id.tab_order).performClick();
        waitFor("orders", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_order_list);
                // Seven rows with row 1 bound: the header at position 0 and the orders after it.
                return list != null && list.getAdapter().getItemCount() == 7 && row(list, 1) != null;
            }
        });
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_order_list);
        List<String> header = texts(row(list, 0));
        // The header's texts include the figures 1, 12.5, 8 and 20.5 and the cash-out rule.
        assertTrue(header.containsAll(Arrays.asList("1", "12.5", "8", "20.5", "签收 7 天后可以提现，提现金额由返利券抵扣")));
        assertTrue(texts(row(list, 1)).containsAll(Arrays.asList("北欧落地灯 客厅", "￥169", "等待付款", "等待支付")));

        // Empties the queue of started intents, so the next one read is the start caused by the
        // tap.
        while (nextStarted(main) != null) {
            // the guide and the sign-in's return to MainActivity
        }
        tap(list, row(list, 1));
        Intent opened = nextStarted(main);
        assertEquals(OrderDetailActivity.class.getName(), opened.getComponent().getClassName());
        // Row 1 is order 7000000006, the first order below the header.
        assertEquals("7000000006", opened.getStringExtra("order_id"));
    }

    @Test
    public void failedPageShowsRetryAndAPageWithoutRowsEndsTheList() {
        final MainActivity main = launch(MainActivity.class, new Intent());
        signIn(main);
        StubServer.editNext("Order.Get", r -> {
            // A reply pagesize of 6 gives 8 rows instead of 7, and the last, at position 7, is the
            // load-more row.
            r.getJSONObject("res").put("pagesize", 6);
            return r;
        });
        main.findViewById(R.id.tab_order).performClick();
        waitFor("orders and the load-more row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_order_list);
                return list != null && list.getAdapter().getItemCount() == 8;
            }
        });
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_order_list);
        // The next Order.Get reply is dropped, so failedPage can check the failed state at row 7.
        StubServer.editNext("Order.Get", r -> null);
        failedPage(list, 7, (PtrFrameLayout) main.findViewById(R.id.tab_order_swipe_layout));

        StubServer.editNext("Order.Get", r -> {
            // A reply without res.data must end the list, putting 没有更多了 at row 7.
            r.getJSONObject("res").remove("data");
            return r;
        });
        retry(list, 7);
        waitFor("end of the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(row(list, 7)).contains("没有更多了");
            }
        });
    }
}
