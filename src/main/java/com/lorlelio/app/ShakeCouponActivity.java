/*
 * Requests a shake coupon from the server when the device is shaken hard or the picture is tapped,
 * and shows the result in a dialog and a tip line. Accelerometer events that pass the threshold
 * post SENSOR_SHAKE to the main-thread handler, which calls getShakeCoupon; the isShaking flag
 * drops further requests while one is pending. Network callbacks reach the views only through
 * runOnUiThread. When no user id is stored, onCreate only starts login, so sensorManager stays
 * null and the sensor listener is never registered. While set up, push broadcasts are handed to
 * Util.jpushAction.
 */
package com.lorlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.NormalDialog;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APICoupon;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;
import com.lorlelio.app.util.WaveView;

import java.io.IOException;

public class ShakeCouponActivity extends AppCompatActivity{
    private Toolbar toolbar;
    private WaveView waveView;
    /**
     * True from sending a shake request until its callback finishes or the call throws
     * IOException; getShakeCoupon ignores calls while it is set.
     */
    private boolean isShaking=false;
    private static final int SENSOR_SHAKE = 10;
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and
     * getShakeCoupon is never run from the sensor callback directly.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SENSOR_SHAKE:
                    getShakeCoupon();
                    break;
                default:break;
            }
        }
    };
    /**
     * Registered only in the logged-in branch of onCreate, for the "jpushReveive" action; it
     * forwards the alert and extra strings unchanged.
     */
    BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr=intent.getStringExtra("jpushExtra");
            String alert=intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert,extraStr,ShakeCouponActivity.this);
        }
    };
    public void onDestroy(){
        super.onDestroy();
        // When the login branch ran, the receiver was never registered and unregisterReceiver
        // throws IllegalArgumentException, which this catch absorbs.
        try{
            unregisterReceiver(broadcastReceiver);
        }catch(Exception e){

        }
    }
    private SensorManager sensorManager;// 定义一个SensorManager，用来管理器感应服务。
    private Vibrator vibrator;//android内置的震动器
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake_coupon);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.icon));
        String userId=Util.getUserId();
        // Without a user id nothing below is set up: no views, no tip request, no receiver, and
        // the sensor listener stays off because sensorManager is null.
        if(userId==null||userId.isEmpty()){
            Sdk.login(this,null);
        }else{
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            initToolbar();
            initView();
            initInvite();
            getResidueCoupon();
            registerReceiver(broadcastReceiver, new IntentFilter("jpushReveive"));
        }
    }
    protected void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
        // Registering here and unregistering in onPause keeps shake detection active only while
        // the screen is in the foreground.
        if (sensorManager != null) {//注册监听器
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    protected void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
        if (sensorManager != null) {//取消监听器
            sensorManager.unregisterListener(sensorEventListener);
        }

    }
    private void initInvite() {
        Button bv = (Button) findViewById(R.id.shake_invite);
        bv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShakeCouponActivity.this, InviteActivity.class);
                startActivity(intent);
            }
        });
    }
    /**
     * Fetches the current tip and shows res.tip in the shake_tip view; an absent res or tip leaves
     * the view unchanged, and an IOException is only printed.
     */
    private void getResidueCoupon(){
        APICoupon apiCoupon=new APICoupon();
        try {
            apiCoupon.residueCoupon(new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    JSONObject res=data.getJSONObject("res");
                    if(res!=null){
                        final String shakeTip=res.getString("tip");
                        if(shakeTip!=null){
                            // Posts the text change with runOnUiThread so the view is touched on
                            // the main thread whichever thread the callback uses.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView shakeTipView=(TextView) findViewById(R.id.shake_tip);
                                    shakeTipView.setText(shakeTip);
                                }
                            });
                        }
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Called from both the shake handler and the picture tap, so the flag check makes them share
     * one pending request.
     */
    private void getShakeCoupon(){
        if (!isShaking) {
            MobclickAgent.onEvent(this,"GetNormalCoupon");
            isShaking=true;
            APICoupon apiCoupon=new APICoupon();
            try {
                apiCoupon.shakeCoupon(new APIBase.APICallback() {
                    @Override
                    public void response(JSONObject data) {
                        // A non-null msg is treated as a refusal: it is shown in a "Sorry" dialog
                        // and res is not read.
                        final String shakeMsg=data.getString("msg");
                        if(shakeMsg!=null){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the dialog when the activity is already finishing,
                                    // e.g. after the back arrow was pressed while the request was
                                    // pending.
                                    if (!isFinishing()) {
                                        final NormalDialog dialog = new NormalDialog(ShakeCouponActivity.this);
                                        dialog.title("Sorry").btnNum(1).btnText("关闭").content(shakeMsg).show();
                                        dialog.setOnBtnClickL(new OnBtnClickL() {
                                            @Override
                                            public void onBtnClick() {
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            });
                        }else{
                            // Success path: res.tip fills the result dialog and res.btn_tip
                            // replaces the shake_tip text; each is shown only if present.
                            JSONObject res=data.getJSONObject("res");
                            if(res!=null){
                                final String shakeTip=res.getString("tip");
                                final String shakeBtnTip=res.getString("btn_tip");
                                if(shakeTip!=null){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (!isFinishing()) {
                                                final NormalDialog dialog = new NormalDialog(ShakeCouponActivity.this);
                                                dialog.title("摇券结果").btnNum(1).btnText("关闭").content(shakeTip).show();
                                                dialog.setOnBtnClickL(new OnBtnClickL() {
                                                    @Override
                                                    public void onBtnClick() {
                                                        dialog.dismiss();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                                if(shakeBtnTip!=null){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                                TextView shakeTipView=(TextView) findViewById(R.id.shake_tip);
                                                shakeTipView.setText(shakeBtnTip);
                                        }
                                    });
                                }
                            }
                        }
                        // Clearing the flag here lets the next shake or tap start a new request.
                        isShaking=false;
                    }
                });
            } catch (IOException e) {
                // Without this reset a failed send would leave isShaking true and block every
                // later shake.
                isShaking=false;
                e.printStackTrace();
            }
        }
    }
    private void initWave(){
        waveView = (WaveView) findViewById(R.id.wave_view);
        waveView.setDuration(5000);
        waveView.setSpeed(700);
        waveView.setStyle(Paint.Style.FILL);
        waveView.setColor(Color.WHITE);
        // Maximum wave radius is 70% of screen width, e.g. 1080 px gives (int)756.0 = 756.
        waveView.setMaxRadius((int)(Util.getScreenWidth(this)*0.7));
        waveView.setInterpolator(new LinearOutSlowInInterpolator());
        waveView.start();
    }
    private void initView(){
        Uri uri=Uri.parse("res://com.lorlelio.app/" + R.drawable.shake_mao);
        SimpleDraweeView draweeView =  (SimpleDraweeView) findViewById(R.id.shake_mao);
        ViewGroup.LayoutParams layoutParams = draweeView.getLayoutParams();
        int screenWidth= Util.getScreenWidth(this);
        // Width is 85% of screen width rounded, height 1.09 times that truncated: 1080 px gives
        // 918 by 1000.
        int imgWidth = (int)Math.round(screenWidth * 0.85);
        layoutParams.width = imgWidth;
        layoutParams.height = (int)(imgWidth *1.09);
        draweeView.setLayoutParams(layoutParams);
        draweeView.setAspectRatio(1f);
        draweeView.setImageURI(uri);
        initWave();
        View shakeMaoView=findViewById(R.id.shake_mao);
        // Tapping the picture starts the same request as a shake, as an alternative to shaking.
        shakeMaoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getShakeCoupon();
            }
        });
    }
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] values=event.values;
            float x = values[0]; // x轴方向的重力加速度，向右为正
            float y = values[1]; // y轴方向的重力加速度，向前为正
            float z = values[2]; // z轴方向的重力加速度，向上为正
            // Threshold in m/s² on any single axis; gravity alone is about 9.8, so a phone at rest
            // stays below it and roughly twice gravity is needed.
            int medumValue = 19;
            // For example x = 20.5 triggers, while x = 3, y = 4, z = 9.8 does not.
            if (Math.abs(x) > medumValue || Math.abs(y) > medumValue|| Math.abs(z) > medumValue) {
                vibrator.vibrate(200);//震动，提示用户
                Message msg = new Message();
                msg.what = SENSOR_SHAKE;
                // One strong shake can pass the threshold on several events, posting several
                // messages; those arriving while a request is pending are dropped by isShaking.
                handler.sendMessage(msg);
            }
        }
    };
    private void initToolbar(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The toolbar's own title is cleared before it becomes the action bar; the visible title
        // is then set through Util.setTitle.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Util.setTitle(this,"摇一摇");
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
