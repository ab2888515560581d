/*
 * Signs in, puts a 5 MB file into the cache directory, and opens the user tab. It checks the
 * loaded account details and the cache size shown there. It then toggles the chengren switch and
 * checks that the change is stored in the "guide_open" preferences.
 */
package com.lorlelio.app;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.suke.widget.SwitchButton;

import org.junit.Test;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UserCenterTest extends AppTestSupport {

    @Test
    public void userTabShowsDetailCacheSizeAndStoresAdultSwitch() throws IOException {
        final MainActivity main = launch(MainActivity.class, new Intent());
        signIn(main);
        // 5 × 1024 × 1024 = 5,242,880 bytes, which the tab must show as "5MB".
        FileOutputStream cached = new FileOutputStream(main.getCacheDir() + "/five-mb");
        cached.write(new byte[5 * 1024 * 1024]);
        cached.close();
        main.findViewById(R.id.tab_user).performClick();
        // "Local buyer" is the nick of the signed-in session; once it appears, the other detail
        // fields are read.
        waitFor("user detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView nick = (TextView) main.findViewById(R.id.user_nick);
                return nick != null && "Local buyer".equals(nick.getText().toString());
            }
        });
        assertEquals("信用优秀", ((TextView) main.findViewById(R.id.user_credit_level)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.user_can_convert_orders)).getText().toString());
        assertEquals("20.5", ((TextView) main.findViewById(R.id.user_total_coupons_fee)).getText().toString());
        assertEquals("12.5", ((TextView) main.findViewById(R.id.user_total_shop_coupons_fee)).getText().toString());
        assertEquals("8", ((TextView) main.findViewById(R.id.user_total_common_coupons_fee)).getText().toString());
        assertEquals("5MB", ((TextView) main.findViewById(R.id.user_cache_size)).getText().toString());

        // The flag must start out false, so that the later true can only come from the toggle.
        assertFalse(main.getSharedPreferences("guide_open", Context.MODE_PRIVATE).getBoolean("is_show_chengren", false));
        ((SwitchButton) main.findViewById(R.id.switch_chengren)).toggle();
        // Lets the pending main-looper work run before the preference is read back.
        idleFor(1000);
        assertTrue(main.getSharedPreferences("guide_open", Context.MODE_PRIVATE).getBoolean("is_show_chengren", false));
    }
}
