/*
 * Lets a signed-in user set the Alipay account and payee name for receiving money, and bind a
 * telephone number through an SMS code. Extras in the starting intent prefill the form and decide
 * whether the bound-number section or the enter-number section is shown. The get-code button sends
 * a code and starts a 60-second resend countdown, guarded by isCounting. The confirm button checks
 * the code for that same number, then relaunches this activity with the number added to its
 * intent. Users without a stored id go to Sdk.login and never get the layout.
 */
package com.lorlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.jaeger.library.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APISms;
import com.lorlelio.app.api.APIUser;
import com.lorlelio.app.util.Sdk;
import com.lorlelio.app.util.Util;

import java.io.IOException;

public class SettingActivity extends AppCompatActivity{

    /**
     * True from the moment a code request is sent until the server returns a message or the
     * 60-second countdown ends. While it is true, the get-code button does nothing.
     */
    private  boolean isCounting;
    /**
     * Holds the number captured when a code was requested. Confirmation checks the code against
     * this value, not the current text of the input field.
     */
    private String telephone = "";

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, SettingActivity.this);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // When onCreate found no user id, the receiver was never registered, so
            // unregisterReceiver throws here and the empty catch absorbs it.
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId = Util.getUserId();
        if(userId == null || userId.isEmpty()) {
            // This path sets no content view, builds no views and registers no receiver.
            Sdk.login(this, null);
        } else {
            setContentView(R.layout.activity_setting);

            StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));
            initToolbar();
            initView();
            initClicks();

            registerReceiver(broadcastReceiver,new IntentFilter("jpushReveive"));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Exactly one telephone section becomes visible, chosen by whether the intent carried a
     * non-empty telephone extra; null and empty are treated alike. The Alipay fields are filled
     * only from non-empty extras.
     */
    private void initView() {
        Intent intent = this.getIntent();
        String tel = intent.getStringExtra("telephone");
        String alipay = intent.getStringExtra("alipay");
        String alipayName = intent.getStringExtra("alipay_name");
        EditText alipayView = (EditText) findViewById(R.id.setting_alipay);
        EditText alipayNameView = (EditText) findViewById(R.id.setting_alipay_name);
        if(tel == null  || tel.isEmpty()) {
            View telephoneView = findViewById(R.id.setting_user_no_telephone);
            telephoneView.setVisibility(View.VISIBLE);
        } else {
            View telephoneView = findViewById(R.id.setting_user_with_telephone);
            TextView tView = (TextView) findViewById(R.id.setting_user_telephone);
            tView.setText(tel);
            telephoneView.setVisibility(View.VISIBLE);
        }
        if(alipay != null && !alipay.isEmpty()) {
            alipayView.setText(alipay);
        }
        if(alipayName != null && !alipayName.isEmpty()) {
            alipayNameView.setText(alipayName);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // The toolbar's own title is blanked and the screen title is set through Util.setTitle
        // instead.
        Util.setTitle(this, "收款账号设置");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initClicks() {
        // One APIUser instance serves every tap of the Alipay confirm button.
        final APIUser apiUser = new APIUser();
        View confirmAlipayBtn = findViewById(R.id.setting_confrim_alipay);
        confirmAlipayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at click time, so the request carries the latest text.
                EditText alipayView = (EditText) findViewById(R.id.setting_alipay);
                EditText alipayNameView = (EditText) findViewById(R.id.setting_alipay_name);
                final String alipay = alipayView.getText().toString();
                final String alipayName = alipayNameView.getText().toString();
                // The account is checked first, so with both fields empty only the account prompt
                // appears.
                if(alipay.isEmpty()) {
                    Util.showToast(SettingActivity.this, "请输入支付宝收款账号");
                } else if(alipayName.isEmpty()) {
                    Util.showToast(SettingActivity.this, "请输入收款人姓名");
                } else {
                    try {
                        apiUser.setUserAlipay(alipay, alipayName, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                // A non-empty msg from the server is shown as-is and takes
                                // precedence. Only when msg is absent does code "0" count as
                                // success; any other code with no msg shows nothing.
                                final String msg = data.getString("msg");
                                if(msg != null && !msg.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(SettingActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    if(data.getString("code").equals("0")) {
                                        Util.showToast(SettingActivity.this, "更新成功");
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The keyboard is hidden right after the request is issued, without waiting
                    // for the response, and also after an IOException.
                    Context context = view.getContext();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                }
            }
        });
        // One APISms instance is shared by the confirm-code and get-code buttons.
        final APISms apiSms = new APISms();
        View confirmBtn = findViewById(R.id.setting_confrim_telephone);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText verifyCodeView = (EditText) findViewById(R.id.setting_verify_code);
                final String code = verifyCodeView.getText().toString();
                // Only the get-code button sets telephone, so until a valid number has been
                // entered there this prompt appears.
                if(telephone.isEmpty()) {
                    Util.showToast(SettingActivity.this, "请输入手机号");
                } else if(code.isEmpty()) {
                    Util.showToast(SettingActivity.this, "请输入验证码");
                } else {
                    try {
                        apiSms.checkCode(telephone, code, new APIBase.APICallback() {
                            @Override
                            public void response(JSONObject data) {
                                final String msg = data.getString("msg");
                                if(msg != null && !msg.isEmpty()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(SettingActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    if(data.getString("code").equals("0")) {
                                        // On success the activity finishes and relaunches itself
                                        // with its own intent plus the verified telephone, so
                                        // initView takes the bound-number branch.
                                        finish();
                                        Intent i = getIntent();
                                        i.putExtra("telephone", telephone);
                                        startActivity(i);
                                    }
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Context context = view.getContext();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                }
            }
        });
        View codeBtn = findViewById(R.id.setting_get_code);
        codeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while a request is pending or the countdown is running.
                if(!isCounting) {
                    EditText editTelephone = (EditText) findViewById(R.id.setting_user_input_telephone);
                    telephone = editTelephone.getText().toString();
                    // An invalid number does not start a request and leaves isCounting false.
                    if(!Util.isTelephone(telephone)) {
                        Util.showToast(SettingActivity.this, "请输入正确的手机号");
                    } else {
                        // Set before the request goes out, so a second tap cannot send another
                        // code while this one is pending.
                        isCounting = true;
                        try {
                            apiSms.sendCode(telephone, new APIBase.APICallback() {
                                @Override
                                public void response(JSONObject data) {
                                    final String msg = data.getString("msg");
                                    if(msg != null && !msg.isEmpty()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(SettingActivity.this, msg, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        // A server message means the request is treated as failed,
                                        // so the button unlocks at once without a countdown.
                                        isCounting = false;
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final TextView settingGetCodeView = (TextView) findViewById(R.id.setting_get_code);
                                                settingGetCodeView.setText("重新发送(60)");
                                                // Runs 60000 ms with a 1000 ms interval. It is
                                                // created inside runOnUiThread because a
                                                // CountDownTimer delivers its ticks on the looper of
                                                // the thread that builds it.
                                                CountDownTimer c = new CountDownTimer(60*1000, 1000) {
                                                    @Override
                                                    public void onTick(long millisUntilFinished) {
                                                        // Shows the whole seconds left; for example, 59000
                                                        // ms remaining gives 59000/1000 = 59.
                                                        settingGetCodeView.setText("重新发送("+((int) (millisUntilFinished/1000))+")");
                                                    }

                                                    @Override
                                                    public void onFinish() {
                                                        // After a successful send, this is the only place
                                                        // that unlocks the button, so a new code can be
                                                        // requested at most once every 60 seconds.
                                                        settingGetCodeView.setText("再次发送");
                                                        isCounting = false;
                                                    }
                                                };
                                                c.start();
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }
}
