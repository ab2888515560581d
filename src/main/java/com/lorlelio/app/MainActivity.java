/*
 * Shows a four-tab main screen in which each tab displays a fragment in a shared container; each
 * fragment is created the first time its tab is selected. The toolbar's title, visibility,
 * navigation icon and search item change with the tab. onCreate builds the views through init,
 * which also fetches a launch alert and may open a one-time guide. It then handles an incoming
 * view link through schemeAction and registers a receiver for push broadcasts. Push data from the
 * receiver, from the launch intent's extras and from the launch alert all go to Util.jpushAction.
 * selectTab and hideFragments share the four fragment fields, and onAttachFragment also fills
 * them, so fragments the fragment manager re-attaches are reused rather than added again.
 */
package com.lorlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIDevice;
import com.lorlelio.app.api.APIItem;
import com.lorlelio.app.fragment.FavorFragment;
import com.lorlelio.app.fragment.MarketFragment;
import com.lorlelio.app.fragment.OrderFragment;
import com.lorlelio.app.fragment.UserFragment;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主入口
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at zero,
     * so the first press always shows the toast.
     */
    private long exitTime = 0;
    private Toolbar toolbar;

    private ImageButton imgFavor,imgMarket,imgOrder,imgUser;
    private LinearLayout tabFavor,tabMarket,tabOrder,tabUser;

    /**
     * Holds the view id of the last clicked tab, not a tab index. It starts at zero, which matches
     * no resource id, so the search item stays hidden until the market tab is clicked.
     */
    private int currentTab;

    //fragments
    public Fragment fragFavor,fragMarket,fragOrder,fragUser;

    /**
     * Receives "jpushReveive" broadcasts while registered and passes the alert and extra strings
     * to Util.jpushAction, the same call onCreate makes for launch-intent extras.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert,extraStr,MainActivity.this);
        }
    };

    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed so that teardown always completes.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {}
    }

    /**
     * init runs before schemeAction so the tab screen and its first fragment exist before a link
     * opens another activity on top. The receiver is registered afterwards and removed in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        StatusBarUtil.setColor(MainActivity.this, getResources().getColor(R.color.icon));
        init();
        schemeAction();

        // Because the registration requires the JPUSH_MESSAGE permission, only senders that hold
        // that permission can deliver broadcasts to this receiver.
        registerReceiver(broadcastReceiver,new IntentFilter("jpushReveive"),Manifest.permission.JPUSH_MESSAGE,null);
        Intent intent = getIntent();
        String extraStr = intent.getStringExtra("jpushExtra");
        String alert = intent.getStringExtra("jpushAlert");
        // Both extras must be present. An intent started without push data skips the call.
        if (extraStr != null && alert != null) {
            Util.jpushAction(alert, extraStr, this);
        }
    }

    public void onResume() {
        super.onResume();
        // Reports the resume and pause to the analytics library so it can track this screen's
        // session.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //back key event
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 2000 ms exit the app. A first press, or one more than 2 s after
        // the last toast, shows the toast and records the time. For example, presses at t=0 and
        // t=1500 ms exit, while presses at t=0 and t=2500 ms only show the toast again. Returning
        // true consumes the key, so the default back handling never finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次将退出最返利", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                // System.exit(0) ends the whole process, not just this activity.
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View v) {
        // Invalidating the menu makes onCreateOptionsMenu run again, and that method reads
        // currentTab to decide whether search is shown.
        this.supportInvalidateOptionsMenu();
        currentTab = v.getId();
        // Each case passes selectTab the index that iconActive uses for the same tab (0 favor, 1
        // market, 2 order, 3 user). The order tab removes the cart navigation icon, and favor and
        // market put it back. The user tab hides the whole action bar and leaves the icon as it
        // was.
        switch (v.getId()) {
            case R.id.tab_favor:
                Util.setTitle(this,"精选");
                getSupportActionBar().show();
                toolbar.setNavigationIcon(R.mipmap.cart);
                selectTab(0);
                break;
            case R.id.tab_market:
                Util.setTitle(this,"集市");
                getSupportActionBar().show();
                toolbar.setNavigationIcon(R.mipmap.cart);
                selectTab(1);
                break;
            case R.id.tab_order:
                Util.setTitle(this,"订单");
                getSupportActionBar().show();
                toolbar.setNavigationIcon(null);
                selectTab(2);
                break;
            case R.id.tab_user:
                Util.setTitle(this,"用户中心");
                getSupportActionBar().hide();
                selectTab(3);
                break;
        }
    }

    /**
     * When the fragment manager re-attaches fragments, for example after the activity is
     * recreated, this stores each one in its still-null field by type. selectTab then shows the
     * existing instance instead of adding a second one. A field that is already set is never
     * overwritten.
     */
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragFavor == null && fragment instanceof FavorFragment) {
            fragFavor = fragment;
        } else if (fragMarket == null && fragment instanceof MarketFragment) {
            fragMarket = fragment;
        } else if (fragOrder == null && fragment instanceof OrderFragment) {
            fragOrder = fragment;
        } else if (fragUser == null && fragment instanceof UserFragment) {
            fragUser = fragment;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        // Search shows only while currentTab is the market tab's id; the shake-coupon item keeps
        // its default visibility.
        if (currentTab != R.id.tab_market) {
            menu.findItem(R.id.action_search).setVisible(false);
        }
        return true;
    }

    /**
     * The search item opens SearchActivity and the shake-coupon item opens ShakeCouponActivity.
     * The method returns true for every item, so each selection counts as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.action_search:
                intent = new Intent(this,SearchActivity.class);
                break;
            case R.id.action_shake_coupon:
                intent = new Intent(this,ShakeCouponActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        return true;
    }

    /**
     * initTabViews must run before initTabEvents because it assigns the tab layouts that receive
     * the listeners. initTabViews also selects tab 0, so the first fragment is visible from the
     * start.
     */
    private void init() {
        initAlert();
        initToolbar();
        initTabViews();
        initTabEvents();

        //打开向导
        guideOpen();
    }

    /**
     * Requests a launch alert. If the reply holds a "res" object, its "text" becomes the alert and
     * the whole object, serialized back to JSON, becomes the extra for Util.jpushAction, so it is
     * handled like a push message. An IOException from the request is only printed.
     */
    private void initAlert() {
        APIDevice apiDevice = new APIDevice();
        try {
            apiDevice.launchedAlert(new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    JSONObject res = data.getJSONObject("res");
                    // A reply without "res" shows nothing.
                    if (res != null) {
                        String alertStr = res.getString("text");
                        Util.jpushAction(alertStr, JSON.toJSONString(res), MainActivity.this);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the toolbar as the support action bar with the cart as its navigation icon. Tapping
     * that icon opens ShoppingCartWebViewActivity. onClick later swaps or removes the icon per
     * tab, but this listener stays attached.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.cart);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //购物车
                Intent intent = new Intent(MainActivity.this,ShoppingCartWebViewActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Looks up the four tab layouts and their icon buttons; resetIcons and iconActive need these
     * before selectTab(0) runs.
     */
    private void initTabViews() {
        tabFavor = (LinearLayout) findViewById(R.id.tab_favor);
        tabMarket = (LinearLayout) findViewById(R.id.tab_market);
        tabOrder = (LinearLayout) findViewById(R.id.tab_order);
        tabUser = (LinearLayout) findViewById(R.id.tab_user);

        imgFavor = (ImageButton) findViewById(R.id.tab_favor_img);
        imgMarket = (ImageButton) findViewById(R.id.tab_market_img);
        imgOrder = (ImageButton) findViewById(R.id.tab_order_img);
        imgUser = (ImageButton) findViewById(R.id.tab_user_img);

        selectTab(0);
        Util.setTitle(this, "精选");

    }

    /**
     * All four tabs share this activity's onClick, which tells them apart by view id.
     */
    private void initTabEvents() {
        tabFavor.setOnClickListener(this);
        tabMarket.setOnClickListener(this);
        tabOrder.setOnClickListener(this);
        tabUser.setOnClickListener(this);
    }

    private void guideOpen() {
        // When "FIRST" is absent it defaults to true, so the guide opens once per install.
        SharedPreferences setting = getSharedPreferences("guide_open", MODE_PRIVATE);
        boolean userFirst = setting.getBoolean("FIRST",true);
        if (userFirst) {
            // commit() writes the false flag to storage synchronously before the guide starts, so
            // later launches skip the guide.
            setting.edit().putBoolean("FIRST",false).commit();
            Intent intent = new Intent(MainActivity.this,GuideWebViewActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Puts all four tabs into the idle look. LightingColorFilter multiplies each pixel's RGB by
     * BLACK, which zeroes it, and then adds #BFBFBF. Every icon pixel therefore becomes that gray
     * while keeping its alpha. The labels turn light gray.
     */
    private void resetIcons() {
        ColorFilter colorFilter = new LightingColorFilter(Color.BLACK, Color.parseColor("#BFBFBF"));
        TextView tabText_favor = (TextView) findViewById(R.id.tab_favor_text);
        tabText_favor.setTextColor(Color.LTGRAY);
        imgFavor.setColorFilter(colorFilter);

        TextView tabText_market = (TextView) findViewById(R.id.tab_market_text);
        tabText_market.setTextColor(Color.LTGRAY);
        imgMarket.setColorFilter(colorFilter);

        TextView tabText_order = (TextView) findViewById(R.id.tab_order_text);
        tabText_order.setTextColor(Color.LTGRAY);
        imgOrder.setColorFilter(colorFilter);

        TextView tabText_user = (TextView) findViewById(R.id.tab_user_text);
        tabText_user.setTextColor(Color.LTGRAY);
        imgUser.setColorFilter(colorFilter);
    }

    /**
     * Highlights the tab at index i using the same multiply-then-add trick with #DF3031, painting
     * both the icon and its label that red. Values outside 0..3 change nothing.
     */
    private void iconActive(int i) {
        ColorFilter colorFilter = new LightingColorFilter(Color.BLACK, Color.parseColor("#DF3031"));
        switch (i) {
            case 0:
                TextView tabText_favor = (TextView) findViewById(R.id.tab_favor_text);
                tabText_favor.setTextColor(Color.parseColor("#DF3031"));
                imgFavor.setColorFilter(colorFilter);
                break;
            case 1:
                TextView tabText_market = (TextView) findViewById(R.id.tab_market_text);
                tabText_market.setTextColor(Color.parseColor("#DF3031"));
                imgMarket.setColorFilter(colorFilter);
                break;
            case 2:
                TextView tabText_order = (TextView) findViewById(R.id.tab_order_text);
                tabText_order.setTextColor(Color.parseColor("#DF3031"));
                imgOrder.setColorFilter(colorFilter);
                break;
            case 3:
                TextView tabText_user = (TextView) findViewById(R.id.tab_user_text);
                tabText_user.setTextColor(Color.parseColor("#DF3031"));
                imgUser.setColorFilter(colorFilter);
                break;
        }
    }

    /**
     * Switches the visible content to tab i. Icons are reset before one is highlighted. Every
     * existing fragment is hidden in the same transaction before the chosen one is shown, so only
     * one fragment is ever visible. A tab's fragment is created and added to id_content on its
     * first selection and only shown after that. An index outside 0..3 leaves every fragment
     * hidden and every icon gray.
     */
    public void selectTab(int i) {
        resetIcons();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragments(transaction);
        iconActive(i);
        switch (i) {
            case 0:
                imgFavor.setImageResource(R.mipmap.favor);
                if (fragFavor == null) {
                    fragFavor = new FavorFragment();
                    transaction.add(R.id.id_content, fragFavor);
                } else {
                    transaction.show(fragFavor);
                }
                break;
            case 1:
                imgMarket.setImageResource(R.mipmap.market);
                if (fragMarket == null) {
                    fragMarket = new MarketFragment();
                    transaction.add(R.id.id_content,fragMarket);
                } else {
                    transaction.show(fragMarket);
                }
                break;
            case 2:
                imgOrder.setImageResource(R.mipmap.order);
                if (fragOrder == null) {
                    fragOrder = new OrderFragment();
                    transaction.add(R.id.id_content,fragOrder);
                } else {
                    transaction.show(fragOrder);
                }
                break;
            case 3:
                imgUser.setImageResource(R.mipmap.user);
                if (fragUser == null) {
                    fragUser = new UserFragment();
                    transaction.add(R.id.id_content,fragUser);
                } else {
                    transaction.show(fragUser);
                }
                break;
        }
        // commitAllowingStateLoss does not throw when called after the activity has saved its
        // state, as commit would; the change may then be missing on restore.
        transaction.commitAllowingStateLoss();
    }

    private void hideFragments(FragmentTransaction transaction) {
        // A null field is skipped because its fragment has not been created yet.
        if (fragFavor != null) {
            transaction.hide(fragFavor);
        }
        if (fragMarket != null) {
            transaction.hide(fragMarket);
        }
        if (fragOrder != null) {
            transaction.hide(fragOrder);
        }
        if (fragUser != null) {
            transaction.hide(fragUser);
        }
    }

    //scheme
    private void schemeAction() {
        // Only an ACTION_VIEW intent with non-null data is handled. A link containing
        // item/<digits> fetches that item and opens its page. Otherwise a link containing
        // market/<digits> opens FavorActivity.
        Intent launch = getIntent();
        String action = launch.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = launch.getData();
            if (uri != null) {
                String wvUrl = uri.toString();
                // find() matches anywhere in the URL, and group 1 takes the digit run right after
                // the first "item/". For example, a URL ending in "item/123?from=x" yields "123".
                Pattern p = Pattern.compile("item/(\\d+)");
                Matcher m = p.matcher(wvUrl);
                //未登录
                String userId = Util.getUserId();
                // A signed-out user is sent to login, and the link is not handled in this call.
                if (userId == null || userId.isEmpty()) {
                    Sdk.login(this,null);
                    return;
                }
                //处理itemId
                if (m.find()) {
                    final String itemId = m.group(1);
                    APIItem api = new APIItem();
                    try {
                        // The reply callback reads the item's fields from "res", derives the fee
                        // and opens ItemWebViewActivity with them as extras.
                        api.getItemById(itemId, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                // fanli and wapPrice stay null if the reply has no "res" (an error
                                // msg included) or lacks them; then no page opens, see below.
                                String isTk = "0";
                                String tkPid = "0";
                                String fanli = null;

                                String wapPrice = null;
                                String buyerShowNum = "0";

                                Bundle banner = new Bundle();

                                try {
                                    JSONObject res = data.getJSONObject("res");
                                    isTk = res.getString("is_tk");
                                    tkPid = res.getString("tk_pid");
                                    fanli = res.getString("fanli");
                                    wapPrice = res.getString("wap_price");
                                    buyerShowNum = res.getString("buyer_show_num");

                                    // When the banner is absent, the Bundle stays empty but is
                                    // still attached to the intent.
                                    JSONObject tmpBanner = res.getJSONObject("banner");
                                    if (tmpBanner != null) {
                                        banner.putString("min_coupon_fee",tmpBanner.getString("min_coupon_fee"));
                                        banner.putString("max_coupon_fee",tmpBanner.getString("max_coupon_fee"));
                                        banner.putString("id",tmpBanner.getString("id"));
                                    }
                                } catch (Exception e) {}
                                if (fanli == null || wapPrice == null) {
                                    // Shows the server's "msg" when present, otherwise the default
                                    // error message from APIBase.
                                    Util.showToast(MainActivity.this, data.getString("msg") != null ? data.getString("msg") : APIBase.defaultErrorObj.getString("msg"));
                                    return;
                                }

                                //计算可返利金额
                                float wp = Float.parseFloat(wapPrice);
                                float fl = Float.parseFloat(fanli);
                                // The fee is the wap price times fanli as a percentage. For
                                // example, wapPrice "25.5" and fanli "12" give 25.5 * 0.12 = 3.06.
                                float needCouponsFee = (wp * (fl / 100));
                                // A fee of 1000 or more is first rounded to a whole number.
                                if (needCouponsFee >= 1000) {
                                    needCouponsFee = Math.round(needCouponsFee);
                                }
                                // Math.round(x * 10) returns a whole number that is cast to float
                                // and then divided by 10, keeping one decimal. So 3.06 becomes 31
                                // and then 3.1, and 1234.56 becomes 1235 and then 1235.0.
                                needCouponsFee = (float) Math.round(needCouponsFee * 10) / 10;//保一位小数

                                Intent intent = new Intent(MainActivity.this,ItemWebViewActivity.class);
                                intent.putExtra("item_id", itemId);
                                intent.putExtra("fanli", fanli);
                                intent.putExtra("is_tk",isTk);
                                intent.putExtra("tk_pid",tkPid);
                                // The fee travels as a string, such as "3.1".
                                intent.putExtra("fanli_fee",""+needCouponsFee);
                                intent.putExtra("buyer_show_num",buyerShowNum);
                                intent.putExtra("mm_gxbid","");
                                if (banner != null) {
                                    intent.putExtra("banner",banner);
                                }
                                startActivity(intent);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    //处理 market_id
                    Pattern mp = Pattern.compile("market/(\\d+)");
                    // This branch runs only when no item id was found. For example, "market/42"
                    // opens FavorActivity with banner_id "42". A URL that matches neither pattern
                    // does nothing.
                    Matcher mm = mp.matcher(wvUrl);
                    if (mm.find()) {
                        String bannerId = mm.group(1);
                        Intent intent = new Intent(this,FavorActivity.class);
                        intent.putExtra("banner_id",bannerId);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
