/*
 * Drives the app's push handling through local broadcasts. After a sign-in, a second launch of the
 * main screen shows the newcomer dialog, and a message broadcast then raises its own dialog. An
 * opened-notification broadcast must start the main screen with its alert and extra carried over,
 * and launching with that intent shows the alert. Each step waits on the one before it, so the
 * order of the steps matters.
 */
package com.lorlelio.app;

import android.content.Intent;

import org.junit.Test;

import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PushTest extends AppTestSupport {

    /**
     * Waits until a dialog shows the given text, then requires the dismiss label "知道了" among the
     * dialog texts, so a dialog without that button fails the test.
     */
    private static void waitForDialog(final String text) {
        waitFor("dialog " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogTexts().contains(text);
            }
        });
        assertTrue(dialogTexts().contains("知道了"));
    }

    @Test
    public void launchAlertAndPushMessagesReachTheOpenScreen() {
        // This first launch exists only to sign in; the newcomer dialog is awaited on the second
        // launch.
        MainActivity first = launch(MainActivity.class, new Intent());
        signIn(first);
        final MainActivity main = launch(MainActivity.class, new Intent());
        waitForDialog("新人专享：每天可以摇 3 次通用返利券！");

        main.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MESSAGE, "今晚八点返利翻倍"));
        waitForDialog("今晚八点返利翻倍");

        main.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_ALERT, "返利已到账")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"order_id\":\"7000000002\"}"));
        // A one-element array lets the anonymous Callable hand the found intent back out, because
        // it can capture only effectively final locals.
        final Intent[] started = new Intent[1];
        waitFor("main screen from the notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = nextStarted(main); // the latest start; older ones (guide, login) are dropped
                // Starts that carry no "jpushAlert" extra are passed over, and polling goes on
                // until the notification's own start appears.
                return started[0] != null && started[0].hasExtra("jpushAlert");
            }
        });
        Intent opened = started[0];
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The JSON extra must arrive as "jpushExtra" exactly as it was broadcast.
        assertEquals("{\"order_id\":\"7000000002\"}", opened.getStringExtra("jpushExtra"));
        // Launching with the started intent replays the screen the user reaches from the
        // notification, which must show its alert.
        launch(MainActivity.class, opened);
        waitForDialog("返利已到账");
    }
}
