/*
 * Wraps the Alibaba Baichuan trade SDK to handle Taobao login and logout and to open item and cart
 * pages. login acts as a toggle: if the user is signed in it calls logout, otherwise it shows the
 * SDK login and registers the new session with the backend through APIUser. That call stores the
 * returned id and sid through Util and sets that id as the JPush alias. logout clears the same
 * stored values, then signs out the IM kit held by MyApplication and restarts the current
 * activity. The two page openers report paid orders to APIOrder, and show a warning dialog when
 * the SDK reports a failure.
 */
package com.lorlelio.app.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.ali.auth.third.core.model.Session;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.page.AlibcBasePage;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.alibaba.baichuan.trade.biz.login.AlibcLogin;
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.IYWLoginService;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.mobileim.channel.event.IWxCallback;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.lorlelio.app.MainActivity;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIOrder;
import com.lorlelio.app.api.APIUser;
import com.lorlelio.app.application.MyApplication;

import java.io.IOException;
import java.util.Map;

/**
 * All methods are static and take the calling Activity, which serves both as the toast context and
 * as the screen to restart or start from; the class keeps no fields of its own.
 */
public class Sdk {
    // 退出登录
    public static void logout(final Activity activity) {
        // 阿里百川退出登录
        AlibcLogin.getInstance().logout(new AlibcLoginCallback() {
            @Override
            public void onFailure(int i, String msg) {
                // Failure only logs, so the stored sid and user id stay and the app still treats
                // the user as signed in.
                Log.i("Logout: ", "退出登录失败(" + i + ") :" + msg);
            }

            @Override
            public void onSuccess(int i) {
                // Stored credentials are cleared only after the SDK confirms logout, so local
                // state never runs ahead of the remote session.
                Util.saveSid(null);
                Util.saveUserId(null);
                // An empty alias detaches this device from the user id that login set as the push
                // alias.
                JPushInterface.setAlias(activity.getApplicationContext(), "", null);
                Util.showToast(activity, "退出登录成功");
                Log.i("Logout: ", "退出登录成功");
                // 淘宝客服退出登录
                YWIMKit kit = MyApplication.getIMkit();
                // The kit is null when the IM client was never signed in; the activity is then
                // restarted at once instead of waiting for an IM callback.
                if (kit != null) {
                    IYWLoginService service = kit.getLoginService();
                    service.logout(new IWxCallback() {
                        @Override
                        public void onSuccess(Object... result) {
                            // Clearing the stored kit makes a later logout take the null branch
                            // and skip the IM step.
                            MyApplication.setIMKit(null);
                            Log.i("Logout: ", "客服退出登录成功");
                            activity.finish();
                            // finish followed by starting the activity's own intent relaunches the
                            // same screen, so it redraws in the logged-out state.
                            activity.startActivity(activity.getIntent());
                        }
                        @Override
                        public void onProgress(int progress) { }
                        @Override
                        public void onError(int code, String info) {
                            // On an IM error the activity is not restarted, even though the
                            // Baichuan logout and the local clearing have already happened.
                            Log.i("Logout: ", "客服退出登录失败(" + code + ") :" + info);
                        }
                    });
                } else {
                    activity.finish();
                    activity.startActivity(activity.getIntent());
                }

            }
        });
    }

    /**
     * intent is the screen to open after a successful login; null means bring MainActivity to the
     * front.
     */
    public static void login(final Activity activity, final Intent intent) {
        // 如果已经登录，注销
        if (AlibcLogin.getInstance() != null && AlibcLogin.getInstance().isLogin()) {
            logout(activity);
        } else { // 如果未登陆，登录
            AlibcLogin.getInstance().showLogin(new AlibcLoginCallback() {
                @Override
                public void onFailure(int i, String s) {
                    Log.i("Login", "登录失败" + i + ") :" + s);
                    // 让 MainActivity最上层
                    Intent mainIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
                    // CLEAR_TOP removes the activities above an existing MainActivity; NEW_TASK is
                    // needed because the start goes through the application context rather than an
                    // Activity.
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.getApplicationContext().startActivity(mainIntent);
                    Util.showToast(activity, "登录失败！");
                }
                @Override
                public void onSuccess(int i) {
                    Log.i("Login", "登录成功");
                    // 获取Session
                    Session session = AlibcLogin.getInstance().getSession();
                    APIUser api = new APIUser();
                    try {
                        // If createUser throws IOException, the trace is only printed and the user
                        // sees no toast.
                        api.createUser(session, new APIBase.APICallback() {
                            @Override
                            public void response(final JSONObject data) {
                                // Null data means the request failed. A msg key means the server
                                // refused, and its text is shown as a long toast posted to the UI
                                // thread.
                                if (data == null) {
                                    Util.showToast(activity, "和服务器通讯出错");
                                } else if (data.getString("msg") != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, data.getString("msg"), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    // Success shape is data.res with id and sid; for example
                                    // {"res":{"id":"42","sid":"abc"}} stores 42 and abc and sets
                                    // push alias 42.
                                    JSONObject json = data.getJSONObject("res");
                                    Util.saveUserId(json.getString("id"));
                                    Util.saveSid(json.getString("sid"));
                                    Util.showToast(activity, "登录成功！");
                                    JPushInterface.setAlias(activity.getApplicationContext(), json.getString("id"), null); // 极光推送 保持唯一性
                                    if (intent != null) {
                                        // CLEAR_TOP on the caller's intent removes the activities
                                        // above its target if the target is already on the stack.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        activity.startActivity(intent);
                                    } else {
                                        // 让 MainActivity最上层
                                        Intent mainIntent = new Intent(activity.getApplicationContext(), MainActivity.class);
                                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        activity.getApplicationContext().startActivity(mainIntent);
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Opens an item detail page in the given WebView and client. isTk is compared with equals, so
     * it must be non-null; only the value "1" attaches affiliate parameters.
     */
    public static void openTkItemByItemId(final Activity activity, String itemId, WebView webView, WebViewClient webViewClient,
                                          String tkPid, String isTk) {

        //显示方式
        AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);
        //页面参数
        AlibcBasePage page = new AlibcDetailPage(itemId);

        //淘客参数
        AlibcTaokeParams taokeParams = null;
        // Cases: isTk "1" with tkPid "123" uses 123; isTk "1" with tkPid null, "0" or empty uses
        // the TKId property; any other isTk leaves taokeParams null, so no affiliate parameters
        // are sent.
        if (isTk.equals("1")) {
            taokeParams = new AlibcTaokeParams();
            if (tkPid != null && !tkPid.equals("0") && !tkPid.isEmpty()) {
                taokeParams.setPid(tkPid);
            } else {
                try {
                    // If reading the property fails, taokeParams is still passed but has no pid
                    // set.
                    taokeParams.setPid(Util.getProperty("TKId", activity));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //单独传授权ID或者传入百川userId
        Map<String, String> exParams = null;
        // The page is shown as H5 in the supplied WebView and client; the callback handles the
        // payment outcome.
        AlibcTrade.show(activity, webView, webViewClient, null, page, showParams, taokeParams, exParams, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {
                Util.showToast(activity, "恭喜您，购买成功！");
                // Only paid orders are reported. The ids are joined with commas, so orders 111 and
                // 222 become "111,222". The response is ignored, so a failed report is neither
                // retried nor shown.
                if (alibcTradeResult.payResult.paySuccessOrders != null && alibcTradeResult.payResult.paySuccessOrders.size() > 0) {
                    APIOrder api = new APIOrder();
                    String ids = Util.join(",", alibcTradeResult.payResult.paySuccessOrders.toArray());
                    try {
                        api.paySuccess(ids, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject back) { }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            @Override
            public void onFailure(int i, String s) {
                // On any SDK failure, a one-button dialog warns that payment made outside the app
                // cannot be tracked for cashback; its button only dismisses it.
                final NormalDialog dialog = new NormalDialog(activity);
                dialog.title("提示").btnNum(1).btnText("关闭").content("您未能完成支付流程，在最返利外付款我们无法追踪订单，无法返现。为了保证正常返现，请在最返利内完成支付流程！").show();
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        }
                );
                Log.i("Open Item", "失败: " + s);
            }
        });
    }

    /**
     * Follows the same flow as openTkItemByItemId but for the cart page, with no WebViewClient and
     * an empty AlibcTaokeParams that has no pid.
     */
    public static void openShoppingCart(final Activity activity, WebView webView) {
        //显示方式
        AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);
        //页面参数
        AlibcBasePage page = new AlibcMyCartsPage();
        //淘客参数
        AlibcTaokeParams taokeParams = new AlibcTaokeParams();
        //单独传授权ID或者传入百川userId
        Map<String, String> exParams = null;
        AlibcTrade.show(activity, webView, null, null, page, showParams, taokeParams, exParams, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(AlibcTradeResult alibcTradeResult) {
                Util.showToast(activity, "恭喜您，购买成功！");
                // Paid orders are reported the same way as on the item page, again ignoring the
                // response.
                if (alibcTradeResult.payResult.paySuccessOrders != null && alibcTradeResult.payResult.paySuccessOrders.size() > 0) {
                    APIOrder api = new APIOrder();
                    String ids = Util.join(",", alibcTradeResult.payResult.paySuccessOrders.toArray());
                    try {
                        api.paySuccess(ids, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject back) { }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            @Override
            public void onFailure(int i, String s) {
                // This is the same warning dialog as the item page; only the log tag below
                // differs.
                final NormalDialog dialog = new NormalDialog(activity);
                dialog.title("提示").btnNum(1).btnText("关闭").content("您未能完成支付流程，在最返利外付款我们无法追踪订单，无法返现。为了保证正常返现，请在最返利内完成支付流程！").show();
                dialog.setOnBtnClickL(
                        new OnBtnClickL() {
                            @Override
                            public void onBtnClick() {
                                dialog.dismiss();
                            }
                        }
                );
                Log.i("Open cart", "失败: " + s);
            }
        });
    }

}
