package com.lorlelio.app;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class MarketTest extends AppTestSupport {

    private static final List<String> CATS = Arrays.asList("女装", "美妆", "鞋包", "男装", "母婴", "家居", "数码", "食品", "户外");

    /** Opens the 集市 tab and returns the category tab titles. */
    private static List<String> openMarket(MainActivity main) {
        main.findViewById(R.id.tab_market).performClick();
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
        final RecyclerView grid = (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pos)
                .getView().findViewById(R.id.rv_market_list);
        waitFor(title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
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

        main.getSharedPreferences("guide_open", Context.MODE_PRIVATE).edit().putBoolean("is_show_chengren", true).commit();
        MainActivity again = launch(MainActivity.class, new Intent());
        List<String> withAdult = new ArrayList<>(CATS);
        withAdult.add("成人");
        assertEquals(withAdult, openMarket(again));
        ((TabLayout) again.findViewById(R.id.market_cats_tab)).getTabAt(9).select();
        waitForGridItem(again, 9, "香薰蜡烛礼盒 成人");
    }
}
