/*
 * Shows the signed-in user's coupons as swipeable tabs, one CouponItemsFragment per category. The
 * constructor fixes four categories. Each has a name used as the tab title and a type code passed
 * to its fragment as the "type" argument. onCreate sends a signed-out user to login and sets up
 * nothing else. Otherwise it builds the toolbar, links the TabLayout to the ViewPager, fills the
 * pager through CouponCatsPagerAdapter and registers the push receiver.
 */
package com.lorlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.adapter.CouponCatsPagerAdapter;
import com.lorlelio.app.fragment.CouponItemsFragment;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的优惠券
 */
public class MyCouponActivity extends AppCompatActivity {

    //声明
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CouponCatsPagerAdapter adapter;
    private List<Fragment> fragments;
    private String[] titles;
    private JSONObject userQuan;

    private Toolbar toolbar;

    /**
     * The order of entries here is the tab order. Type codes do not follow it (0, 2, 3, 1), so a
     * tab's position is not its type.
     */
    private List<HashMap> cats = new ArrayList<HashMap>();

    /**
     * Passes push broadcasts to Util.jpushAction, registered only for a signed-in user.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert,extraStr,MyCouponActivity.this);
        }
    };

    public void onDestroy() {
        super.onDestroy();
        try {
            // For a signed-out launch the receiver was never registered, so the exception
            // unregisterReceiver throws is swallowed here.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {}
    }

    //构造
    public MyCouponActivity() {
        // Each entry is an anonymous HashMap subclass whose instance initializer puts the "name"
        // and "type" strings.
        cats.add(new HashMap<String, String>(){{
            put("name","可使用");
            put("type","0");
        }});
        cats.add(new HashMap<String, String>(){{
            put("name","店铺券");
            put("type","2");
        }});
        cats.add(new HashMap<String, String>(){{
            put("name","通用");
            put("type","3");
        }});
        cats.add(new HashMap<String, String>(){{
            put("name","已过期");
            put("type","1");
        }});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId = Util.getUserId();
        // A null or empty user id starts only the login. No layout is set and the receiver is not
        // registered.
        if (userId == null || userId.isEmpty()) {
            Sdk.login(this,null);
        } else {
            setContentView(R.layout.activity_my_coupon);

            StatusBarUtil.setColor(MyCouponActivity.this, this.getResources().getColor(R.color.icon));
            initToolbar();
            initView();
            initData();

            registerReceiver(broadcastReceiver,new IntentFilter("jpushReveive"),Manifest.permission.JPUSH_MESSAGE,null);
        }
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // Search is always hidden on this screen, leaving only the shake-coupon action.
        menu.findItem(R.id.action_search).setVisible(false);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_shake_coupon:
                final Intent intent = new Intent(this,ShakeCouponActivity.class);
                startActivity(intent);
                break;
        }
        return true;
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The back icon closes only this screen.
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //初始化视图
    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.coupon_cats_viewpager);
        // A limit equal to the category count (4) keeps every page's fragment alive instead of
        // destroying pages that scroll off screen.
        viewPager.setOffscreenPageLimit(cats.size());
        tabLayout = (TabLayout) findViewById(R.id.coupon_cats_tab);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The fragment at index i and the title at index i come from the same category, and the
     * adapter pairs them by position.
     */
    private void initData() {
        fragments = new ArrayList<Fragment>();
        titles = new String[cats.size()];
        ArrayList<String> al = new ArrayList<String>();
        for (int i = 0;i < cats.size();i++) {
            HashMap<String,Object> cat = cats.get(i);
            String name = (String)cat.get("name");
            String type = (String)cat.get("type");

            CouponItemsFragment fragCouponItems = new CouponItemsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("type",type);
            fragCouponItems.setArguments(bundle);

            fragments.add(i, fragCouponItems);
            al.add(name);
        }
        // titles already has cats.size() slots, so toArray fills this same array instead of
        // allocating a new one.
        al.toArray(titles);
        adapter = new CouponCatsPagerAdapter(getSupportFragmentManager(),titles,fragments);
        viewPager.setAdapter(adapter);
        //设置ViewPager滑动监听
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //动态设置当前页
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    //interface
    protected interface CallBack {
        void execute();
    }
}
