/*
 * Sets up the app process at start. It stores the application as a static Context and initialises
 * image loading, push, the Taobao trade SDK, analytics and sharing, the IM kit and hot patching,
 * with keys and IDs read through Util.getProperty. Device registration waits for the trade SDK's
 * asynchronous success callback, and the push alias is set five seconds later through a Handler
 * created on the thread running onCreate. attachBaseContext runs before onCreate and installs
 * MultiDex so that classes in secondary dex files can load. The static getters expose the Context
 * and an IM kit that only setIMKit assigns; onCreate never sets it.
 */
package com.lorlelio.app.application;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.alibaba.baichuan.trade.biz.core.taoke.AlibcTaokeParams;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.mobileim.YWAPI;
import com.alibaba.mobileim.YWIMKit;
import com.alibaba.wxlib.util.SysUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIDevice;
import com.lorlelio.app.util.Util;

import java.io.IOException;

public class MyApplication extends MultiDexApplication { // 继承 MultiDexApplication

    /**
     * Assigned in onCreate, so getContext returns null before the application has been created.
     */
    private static Context instance;
    /**
     * Written only through setIMKit and null until some caller sets it.
     */
    private static YWIMKit iMKit;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that code run later in onCreate, or from its callbacks, can reach the
        // Context through getContext.
        instance = this;

        //初始化图片插件
        Fresco.initialize(this);

        /*
         * 获取 API 客户端
         */
        final APIDevice apiDevice = new APIDevice();
        apiDevice.fixTS(); // 修复时间和 Server 端差异

        JPushInterface.init(this);

        // 设置淘宝客 PID
        final AlibcTaokeParams taokeParams = new AlibcTaokeParams();
        try {
            // If the property can't be read, the IOException is only logged and the PID stays
            // unset, but the SDK init below still runs.
            taokeParams.setPid(Util.getProperty("TKId", this));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 初始化淘宝 SDK
        AlibcTradeSDK.asyncInit(this, new AlibcTradeInitCallback() {
            @Override
            public void onSuccess() {
                Log.i("淘宝SDK: ", "淘宝SDK初始化成功");
                // The PID is applied only after the asynchronous init succeeds, and taokeParams is
                // final so this callback can capture it.
                AlibcTradeSDK.setTaokeParams(taokeParams);
                // Registration happens only on this success path, so when the trade SDK fails to
                // initialise, no device registration is sent during this launch.
                try {
                    // 注册设备
                    apiDevice.registerDevice(null, new APIBase.APICallback() {
                        @Override
                        public void response(JSONObject data) {
                            Log.i("Register device", data.toString());
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // Only the message is logged; the failure code is dropped.
                Log.i("淘宝SDK: ", msg);
            }
        });

        // 将用户 ID 设置到极光推送
        final Handler handler = new Handler();
        // The user ID is read when the runnable runs, not when onCreate runs, and null becomes an
        // empty string, so setAlias always gets a non-null alias.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String userId = Util.getUserId();
                if (userId == null) userId = "";
                JPushInterface.setAlias(MyApplication.this, userId, null);
            }
        };
        final long delay = 5000;
        handler.postDelayed(runnable, delay);

        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL); // 友盟设置统计场景
        UMShareAPI.get(this); // 友盟注册第三方

        try {
            // Both pairs share one try, so an IOException while reading the first pair skips the
            // second pair as well.
            PlatformConfig.setWeixin(Util.getProperty("UmengWxKey", this), Util.getProperty("UmengWxSecret", this));
            PlatformConfig.setQQZone(Util.getProperty("UmengQqKey", this), Util.getProperty("UmengQqSecret", this));
        } catch (IOException e) {
            e.printStackTrace();
        }

        //初始化IMKit环境
        SysUtil.setApplication(this);
        //tcmsservice进程中不执行初始化
        if (!SysUtil.isTCMSServiceProcess(this)) {
            //仅在主进程初始化IMKit
            if (SysUtil.isMainProcess()) {
                try {
                    // Runs only in the main process; any other process that is not the TCMS
                    // service skips the IM init and goes straight to hot-patch setup.
                    YWAPI.init(this, Util.getProperty("BCAPPKey", this));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 初始化热更新插件
            try {
                // The context, version name and AES key are set before initialize(); a failure
                // while reading the key skips both initialize and the patch query, since both sit
                // in this try.
                SophixManager.getInstance().setContext(this)
                        .setAppVersion(Util.getVersionName(this))
                        .setAesKey(Util.getProperty("HotFixAESKey", this))
                        .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                            // Code 1 prints the loaded patch version, 12 is ignored, 13 clears
                            // stored patches, and any other code is printed with all its details.
                            @Override
                            public void onLoad(int mode, int code, String info, int handlePatchVersion) {
                                // 补丁加载回调通知
                                if (code == 1) {
                                    System.out.println("HotFix: success - " + handlePatchVersion);
                                } else if (code == 12) {
                                    // code 12 不做处理
                                } else if (code == 13) {
                                    SophixManager.getInstance().cleanPatches();
                                } else {
                                    // 其它错误信息
                                    System.out.println("HotFix: mode: " + mode + " code: " + code + " info: " + info + " patch version: " + handlePatchVersion);
                                }
                            }
                        }).initialize();
                // Only queried once initialize() has run.
                SophixManager.getInstance().queryAndLoadNewPatch();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must come after super.attachBaseContext, because MultiDex.install needs the base context
        // to be attached.
        MultiDex.install(this); // 将当前的Context 安装到MultiDex 里
    }

    public static Context getContext() {
        return instance;
    }

    public static YWIMKit getIMkit() {
        return iMKit;
    }

    /**
     * Whoever sets the kit must do so before getIMkit is used, or callers get null.
     */
    public static void setIMKit(YWIMKit im) {
        iMKit = im;
    }

}
