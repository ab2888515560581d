/*
 * Shows a scrollable row of category tabs above a ViewPager, with one MarketItemsFragment page for
 * each entry in cats. Each page gets the entry's "pinyin" value as its "cat" argument, and the
 * entry's "name" becomes the tab title. onCreateView runs initView first, which links the tabs to
 * the pager and adds or removes the extra category according to the "is_show_chengren" flag in the
 * "guide_open" preferences. It then runs initData, which builds the pages and the adapter from
 * cats, so whether the extra category appears is settled before any page exists.
 */
package com.lorlelio.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlelio.app.MainActivity;
import com.lorlelio.app.R;
import com.lorlelio.app.adapter.MarketCatsPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarketFragment extends Fragment {
    private MainActivity mainActivity;
    private View view;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MarketCatsPagerAdapter adapter;
    private List<Fragment> fragments;
    private String[] titles;

    /**
     * Each entry holds the keys "name" and "pinyin", and list order is tab order. The list is a
     * field, so changes made by toggleChengren last across view rebuilds of the same fragment
     * instance.
     */
    private List<HashMap> cats = new ArrayList<HashMap>() {{
        add(new HashMap<String, String>() {{put("name", "女装"); put("pinyin", "nvzhuang");}});
        add(new HashMap<String, String>() {{put("name", "美妆"); put("pinyin", "meizhuang");}});
        add(new HashMap<String, String>() {{put("name", "鞋包"); put("pinyin", "xiebao");}});
        add(new HashMap<String, String>() {{put("name", "男装"); put("pinyin", "nanzhuang");}});
        add(new HashMap<String, String>() {{put("name", "母婴"); put("pinyin", "muying");}});
        add(new HashMap<String, String>() {{put("name", "家居"); put("pinyin", "jiaju");}});
        add(new HashMap<String, String>() {{put("name", "数码"); put("pinyin", "shuma");}});
        add(new HashMap<String, String>() {{put("name", "食品"); put("pinyin", "shipin");}});
        add(new HashMap<String, String>() {{put("name", "户外"); put("pinyin", "huwai");}});
    }};

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity; any other Context throws
        // ClassCastException. initView later reads shared preferences through this reference.
        mainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tab_market, container, false);

        initView();
        initData();

        return view;
    }

    private void initView() {
        viewPager = (ViewPager) view.findViewById(R.id.market_cats_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.market_cats_tab);
        // Uses cats.size() as read before toggleChengren runs below: 9 on first creation. Once the
        // extra entry is added there are 10 pages, and every one of them is still within 9 of any
        // other, so all pages stay alive.
        viewPager.setOffscreenPageLimit(cats.size());
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);

        SharedPreferences guidePrefs = mainActivity.getSharedPreferences("guide_open", Activity.MODE_PRIVATE);
        boolean isShowChengren = guidePrefs.getBoolean("is_show_chengren", false);
        // A missing preference reads as false, so the extra category is removed unless the flag
        // was stored as true.
        if(isShowChengren) {
            toggleChengren(true);
        } else {
            toggleChengren(false);
        }
    }

    /**
     * 根据是否显示adult选项，来调整cats
     * @param isShowChengren
     */
    public void toggleChengren(boolean isShowChengren) {
        // Changes only cats; the tabs and pages reflect it the next time initData runs, as in a
        // later onCreateView.
        if(isShowChengren) {
            HashMap<String, String> chengren = new HashMap<String, String>() {{put("name", "成人"); put("pinyin", "chengren");}};
            // cats outlives the view, so a view built again finds the entry already there.
            if (!cats.contains(chengren)) cats.add(chengren);
        } else {
            // HashMap equality compares contents, so a fresh map with the same two pairs removes
            // the earlier entry. A call with true adds it only once, so one remove is enough.
            cats.remove(new HashMap<String, String>() {{put("name", "成人"); put("pinyin", "chengren");}});
        }
    }

    private void initData() {
        fragments = new ArrayList<>();
        // titles is sized exactly to cats, so al.toArray below fills this same array in place, and
        // its return value is not needed.
        titles = new String[cats.size()];
        ArrayList<String> al = new ArrayList<>();

        for(int i=0; i<cats.size(); i++) {
            // The list's raw HashMap elements are read as HashMap<String, Object>, so both values
            // are cast back to String below.
            HashMap<String, Object> cat = cats.get(i);

            String name = (String) cat.get("name");
            String pinyin = (String) cat.get("pinyin");
            MarketItemsFragment fragMarketItems = new MarketItemsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("cat", pinyin);
            fragMarketItems.setArguments(bundle);
            // Inserting at index i into a list of size i appends, so fragments stay in cats order
            // and line up with titles.
            fragments.add(i, fragMarketItems);
            al.add(name);
        }

        al.toArray(titles);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        adapter = new MarketCatsPagerAdapter(getChildFragmentManager(), titles, fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
}
