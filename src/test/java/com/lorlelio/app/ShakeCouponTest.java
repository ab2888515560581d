/*
 * Signs in, opens the shake screen, and checks that the remaining-count tip loads as 3. A tap on
 * the shake image must then open the result dialog with a ¥5 coupon and lower the tip to 2.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ShakeCouponTest extends AppTestSupport {

    @Test
    public void shakePageShowsResidueTipAndATapShakesACoupon() {
        signIn(launch(MainActivity.class, new Intent()));
        ShakeCouponActivity shake = launch(ShakeCouponActivity.class, new Intent());
        final TextView tip = (TextView) shake.findViewById(R.id.shake_tip);
        waitFor("residue tip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "今天还可以摇 3 次".equals(tip.getText().toString());
            }
        });

        shake.findViewById(R.id.shake_mao).performClick();
        // Both the result dialog and the lowered count are awaited together, so neither check runs
        // before the other has landed.
        waitFor("shake result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogTexts().contains("摇券结果") && "今天还可以摇 2 次".equals(tip.getText().toString());
            }
        });
        // The dialog must hold both the coupon line and its close button.
        assertTrue(dialogTexts().containsAll(Arrays.asList("恭喜摇到 ¥5 通用返利券", "关闭")));
        assertEquals("今天还可以摇 2 次", tip.getText().toString());
    }
}
