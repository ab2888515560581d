/*
 * Starts MainActivity the way the home screen does and waits for the device registration and
 * time-fix calls. It then walks the four bottom tabs, checking the toolbar title of each and that
 * the user tab leaves the action bar hidden. A back key press at the end must raise the
 * press-again toast.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestSupport {

    private static Intent launcher() {
        // Action MAIN with category LAUNCHER and an explicit component makes this a home-screen
        // launch rather than a plain new Intent.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lorlelio.app", "com.lorlelio.app.MainActivity");
    }

    @Test
    public void launchInitialisesAppAndSwitchesTabs() {
        final MainActivity main = launch(MainActivity.class, launcher());
        waitFor("device registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The test waits until both signed calls are recorded before it touches the tabs.
                return !signedCalls("Device.Register").isEmpty() && !signedCalls("Device.FixTS").isEmpty();
            }
        });
        TextView title = (TextView) main.findViewById(R.id.toolbar_title);
        assertEquals("精选", title.getText().toString());
        main.findViewById(R.id.tab_market).performClick();
        assertEquals("集市", title.getText().toString());
        main.findViewById(R.id.tab_order).performClick();
        assertEquals("订单", title.getText().toString());
        main.findViewById(R.id.tab_user).performClick();
        assertEquals("用户中心", title.getText().toString());
        // Once the user tab is shown, the support action bar is not showing.
        assertFalse(main.getSupportActionBar().isShowing());

        // onKeyDown is called directly with a back key-down event rather than through a dispatched
        // key.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("再按一次"));
    }
}
