/*
 * Checks the order detail screen for order 7000000004: the order row with price and rebate, the
 * progress steps, the recommended items and the cash-out flow. An Alipay account is set first so
 * that the cash-out tip can name it. Confirming must lead to exactly one Order.Convert call and a
 * result dialog. The other tests make the recommend reply lack items or fail, or the detail lack
 * item_id. Each then uses detailShown to check that the order row still appears.
 */
package com.lorlelio.app;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIUser;
import com.lorlelio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrderDetailTest extends AppTestSupport {

    @Test
    public void orderDetailShowsStepsRecommendationsAndConvertsTheOrder() throws Exception {
        signIn(launch(MainActivity.class, new Intent()));
        final JSONObject[] set = new JSONObject[1];
        // The account and name set here reappear verbatim in the cash-out tip and in the result
        // dialog.
        new APIUser().setUserAlipay("buyer@example.com", "张三", new APIBase.APICallback() {
            @Override
            public void response(JSONObject data) {
                set[0] = data;
            }
        });
        final OrderDetailActivity detail = launch(OrderDetailActivity.class, new Intent().putExtra("order_id", "7000000004"));
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.order_detail_item_recommend_list);
        waitFor("detail and recommendations", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // set[0] is awaited as well, so the account is stored before the cash-out tip is
                // read.
                return set[0] != null && list.getAdapter() != null && row(list, 1) != null
                        && detail.findViewById(R.id.order_detail_convert_button) != null;
            }
        });
        assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("韩版修身显瘦连衣裙 秋季新款", "7000000004", "129.9", "25.98")));
        // indexOfSubList requires the three texts to sit next to each other in this order, so
        // 25.98 must come right after 返利￥.
        assertTrue(Collections.indexOfSubList(texts(row(list, 0)), Arrays.asList("返利￥", "25.98", "最高可提现￥")) >= 0);
        ViewGroup steps = (ViewGroup) detail.findViewById(R.id.order_detail_steps);
        for (int i = 0; i < steps.getChildCount(); i++) {
            TextView badge = (TextView) ((ViewGroup) steps.getChildAt(i)).getChildAt(0);
            // Badges of steps 1 to 3 must have white text, and badges of any later step must not.
            assertEquals("step " + (i + 1), i < 3, badge.getCurrentTextColor() == Color.WHITE);
        }
        assertTrue(texts(row(list, 1)).contains("法式复古碎花连衣裙 长款"));

        detail.findViewById(R.id.order_detail_convert_button).performClick();
        waitFor("convert tip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogTexts().contains("本单可提现 ¥25.98，将打款到支付宝 buyer@example.com（张三）。");
            }
        });
        ArrayList<View> confirm = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(confirm, "确认提现", View.FIND_VIEWS_WITH_TEXT);
        // Of the views whose text matches 确认提现, the last one found is clicked.
        confirm.get(confirm.size() - 1).performClick();
        waitFor("convert result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogTexts().containsAll(Arrays.asList("温馨提示",
                        "提现申请已提交，¥25.98 将在 3 个工作日内打款到支付宝 buyer@example.com"));
            }
        });
        // Exactly one Order.Convert call, so the confirm tap was sent once.
        assertEquals(1, signedCalls("Order.Convert").size());
    }

    @Test
    public void orderDetailShowsWhenRecommendationsHaveNoItems() {
        signIn(launch(MainActivity.class, new Intent()));
        StubServer.editNext("Item.Recommend", r -> { r.getJSONObject("res").remove("items"); return r; });
        detailShown(launch(OrderDetailActivity.class, new Intent().putExtra("order_id", "7000000004")));
    }

    @Test
    public void orderDetailShowsWhenRecommendationsFailOrItemIdIsMissing() {
        signIn(launch(MainActivity.class, new Intent()));
        // The replacement reply carries code 50000 and no res in place of the recommend result.
        StubServer.editNext("Item.Recommend", r -> JSONObject.parseObject("{\"code\":50000,\"msg\":\"服务器内部错误\"}"));
        detailShown(launch(OrderDetailActivity.class, new Intent().putExtra("order_id", "7000000004")));
        // The second launch leaves the recommend reply unedited and removes item_id from the order
        // detail instead.
        StubServer.editNext("Order.Detail", r -> { r.getJSONObject("res").remove("item_id"); return r; });
        detailShown(launch(OrderDetailActivity.class, new Intent().putExtra("order_id", "7000000004")));
    }

    private static void detailShown(OrderDetailActivity detail) {
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.order_detail_item_recommend_list);
        // Only row 0, the order itself, is awaited; nothing is required of the recommendation
        // rows.
        waitFor("the order detail", () -> list.getAdapter() != null && row(list, 0) != null
                && texts(row(list, 0)).containsAll(Arrays.asList("韩版修身显瘦连衣裙 秋季新款", "7000000004")));
    }
}
