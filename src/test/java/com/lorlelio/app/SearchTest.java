/*
 * Runs the search screen against StubServer. Hot keywords load into a list, and a submitted query
 * fills the result grid and is kept in the history shown on the next launch. Failed answers must
 * leave the loaded rows in place and still let a later page load. StubServer.editNext rewrites the
 * next answer for a path, here to null, and StubServer.itemQueries records the item requests the
 * app has made.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lorlelio.stubserver.StubServer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestSupport {

    @Test
    public void searchShowsHotKeywordsThenResultsAndKeepsTheQuery() {
        final SearchActivity search = launch(SearchActivity.class, new Intent());
        assertEquals("搜索", ((TextView) search.findViewById(R.id.toolbar_title)).getText().toString());
        waitFor("hot keywords", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until exactly 8 hot keywords are shown; the next assertion then fixes
                // their order.
                return texts(search.findViewById(R.id.search_hotest_list)).size() == 8;
            }
        });
        assertEquals(Arrays.asList("连衣裙", "口红", "耳机", "零食", "帐篷", "运动鞋", "纸尿裤", "四件套"),
                texts(search.findViewById(R.id.search_hotest_list)));

        ((SearchView) search.findViewById(R.id.search_view)).setQuery("口红", true);
        waitFor("results", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = (RecyclerView) search.findViewById(R.id.rv_market_list);
                // A bound first row is required before the texts are read, so the check does not
                // pass or fail on a grid that is still empty.
                return grid != null && row(grid, 0) != null
                        && texts(grid).containsAll(Arrays.asList("丝绒哑光口红 正红色", "滋润保湿口红套装 3支"));
            }
        });

        // A fresh launch must show the query submitted above in the history list.
        final SearchActivity again = launch(SearchActivity.class, new Intent());
        RecyclerView history = (RecyclerView) again.findViewById(R.id.rv_search_keywords_list);
        // The first history row is asked for before the title and texts are read; its return value
        // is not used.
        row(history, 0);
        assertEquals(View.VISIBLE, again.findViewById(R.id.search_hotest_history_title).getVisibility());
        assertTrue(texts(history).contains("口红"));
    }

    @Test
    public void failedRefreshAndFailedPageLeaveTheResultsPageable() {
        final SearchActivity search = launch(SearchActivity.class, new Intent());
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("连衣裙", true);
        waitFor("page 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = (RecyclerView) search.findViewById(R.id.rv_market_list);
                // Page 1 must reach 13 items, the count that the failure checks below compare
                // against.
                return grid != null && grid.getAdapter().getItemCount() == 13;
            }
        });
        final RecyclerView grid = (RecyclerView) search.findViewById(R.id.rv_market_list);
        PtrFrameLayout ptr = (PtrFrameLayout) search.findViewById(R.id.market_swipe_layout);

        // The next /items answer is edited to null, so the pull-to-refresh below gets a failed
        // answer.
        StubServer.editNext("/items", r -> null);
        pullDown(ptr);
        idleFor(1000);
        waitFor("failed refresh", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two item queries means the first page plus the refresh. An unchanged count of 13
                // shows that the failed refresh kept the old rows.
                return StubServer.itemQueries().size() == 2 && grid.getAdapter().getItemCount() == 13;
            }
        });

        StubServer.editNext("/items", r -> null);
        // A second failed answer goes to the page request that failedPage triggers at position 12,
        // the last of the 13 rows.
        failedPage(grid, 12, ptr);

        retry(grid, 12);
        waitFor("page 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getData counts only the bound items, whereas BaseQuickAdapter's getItemCount can
                // also include header, footer and load-more views.
                return ((BaseQuickAdapter) grid.getAdapter()).getData().size() == 13;
            }
        });
    }
}
