/*
 * Follows a signed-out user through sign-in from the user tab and back out through logout. Tapping
 * the user tab creates the account with a User.Create call carrying the local buyer id, then
 * returns to MainActivity. That return intent is relaunched to show the user detail. Its logout
 * button asks for confirmation, and once confirmed sends User.Logout with the old sid and clears
 * the stored sid and user id.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorlelio.app.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestSupport {

    @Test
    public void userTabSignsInAndLogoutSignsOut() {
        MainActivity first = launch(MainActivity.class, new Intent());
        // Drops the start already recorded by the launch, so that started() below finds the one
        // the tab click makes.
        nextStarted(first);
        first.findViewById(R.id.tab_user).performClick();
        Intent back = started(first, MainActivity.class);
        // The sid is read now because logout clears it, and the User.Logout call must still carry
        // this value.
        final String sid = Util.getSid();
        assertEquals("10001", Util.getUserId());
        assertTrue(signedCalls("User.Create").get(0).contains("\"buyer_id\":\"local-buyer-1\""));
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        final MainActivity main = launch(MainActivity.class, back);
        main.findViewById(R.id.tab_user).performClick();
        waitFor("user detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView nick = (TextView) main.findViewById(R.id.user_nick);
                return nick != null && "Local buyer".equals(nick.getText().toString());
            }
        });
        final TextView nick = (TextView) main.findViewById(R.id.user_nick);
        main.findViewById(R.id.user_logout).performClick();
        assertTrue(dialogTexts().contains("是否退出登录?"));
        ArrayList<View> ok = new ArrayList<>();
        // The dialog's confirm button is found by its text 确定 in the decor view and clicked
        // directly.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        waitFor("logout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the null sid and the reset nick label are awaited before the remaining
                // checks run.
                return Util.getSid() == null && "点击登录".equals(nick.getText().toString());
            }
        });
        assertNull(Util.getUserId());
        assertTrue(signedCalls("User.Logout").get(0).contains("\"sid\":\"" + sid + "\""));
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
    }
}
