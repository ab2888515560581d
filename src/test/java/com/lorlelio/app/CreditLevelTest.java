/*
 * Checks that, after sign-in, the credit screen shows the score 6800分, the 信用优秀 title and each
 * level's rights in order, and that its help menu item opens the bundled help page in the common
 * web view.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CreditLevelTest extends AppTestSupport {

    @Test
    public void creditDetailShowsScoreLevelRightsAndHelpOpensItsPage() {
        signIn(launch(MainActivity.class, new Intent()));
        final CreditLevelActivity credit = launch(CreditLevelActivity.class, new Intent());
        final TextView score = (TextView) credit.findViewById(R.id.credit_level_progress_bar_score);
        waitFor("credit detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "6800分".equals(score.getText().toString());
            }
        });
        assertEquals("信用优秀", ((TextView) credit.findViewById(R.id.credit_level_title)).getText().toString());
        // texts lists the rights view's strings in order: each level name followed by its right.
        assertEquals(Arrays.asList("信用极好", "专属客服，提现优先到账", "信用优秀", "提现 24 小时内到账",
                "信用良好", "每天多摇 1 次", "信用一般", "可以参加每日摇券"),
                texts(credit.findViewById(R.id.credit_level_rights)));

        // Clearing earlier starts makes the help intent the one nextStarted returns.
        shadowOf(credit.getApplication()).clearNextStartedActivities();
        shadowOf(credit).clickMenuItem(R.id.action_credit_level_help);
        Intent help = nextStarted(credit);
        assertEquals(WebViewCommonActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("file:///android_asset/credit_level_help.html", help.getStringExtra("url"));
    }
}
