/*
 * Runs the user account tab. When the view is created it checks for a stored user id. With no id
 * it only starts login. With an id it shows the app version, loads account details from the server
 * into the layout, wires the row click handlers and installs a pull-to-refresh handler that
 * reloads those details. The host activity captured in onAttach is used by nearly every step, so
 * onAttach must run before onCreateView. The userDetail field holds the last successful detail
 * response and is read later by the settings row. The customer service row first makes sure an IM
 * login exists, looking up or creating the server-side account, and then opens a chat.
 */
package com.lorlelio.app.fragment;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.auth.third.core.model.Session;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.IYWLoginService;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMCore;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.YWLoginParam;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.alibaba.mobileim.contact.IYWContact;
import com.alibaba.mobileim.contact.IYWContactService;
import com.alibaba.mobileim.contact.IYWCrossContactProfileCallback;
import com.alibaba.mobileim.conversation.EServiceContact;
import com.alibaba.mobileim.lib.model.contact.Contact;
import com.alibaba.mobileim.login.YWLoginState;
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.suke.widget.SwitchButton;
import com.lorlelio.app.BuyerShowActivity;
import com.lorlelio.app.CreditLevelActivity;
import com.lorlelio.app.GuideWebViewActivity;
import com.lorlelio.app.HelpActivity;
import com.lorlelio.app.InviteActivity;
import com.lorlelio.app.MainActivity;
import com.lorlelio.app.MyCouponActivity;
import com.lorlelio.app.R;
import com.lorlelio.app.SettingActivity;
import com.lorlelio.app.ShoppingCartWebViewActivity;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIUser;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.util.DataCleanManager;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.IOException;

/**
 * Every view is looked up from the single layout stored in the view field. Results from APIUser
 * callbacks are posted through mainActivity.runOnUiThread before they touch any widget.
 */
public class UserFragment extends Fragment {

    /**
     * Holds the "res" object from the last getUserDetail response that had an empty msg. It stays
     * null until such a response arrives and is replaced on each later one.
     */
    private JSONObject userDetail;
    private MainActivity mainActivity;
    private View view;
    private PtrClassicFrameLayout ptrFrame;
    /**
     * Milliseconds between a pull gesture starting and the detail request being issued. With 1000,
     * the refresh header stays visible for at least one second, plus the request time.
     */
    private int delayMillis = 1000;

    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the hosting context to be a MainActivity, otherwise attaching throws
        // ClassCastException. Everything below depends on this field being set here, before
        // onCreateView.
        mainActivity = (MainActivity) context;
    }

    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.tab_user, container, false);
        this.ptrFrame = (PtrClassicFrameLayout)view.findViewById(R.id.user_refresh);
        // Ties the last-update time shown in the pull header to this fragment instance.
        this.ptrFrame.setLastUpdateTimeRelateObject(this);
        // initView runs before the view is returned, so all its findViewById calls go through the
        // freshly inflated view field.
        this.initView();
        return view;
    }

    /**
     * When no user id is stored, this call only starts the login flow. It installs no click
     * handlers, does no detail load and sets no pull handler, so every row and the pull gesture do
     * nothing until initView runs again.
     */
    private void initView(){
        String userId = Util.getUserId();
        // A null id and an empty id are both treated as logged out.
        if (userId == null || userId.isEmpty()) {
            Sdk.login(mainActivity, null);
        } else {
            TextView tv = (TextView) view.findViewById(R.id.app_version);
            try {
                // Flag 0 asks for basic package info only. If the package can't be found, the
                // version label keeps its layout text and the exception is only logged.
                tv.setText(mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName);  //设置版本号
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            //展示用户数据
            this.getUserDetail();
            //注册所有点击事件
            this.initClicks();
            // The pull handler is installed after the first detail request has already been
            // issued.
            this.refresh();
        }
    }

    /**
     * Only registers the pull handler. The reload itself happens later, when the user actually
     * pulls.
     */
    private void refresh(){
        this.ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the content can't scroll further up, so ordinary
                // scrolling inside the tab doesn't trigger a reload.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The reload is posted with delayMillis of delay. The header is not closed here;
                // getUserDetail's response closes it by calling refreshComplete.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getUserDetail();
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Assumes every id looked up below exists in tab_user. A missing one makes findViewById return
     * null and the next setOnClickListener throw.
     */
    private void initClicks() {    //我的订单
        View myOrderView = view.findViewById(R.id.user_my_order);
        myOrderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action bar is shown before the host is asked to select tab index 2, so that
                // tab opens with the bar visible.
                mainActivity.getSupportActionBar().show();
                mainActivity.selectTab(2);
            }
        });
        //我的购物车
        View myCartView = view.findViewById(R.id.user_my_cart);
        myCartView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like the coupon, help, buyer show, guide and invite rows, this starts its
                // activity with no extras.
                Intent intent = new Intent(mainActivity, ShoppingCartWebViewActivity.class);
                mainActivity.startActivity(intent);
            }
        });
        //我的优惠券
        View myCouponView = view.findViewById(R.id.user_my_coupon);
        myCouponView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, MyCouponActivity.class);
                mainActivity.startActivity(intent);
            }
        });
        //常见问题
        View helpView = view.findViewById(R.id.user_help);
        helpView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, HelpActivity.class);
                mainActivity.startActivity(intent);
            }
        });
        //买家秀
        View buyerShowView = view.findViewById(R.id.user_buyer_show);
        buyerShowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, BuyerShowActivity.class);
                mainActivity.startActivity(intent);
            }
        });

        //意见反馈
        View feedbackView = view.findViewById(R.id.user_feedback);
        feedbackView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The feedback SDK is initialised on every tap, using the app key that
                    // Util.getProperty reads. If that read throws IOException, the feedback screen
                    // is not opened and the error is only logged.
                    FeedbackAPI.init((Application) MyApplication.getContext(), Util.getProperty("BCAPPKey", mainActivity));
                    FeedbackAPI.openFeedbackActivity();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        //联系客服
        View kefuView = view.findViewById(R.id.user_kefu);
        kefuView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The IM kit is held application-wide by MyApplication. A null kit, or a kit whose
                // login state value is not 3, sends the tap through the login path below. Any
                // other case opens the chat directly.
                YWIMKit mIMKit = MyApplication.getIMkit();
                boolean needToLogin = false;
                if (mIMKit == null) {
                    needToLogin = true;
                } else {
                    YWIMCore mIMCore = mIMKit.getIMCore();
                    YWLoginState loginState = mIMCore.getLoginState();
                    if (loginState.getValue() != 3) {
                        needToLogin = true;
                    }
                }
                if (needToLogin) {
                    // Login path: ask the server for this user's IM account. A null "res" ends the
                    // flow silently. An empty or missing passwd creates the account first and logs
                    // in with the passwd that comes back. Otherwise it logs in with the stored
                    // passwd. Each successful login opens the chat.
                    final APIUser apiUser = new APIUser();
                    try {
                        //先检查后台是否有这个账号
                        apiUser.getUser(new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                JSONObject res = data.getJSONObject("res");
                                if (res != null) {
                                    String passwd = res.getString("passwd");
                                    // The user id is read when the response arrives, not when the
                                    // row was tapped.
                                    final String userId = Util.getUserId();
                                    try {
                                        // A new kit is built for this user and app key and stored
                                        // in MyApplication before login, so a later tap reuses it
                                        // and skips this path once its login state value is 3.
                                        final YWIMKit mIMKit = YWAPI.getIMKitInstance(userId, Util.getProperty("BCAPPKey", mainActivity));
                                        MyApplication.setIMKit(mIMKit);
                                        final IYWLoginService loginService = mIMKit.getLoginService();
                                        if (passwd == null || passwd.isEmpty()) {
                                            //需要先注册一个user
                                            Session session = AlibcLogin.getInstance().getSession();
                                            apiUser.createUser(session, new APIBase.APICallback() {
                                                @Override
                                                public void response(JSONObject data) {
                                                    JSONObject res = data.getJSONObject("res");
                                                    if (res != null) {
                                                        String passwd = res.getString("passwd");
                                                        // Uses the passwd from the createUser response. It
                                                        // shadows the empty one from the getUser response.
                                                        YWLoginParam loginParam = YWLoginParam.createLoginParam(userId, passwd);
                                                        loginService.login(loginParam, new IWxCallback() {
                                                            @Override
                                                            public void onSuccess(Object... objects) {
                                                                System.out.println("OPEN IM: 登录成功[创建]");
                                                                openContact(mIMKit);
                                                            }

                                                            @Override
                                                            public void onError(int i, String s) {
                                                                // Login failures are only printed with their code
                                                                // and text. The user gets no on-screen message.
                                                                System.out.println("OPEN IM: 登录失败 " + i + " " + s);
                                                            }

                                                            @Override
                                                            public void onProgress(int i) {
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else {
                                            YWLoginParam loginParam = YWLoginParam.createLoginParam(userId, passwd);
                                            // Same login call as in the create branch, but with
                                            // the passwd the server already had.
                                            loginService.login(loginParam, new IWxCallback() {
                                                @Override
                                                public void onSuccess(Object... objects) {
                                                    System.out.println("OPEN IM: 登录成功");
                                                    openContact(mIMKit);
                                                }

                                                @Override
                                                public void onError(int i, String s) {
                                                    System.out.println("OPEN IM: 登录失败 " + i + " " + s);
                                                }

                                                @Override
                                                public void onProgress(int i) {
                                                }
                                            });
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The kit is already logged in, so no server lookup is made.
                    openContact(mIMKit);
                }
            }
        });

        // Tapping the nickname only acts when no user id is stored, which starts login. For a
        // logged-in user the tap does nothing.
        final View NickView = view.findViewById(R.id.user_nick);
        NickView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String userId = Util.getUserId();
                if (userId == null || userId.isEmpty()) {
                    Sdk.login(mainActivity, null);
                }
            }
        });

        //淘宝购物指南
        View guideView = view.findViewById(R.id.user_guide);
        guideView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, GuideWebViewActivity.class);
                mainActivity.startActivity(intent);
            }
        });

        //邀请好友
        View inviteView = view.findViewById(R.id.user_invite);
        inviteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, InviteActivity.class);
                mainActivity.startActivity(intent);
            }
        });

        //设置
        View settingView = view.findViewById(R.id.user_setting);
        settingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(mainActivity, SettingActivity.class);
                    // If no detail response has succeeded yet, userDetail is null. The resulting
                    // exception is swallowed by the empty catch and the settings screen does not
                    // open. Missing keys just give null extras.
                    String telephone = userDetail.getString("telephone");
                    String alipay = userDetail.getString("alipay");
                    String alipayName = userDetail.getString("alipay_name");
                    intent.putExtra("telephone", telephone);
                    intent.putExtra("alipay", alipay);
                    intent.putExtra("alipay_name", alipayName);
                    mainActivity.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        final SwitchButton chengrenButton = (SwitchButton) view.findViewById(R.id.switch_chengren);
        // The switch state lives in the private "guide_open" preferences under "is_show_chengren"
        // and defaults to false.
        final SharedPreferences setting = mainActivity.getSharedPreferences("guide_open", Context.MODE_PRIVATE);
        boolean isShowChengren = setting.getBoolean("is_show_chengren", false);
        if (isShowChengren) {
            // The stored state is applied before the listener is attached, so restoring it doesn't
            // write it back or reattach the market fragment.
            chengrenButton.setChecked(true);
        }
        chengrenButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // commit() writes synchronously, so the new value is stored before the reattach
                // below begins.
                setting.edit().putBoolean("is_show_chengren", isChecked).commit();
                // Detaching and reattaching fragMarket in one transaction makes it rebuild its
                // view. If fragMarket is null, only the preference changes.
                if (mainActivity.fragMarket != null) {
                    FragmentTransaction ft = mainActivity.getSupportFragmentManager().beginTransaction();
                    ft.detach(mainActivity.fragMarket);
                    ft.attach(mainActivity.fragMarket);
                    ft.commit();
                }
            }
        });
        //清除缓存
        View clearCache = view.findViewById(R.id.user_clear_cache);
        clearCache.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The cache is cleared synchronously inside the click handler, before the toast
                // and label update are posted.
                DataCleanManager.clearAllCache(mainActivity);
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mainActivity, "清除缓存成功", Toast.LENGTH_SHORT).show();
                        // Here view is the clicked row, because the parameter shadows the field,
                        // so the size label is searched from that row. Any failure to find or set
                        // it is only logged.
                        TextView cacheSizeView = (TextView) view.findViewById(R.id.user_cache_size);
                        try {
                            cacheSizeView.setText("0KB");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        //退出登陆
        View logoutView = view.findViewById(R.id.user_logout);
        logoutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final NormalDialog dialog = new NormalDialog(mainActivity);
                // The first button text is the confirm action and the second is cancel, in the
                // same order as the two listeners passed to setOnBtnClickL.
                dialog.title("提示").content("是否退出登录?").btnText("确定", "取消").show();
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                APIUser apiUser = new APIUser();
                                try {
                                    // Local SDK logout and resetting the nickname to its login
                                    // prompt wait for the server's response. The dialog, however,
                                    // is dismissed as soon as the request is issued.
                                    apiUser.logout(new APIBase.APICallback() {
                                        @Override
                                        public void response(JSONObject data) {
                                            Sdk.logout(mainActivity);
                                            mainActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The nickname is looked up through the activity
                                                    // rather than the view field. The null check skips
                                                    // the reset if the view isn't found there.
                                                    TextView nickView = (TextView) mainActivity.findViewById(R.id.user_nick);
                                                    if (nickView != null){
                                                        nickView.setText("点击登录");
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Runs whether or not the logout request threw, so the dialog
                                // always closes on confirm.
                                dialog.dismiss();
                            }
                        },
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        }
                );
            }
        });
    }

    /**
     * Registers a profile callback so the customer service id shows with a fixed name and a local
     * avatar, then starts the chat with that id. If reading the id property throws IOException,
     * nothing is registered and no chat opens.
     */
    private void openContact(YWIMKit mIMKit) {
        try {
            final String kefuUserId = Util.getProperty("OpenIMKefuId", mainActivity); //客服ID
            IYWContactService contactService = mIMKit.getContactService();
            contactService.setCrossContactProfileCallback(new IYWCrossContactProfileCallback() {
                @Override
                public Intent onShowProfileActivity(String userId, String appKey) {
                    // No custom profile activity is supplied for any user.
                    return null;
                }

                @Override
                public IYWContact onFetchContactInfo(String userId, String appKey) {
                    // Only the configured customer service id gets the custom contact. Every other
                    // id returns null and is left to the IM kit.
                    if (userId.equals(kefuUserId)) {
                        return new IYWContact() {
                            @Override
                            public String getUserId() {
                                return kefuUserId;
                            }

                            @Override
                            public String getAppKey() {
                                String appkey = null;
                                try {
                                    // The app key is reread on each call. A read failure returns
                                    // null after logging.
                                    appkey = Util.getProperty("BCAPPKey", mainActivity);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return appkey;
                            }

                            @Override
                            public String getAvatarPath() {
                                // The avatar is given as the drawable resource id turned into a
                                // string, not as a path or URL.
                                return String.valueOf(R.drawable.kefu_avatar);
                            }

                            @Override
                            public String getShowName() {
                                return "在线客服";
                            }
                        };
                    }
                    return null;
                }

                @Override
                public void updateContactInfo(Contact contact) {

                }
            });

            // The numeric argument is passed as 0 unchanged. The intent comes from the kit, so
            // openContact needs a kit that has completed login.
            EServiceContact contact = new EServiceContact(kefuUserId, 0);
            Intent intent = mIMKit.getChattingActivityIntent(contact);
            // Uses the fragment's own startActivity, so this needs the fragment to still be
            // attached when the login callback reaches here.
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取用户余额数据等
     */
    private void getUserDetail() {
        //显示缓存
        TextView tv = (TextView) view.findViewById(R.id.user_cache_size);
        // The cache size label is refreshed first, from local storage, whether or not the network
        // request below succeeds.
        try {
            tv.setText(DataCleanManager.getTotalCacheSize(mainActivity));
        } catch (Exception e) {
            e.printStackTrace();
        }

        APIUser apiUser = new APIUser();
        try {
            // Every response ends by posting refreshComplete, so a pending pull header closes
            // whether the result is data or an error.
            apiUser.getUserDetail(new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    // An empty or missing msg means success. Any non-empty msg is treated as an
                    // error and shown as a toast.
                    final String msg = data.getString("msg");
                    if (msg == null || msg.isEmpty()) {
                        final JSONObject res = data.getJSONObject("res");
                        if (res != null) {
                            // userDetail is set before the UI update is posted, so the settings
                            // row can read it even if the post hasn't run yet.
                            UserFragment.this.userDetail = res;
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String avatar = res.getString("avatar");
                                    String maskNick = res.getString("mask_nick");
                                    String creditLevel = res.getString("credit_level");
                                    Uri uri = Uri.parse(avatar);
                                    final SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.user_avatar);
                                    ViewGroup.LayoutParams layoutParams = draweeView.getLayoutParams();
                                    draweeView.setLayoutParams(layoutParams);
                                    draweeView.setImageURI(uri);
                                    RoundingParams roundingParams = new RoundingParams();
                                    // Rounding is set up again on every reload. It makes the
                                    // avatar render as a circle regardless of the source image's
                                    // shape.
                                    roundingParams.setRoundAsCircle(true);
                                    draweeView.getHierarchy().setRoundingParams(roundingParams);

                                    TextView userNickView = (TextView) view.findViewById(R.id.user_nick);
                                    userNickView.setText(maskNick);

                                    TextView userCreditLevelView = (TextView) view.findViewById(R.id.user_credit_level);
                                    userCreditLevelView.setText(creditLevel);
                                    // The credit level label is shown and given its click target
                                    // only once a successful response has filled it.
                                    userCreditLevelView.setVisibility(View.VISIBLE);
                                    userCreditLevelView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(mainActivity, CreditLevelActivity.class);
                                            mainActivity.startActivity(intent);
                                        }
                                    });

                                    // Both "detail" and its nested "total_coupons_fee_detail" are
                                    // optional. A missing section leaves its labels with whatever
                                    // text they already had.
                                    JSONObject detail = res.getJSONObject("detail");
                                    if (detail != null) {
                                        TextView userCanConvertOrdersView = (TextView) view.findViewById(R.id.user_can_convert_orders);
                                        userCanConvertOrdersView.setText(detail.getString("total_can_convert_orders"));

                                        TextView userTotalCouponsFeeView = (TextView) view.findViewById(R.id.user_total_coupons_fee);
                                        userTotalCouponsFeeView.setText(detail.getString("total_coupons_fee"));

                                        JSONObject couponDetail = detail.getJSONObject("total_coupons_fee_detail");
                                        if (couponDetail != null) {
                                            TextView userTotalShopCouponsFeeView = (TextView) view.findViewById(R.id.user_total_shop_coupons_fee);
                                            userTotalShopCouponsFeeView.setText(couponDetail.getString("total_shop_coupons_fee"));

                                            TextView userTotalCommonCouponsFeeView = (TextView) view.findViewById(R.id.user_total_common_coupons_fee);
                                            // This reads "total_coupons_fee" from the nested
                                            // coupon detail, which is a different value from the
                                            // same-named key read from detail for the total label.
                                            userTotalCommonCouponsFeeView.setText(couponDetail.getString("total_coupons_fee"));
                                        }

                                    }

                                }
                            });
                        }
                        // Posted even when "res" is null, so a success response without data still
                        // closes the pull header.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ptrFrame.refreshComplete();
                            }
                        });
                    } else {
                        // The toast and refreshComplete are posted separately, and the UI thread
                        // runs them in that order.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
                            }
                        });
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ptrFrame.refreshComplete();
                            }
                        });
                    }
                }
            });
        } catch (IOException e) {
            // If the request throws IOException, no response callback runs, so nothing in this
            // method calls refreshComplete. The error is only logged.
            e.printStackTrace();
        }
    }




}
