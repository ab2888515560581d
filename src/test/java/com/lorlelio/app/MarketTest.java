/*
 * Tests the market tab of MainActivity: its category tabs, the grid on each category page and the
 * paging of that grid. openMarket switches to the tab and reads the tab titles. waitForGridItem
 * and firstPage wait on a category page's RecyclerView inside the ViewPager. The paging tests make
 * the next /items reply fail through the stub. They then check that a retry, or a load-more after
 * a failed refresh, appends page 2. The adult preference adds a tenth tab, 成人, which must appear
 * once even after the market fragment's view is rebuilt.
 */
package com.lorlelio.app;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lorlelio.app.fragment.MarketFragment;
import com.lorlelio.stubserver.StubServer;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class MarketTest extends AppTestSupport {

    /**
     * The nine expected titles, in tab order, when the adult tab is off.
     */
    private static final List<String> CATS = Arrays.asList("女装", "美妆", "鞋包", "男装", "母婴", "家居", "数码", "食品", "户外");

    /** Opens the 集市 tab and returns the category tab titles. */
    private static List<String> openMarket(MainActivity main) {
        main.findViewById(R.id.tab_market).performClick();
        // Gives the tab switch time to build the category tabs before they are read.
        idleFor(100);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.market_cats_tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    /** Waits until the grid of category page pos shows title. */
    private static void waitForGridItem(MainActivity main, int pos, final String title) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.market_cats_viewpager);
        // getView() returns null until a fragment has created its view, so page pos must already
        // be built when this runs.
        final RecyclerView grid = (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pos)
                .getView().findViewById(R.id.rv_market_list);
        waitFor(title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The result of row(grid, 0) is not used; the check rests on the texts of the
                // whole grid.
                row(grid, 0);
                return texts(grid).contains(title);
            }
        });
    }

    @Test
    public void marketTabShowsCategoriesWithTheirItemsAndAdultTabWhenSwitchedOn() {
        MainActivity main = launch(MainActivity.class, new Intent());
        assertEquals(CATS, openMarket(main));
        waitForGridItem(main, 0, "韩版修身显瘦连衣裙 秋季新款");

        // Setting is_show_chengren and launching again is what adds the adult tab.
        main.getSharedPreferences("guide_open", Context.MODE_PRIVATE).edit().putBoolean("is_show_chengren", true).commit();
        MainActivity again = launch(MainActivity.class, new Intent());
        List<String> withAdult = new ArrayList<>(CATS);
        withAdult.add("成人");
        assertEquals(withAdult, openMarket(again));
        ((TabLayout) again.findViewById(R.id.market_cats_tab)).getTabAt(9).select();
        waitForGridItem(again, 9, "香薰蜡烛礼盒 成人");
    }

    /** The view of category page 0 (女装) once its banner header and first 12 items are shown. */
    private static View firstPage(MainActivity main) {
        openMarket(main);
        ViewPager pager = (ViewPager) main.findViewById(R.id.market_cats_viewpager);
        final View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        final RecyclerView grid = (RecyclerView) page.findViewById(R.id.rv_market_list);
        waitFor("page 1", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 12 data items plus 2 further adapter rows make 14; the last one, position 13, is
                // where failedPage and loadMore act below.
                return ((BaseQuickAdapter) grid.getAdapter()).getData().size() == 12 && grid.getAdapter().getItemCount() == 14;
            }
        });
        return page;
    }

    private static int rows(RecyclerView grid) {
        // Counts loaded items only, leaving out the rows that are not items.
        return ((BaseQuickAdapter) grid.getAdapter()).getData().size();
    }

    @Test
    public void failedPageShowsRetryAndTheRetryAppendsIt() {
        MainActivity main = launch(MainActivity.class, new Intent());
        View page = firstPage(main);
        final RecyclerView grid = (RecyclerView) page.findViewById(R.id.rv_market_list);
        // Returning null for the next /items reply makes that page load fail.
        StubServer.editNext("/items", r -> null);
        failedPage(grid, 13, (PtrFrameLayout) page.findViewById(R.id.market_swipe_layout));

        retry(grid, 13);
        waitFor("page 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 15 is the 12 items of page 1 plus the 3 appended by the retried page 2.
                return rows(grid) == 15;
            }
        });
    }

    @Test
    public void failedRefreshGivesLoadMoreBack() {
        MainActivity main = launch(MainActivity.class, new Intent());
        View page = firstPage(main);
        final RecyclerView grid = (RecyclerView) page.findViewById(R.id.rv_market_list);
        StubServer.editNext("/items", r -> null);
        pullDown((PtrFrameLayout) page.findViewById(R.id.market_swipe_layout));
        idleFor(1000);
        waitFor("failed refresh", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two recorded item queries show that the refresh request was made; 14 rows show
                // that page 1 stayed in place after it failed.
                return StubServer.itemQueries().size() == 2 && grid.getAdapter().getItemCount() == 14;
            }
        });
        // Load-more at position 13 must still work after the failed refresh.
        loadMore(grid, 13);
        waitFor("page 2", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(grid) == 15;
            }
        });
    }

    @Test
    public void adultTabIsNotAddedAgainWhenTheMarketViewIsBuiltAgain() {
        MainActivity main = launch(MainActivity.class, new Intent());
        main.getSharedPreferences("guide_open", Context.MODE_PRIVATE).edit().putBoolean("is_show_chengren", true).commit();
        List<String> withAdult = new ArrayList<>(CATS);
        withAdult.add("成人");
        assertEquals(withAdult, openMarket(main));

        FragmentManager fm = main.getSupportFragmentManager();
        for (Fragment f : fm.getFragments()) {
            if (f instanceof MarketFragment) {
                // Detaching and then attaching rebuilds the fragment's view; running each
                // transaction at once keeps them in order and lets openMarket read the rebuilt
                // tabs.
                fm.beginTransaction().detach(f).commit();
                fm.executePendingTransactions();
                fm.beginTransaction().attach(f).commit();
                fm.executePendingTransactions();
            }
        }
        // Still ten titles, so 成人 was not added a second time.
        assertEquals(withAdult, openMarket(main));
    }
}
