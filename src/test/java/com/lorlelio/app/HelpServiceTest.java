/*
 * Checks the help and customer-service entries of the user tab after sign-in. The help entry opens
 * HelpActivity with the bundled help page. The service entry starts the chat intent only after a
 * further User.Get, which carries no detail text.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlelio.app.util.Util;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class HelpServiceTest extends AppTestSupport {

    @Test
    public void helpOpensAndCustomerServiceStartsChatAfterImLogin() {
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
        // Clearing earlier starts leaves the help intent as the next one.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.user_help).performClick();
        HelpActivity help = launch(HelpActivity.class, nextStarted(main));
        assertEquals("常见问题", ((TextView) help.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

        main.findViewById(R.id.user_kefu).performClick();
        // The chat starts asynchronously, so the test peeks until an intent is queued before
        // taking it.
        waitFor("chat intent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent chat = nextStarted(main);
        assertEquals("com.alibaba.mobileim.CHAT", chat.getAction());
        assertEquals("placeholder-kefu", chat.getStringExtra("contact_id"));
        assertEquals("在线客服", chat.getStringExtra("show_name"));
        assertEquals(Util.getUserId(), chat.getStringExtra("user_id"));
        // Index 1 is the User.Get sent for the chat, since the first loaded the user detail.
        assertFalse(signedCalls("User.Get").get(1).contains("detail"));
    }
}
