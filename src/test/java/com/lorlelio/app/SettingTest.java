/*
 * Walks through the settings screen after sign-in. The screen is opened from the user tab, and a
 * malformed phone number is refused locally. A valid number is bound with the code StubServer
 * issued for it, and an alipay account is saved whose value must reach the signed User.SetAlipay
 * call. signedCalls returns one string per signed call of a method, so an empty result proves that
 * no request left the app.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlelio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingTest extends AppTestSupport {

    @Test
    public void bindsPhoneWithServerCodeAndSetsAlipay() {
        final MainActivity main = launch(MainActivity.class, new Intent());
        signIn(main);
        main.findViewById(R.id.tab_user).performClick();
        waitFor("user detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView nick = (TextView) main.findViewById(R.id.user_nick);
                return nick != null && "Local buyer".equals(nick.getText().toString());
            }
        });
        // Earlier starts are cleared, so nextStarted returns the intent started by the setting
        // click.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.user_setting).performClick();
        SettingActivity setting = launch(SettingActivity.class, nextStarted(main));

        EditText tel = (EditText) setting.findViewById(R.id.setting_user_input_telephone);
        // Ten digits, which the app must refuse with a toast and without sending Sms.SendCode.
        tel.setText("1380013800");
        setting.findViewById(R.id.setting_get_code).performClick();
        // Runs the pending main-looper work so that the toast exists before it is read.
        idleFor(0);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(signedCalls("Sms.SendCode").isEmpty());

        // Eleven digits, which the app accepts and sends.
        tel.setText("13800138000");
        setting.findViewById(R.id.setting_get_code).performClick();
        waitFor("sms code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the server has issued a code for this number; the code is then typed
                // in.
                return StubServer.smsCode("13800138000") != null;
            }
        });
        ((EditText) setting.findViewById(R.id.setting_verify_code)).setText(StubServer.smsCode("13800138000"));
        setting.findViewById(R.id.setting_confrim_telephone).performClick();
        // The screen is relaunched, so the bound phone number is read from a fresh instance.
        setting = launch(SettingActivity.class, restarted(setting));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.setting_user_with_telephone).getVisibility());
        assertEquals("13800138000", ((TextView) setting.findViewById(R.id.setting_user_telephone)).getText().toString());

        ((EditText) setting.findViewById(R.id.setting_alipay)).setText("buyer@example.com");
        ((EditText) setting.findViewById(R.id.setting_alipay_name)).setText("张三");
        setting.findViewById(R.id.setting_confrim_alipay).performClick();
        waitFor("alipay saved", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "更新成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The first SetAlipay call must carry the alipay field exactly as it was typed.
        assertTrue(signedCalls("User.SetAlipay").get(0).contains("\"alipay\":\"buyer@example.com\""));
    }
}
