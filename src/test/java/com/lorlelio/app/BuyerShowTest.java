/*
 * Drives the buyer-show screens end to end under Robolectric against the local stub server. The
 * tests cover listing shows from an item page, liking, commenting and deleting in the detail
 * screen, publishing with a camera photo or picked files, paging the order list and refreshing
 * rows. Each test launches activities through the AppTestSupport helpers and follows the intents a
 * screen starts, via nextStarted, before launching the next screen by hand. Every test but the
 * refresh test signs in first. StubServer.editNext bends a single upcoming reply, and signedCalls
 * is read afterwards to check what the app sent. The two private helpers supply a restarted detail
 * screen and a form that already holds n photos.
 */
package com.lorlelio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.lorlelio.app.api.APIBuyerShow;
import com.lorlelio.app.api.APIOrder;
import com.lorlelio.app.entity.BuyerShowEntity;
import com.lorlelio.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import in.srain.cube.views.ptr.PtrFrameLayout;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BuyerShowTest extends AppTestSupport {

    @Test
    public void itemPageListsItsShowsLikesOneAndOpensIt() {
        // The item page is launched directly with link-style extras; buyer_show_num "2" matches
        // the two shows the list below must reach.
        ItemWebViewActivity item = launch(ItemWebViewActivity.class, new Intent().putExtra("item_id", "520101")
                .putExtra("is_tk", "1").putExtra("tk_pid", "0").putExtra("fanli", "20").putExtra("fanli_fee", "26.0")
                .putExtra("buyer_show_num", "2"));
        signIn(item);
        shadowOf(item).clickMenuItem(R.id.action_buyer_show);
        // Under Robolectric the menu click only records an intent, so the list screen is created
        // by launching that intent here.
        BuyerShowActivity shows = launch(BuyerShowActivity.class, nextStarted(item));
        final RecyclerView list = (RecyclerView) shows.findViewById(R.id.rv_buyer_show_list);
        // The wait checks the adapter size and a bound row together, because row returns null
        // until the RecyclerView has laid that position out.
        waitFor("the item's shows", () -> ((BaseQuickAdapter) list.getAdapter()).getData().size() == 2
                && row(list, 1) != null);
        assertTrue(texts(row(list, 1)).contains("第二次回购了，换了个颜色，返利到账很快。"));
        // Row 0 is show 4 with two likes, and the like and open checks below all act on it.
        final View first = row(list, 0);
        assertTrue(texts(first).contains("面料很舒服，版型显瘦，颜色和图片一样，推荐！"));
        assertEquals("2", ((TextView) first.findViewById(R.id.buyer_show_like_num)).getText().toString());

        tap(list, first.findViewById(R.id.buyer_show_like));
        // The count is re-read from row 0 on each poll, since the row view may be rebound; it must
        // go from 2 to 3.
        waitFor("the like", () -> "3".equals(
                ((TextView) row(list, 0).findViewById(R.id.buyer_show_like_num)).getText().toString()));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.buyer_show_like_icon).getVisibility());
        // The like request body is JSON with show_id as a string, so the match uses the quoted
        // form.
        assertTrue(signedCalls("Buyershow.Like").get(0).contains("\"show_id\":\"4\""));

        tap(list, row(list, 0).findViewById(R.id.buyer_show_content));
        Intent detail = nextStarted(shows);
        assertEquals(BuyerShowDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("4", detail.getStringExtra("buyer_show_id"));
        // The liked state travels as the string "true", and it reflects the like made above.
        assertEquals("true", detail.getStringExtra("liked"));
    }

    @Test
    public void detailCommentsLikesOpensItemAndDeletesOwnShow() throws Exception {
        BuyerShowActivity shows = launch(BuyerShowActivity.class, new Intent());
        signIn(shows);
        final AtomicBoolean published = new AtomicBoolean();
        // Publishes the user's own show straight through the API, for order 7000000004 with no
        // images; a non-null reply without msg counts as success.
        new APIBuyerShow().publish("7000000004", "裙子很合身，颜色也好看", "",
                data -> published.set(data != null && data.getString("msg") == null));
        waitFor("own show published", () -> published.get());
        // A fresh list screen is needed so that the newly published show is fetched.
        shows = launch(BuyerShowActivity.class, new Intent());
        final RecyclerView list = (RecyclerView) shows.findViewById(R.id.rv_buyer_show_list);
        waitFor("own show listed", () -> row(list, 0) != null && texts(row(list, 0)).contains("裙子很合身，颜色也好看"));
        tap(list, row(list, 0).findViewById(R.id.buyer_show_content));
        BuyerShowDetailActivity detail = launch(BuyerShowDetailActivity.class, nextStarted(shows));

        ((EditText) detail.findViewById(R.id.buyer_show_detail_comment)).setText("尺码偏大吗？");
        // Confirming a comment restarts the detail screen, so every later step uses the activity
        // that reopened returns.
        detail.findViewById(R.id.buyer_show_detail_confirm_comment).performClick();
        detail = reopened(detail);
        final RecyclerView comments = (RecyclerView) detail.findViewById(R.id.rv_buyer_show_detail_comment);
        // Row 0 of the comment list is the detail header, so the new comment is expected at row 1.
        waitFor("the comment listed", () -> row(comments, 1) != null && texts(row(comments, 1)).contains("尺码偏大吗？"));
        detail.findViewById(R.id.buyer_show_detail_like).performClick();
        detail = reopened(detail);
        final ViewGroup likers = (ViewGroup) detail.findViewById(R.id.buyer_show_detail_header_like_avatar);
        // One child in the likers strip is the signed-in user's avatar after the like.
        waitFor("own avatar among the likers", () -> likers.getChildCount() == 1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buyer_show_detail_like_icon).getVisibility());
        // A second tap on the same control unlikes: the empty icon shows and exactly one
        // Buyershow.Dislike goes out.
        detail.findViewById(R.id.buyer_show_detail_like).performClick();
        detail = reopened(detail);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buyer_show_detail_like_icon_empty).getVisibility());
        assertEquals(1, signedCalls("Buyershow.Dislike").size());

        detail.findViewById(R.id.buyer_show_detail_item).performClick();
        // detail is reassigned above, so the lambdas need this final copy.
        final BuyerShowDetailActivity last = detail;
        // The poll repeats nextStarted until an ItemWebViewActivity intent for item 520101
        // appears, because the start can follow a server reply.
        waitFor("the item page", () -> {
            Intent next = nextStarted(last);
            return next != null && "520101".equals(next.getStringExtra("item_id"))
                    && next.getComponent().getClassName().equals(ItemWebViewActivity.class.getName());
        });
        // The delete control shows for the user's own show; deleting finishes the screen with
        // result code 1 after one Buyershow.Delete.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buyer_show_detail_garbage).getVisibility());
        detail.findViewById(R.id.buyer_show_detail_garbage).performClick();
        waitFor("the delete", () -> last.isFinishing());
        assertEquals(1, shadowOf(detail).getResultCode());
        assertEquals(1, signedCalls("Buyershow.Delete").size());
    }

    @Test
    public void publishesAShowWithATakenPhoto() throws Exception {
        BuyerShowActivity shows = launch(BuyerShowActivity.class, new Intent());
        signIn(shows);
        shows.findViewById(R.id.buyer_show_publish).performClick();
        BuyerShowOrderListActivity orders = launch(BuyerShowOrderListActivity.class, nextStarted(shows));
        final RecyclerView list = (RecyclerView) orders.findViewById(R.id.rv_buyer_show_order_list);
        waitFor("the orders", () -> row(list, 0) != null);
        tap(list, row(list, 0));
        final BuyerShowFormActivity form = launch(BuyerShowFormActivity.class, nextStarted(orders));

        // Camera permission is granted before the tap, so the tap reaches the photo-source dialog.
        shadowOf(form.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        form.findViewById(R.id.buyer_show_form_take_photo).performClick();
        idleFor(100);
        ArrayList<View> found = new ArrayList<>();
        // The 拍照 option is found by its text and chosen through its parent ListView at position 0.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, "拍照", View.FIND_VIEWS_WITH_TEXT);
        ((ListView) found.get(0).getParent()).performItemClick(found.get(0), 0, 0);
        Intent camera = nextStarted(form);
        // The camera intent names its output file in EXTRA_OUTPUT; a 64×64 red JPEG at quality 90
        // is written there before RESULT_OK is delivered.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap shot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(photo);
        shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        final ViewGroup photos = (ViewGroup) form.findViewById(R.id.buyer_show_form_images);
        waitFor("the photo on the form", () -> photos.getChildCount() == 1);

        ((EditText) form.findViewById(R.id.buyer_show_form_content)).setText("收到货很满意，拍给大家看看");
        form.findViewById(R.id.buyer_show_form_publish).performClick();
        waitFor("the publish", () -> form.isFinishing());
        shows = launch(BuyerShowActivity.class, new Intent());
        final RecyclerView again = (RecyclerView) shows.findViewById(R.id.rv_buyer_show_list);
        waitFor("the new show listed", () -> row(again, 0) != null
                && texts(row(again, 0)).contains("收到货很满意，拍给大家看看"));
        // The listed image URL must point at the stub server's /files/ path, and its last segment
        // must appear in the Publish request.
        String url = ((BuyerShowEntity) ((BaseQuickAdapter) again.getAdapter()).getItem(0)).getImages().get(0);
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains("/files/"));
        assertTrue(signedCalls("Buyershow.Publish").get(0).contains(url.substring(url.lastIndexOf('/') + 1)));
        // Downloading that URL must return exactly the photo file's bytes.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()
                .body().bytes();
        assertArrayEquals(Files.readAllBytes(photo.toPath()), served);
    }

    /** The detail screen restarts itself after a comment or a like: waits for that and opens the new one. */
    private static BuyerShowDetailActivity reopened(final BuyerShowDetailActivity old) {
        // restarted(old) yields the intent the old screen restarted with; waiting for row 0, the
        // header, ensures the new screen has loaded before callers read it.
        BuyerShowDetailActivity detail = launch(BuyerShowDetailActivity.class, restarted(old));
        final RecyclerView comments = (RecyclerView) detail.findViewById(R.id.rv_buyer_show_detail_comment);
        waitFor("the detail header", () -> row(comments, 0) != null);
        return detail;
    }

    @Test
    public void aFailedPhotoUploadLetsThePublishBeTappedAgain() throws Exception {
        final BuyerShowFormActivity form = formWithPhotos(1);
        // Only the next upload reply is replaced by null, so the first tap fails and the second
        // uploads normally.
        StubServer.editNext("/qiniu/upload", r -> null);
        form.findViewById(R.id.buyer_show_form_publish).performClick();
        // The retry relies on isPublishing being false again, so the wait covers it as well as the
        // toast.
        waitFor("the upload failure", () -> "上传图片错误，请重试".equals(ShadowToast.getTextOfLatestToast())
                && !form.isPublishing);
        form.findViewById(R.id.buyer_show_form_publish).performClick();
        waitFor("the publish", () -> form.isFinishing());
    }

    @Test
    public void aDeletedUploadedPhotoIsNotPublished() throws Exception {
        final BuyerShowFormActivity form = formWithPhotos(2);
        // With two photos, the first upload reply passes through unchanged and the second becomes
        // an empty object, which the form reports as a failure.
        StubServer.editNext("/qiniu/upload", r -> r);
        StubServer.editNext("/qiniu/upload", r -> new JSONObject());
        form.findViewById(R.id.buyer_show_form_publish).performClick();
        waitFor("the second upload's failure", () -> "上传图片错误，请重试".equals(ShadowToast.getTextOfLatestToast())
                && !form.isPublishing);
        ((ViewGroup) form.findViewById(R.id.buyer_show_form_images)).getChildAt(0).performClick();
        ArrayList<View> ok = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
        ok.get(ok.size() - 1).performClick();
        form.findViewById(R.id.buyer_show_form_publish).performClick();
        waitFor("the publish", () -> form.isFinishing());
        // The expected images value is the lowercase hex SHA-1 of "photo 2", two digits per byte
        // for 40 characters, so the removed first photo must be absent even though its upload
        // succeeded.
        StringBuilder second = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest("photo 2".getBytes("UTF-8"))) {
            second.append(String.format("%02x", b));
        }
        assertEquals(second.toString(), JSONObject.parseObject(signedCalls("Buyershow.Publish").get(0)).getString("images"));
    }

    @Test
    public void showItemWithoutPriceShowsAnErrorAndOpensNoPage() {
        BuyerShowActivity shows = launch(BuyerShowActivity.class, new Intent());
        signIn(shows);
        final RecyclerView list = (RecyclerView) shows.findViewById(R.id.rv_buyer_show_list);
        waitFor("the shows", () -> row(list, 0) != null);
        tap(list, row(list, 0).findViewById(R.id.buyer_show_content));
        final BuyerShowDetailActivity detail = launch(BuyerShowDetailActivity.class, nextStarted(shows));
        final RecyclerView comments = (RecyclerView) detail.findViewById(R.id.rv_buyer_show_detail_comment);
        waitFor("the detail header", () -> row(comments, 0) != null);
        // The header has already loaded, so only the item tap meets the Item.GetInfo reply that
        // lacks wap_price.
        StubServer.editNext("Item.GetInfo", r -> { r.getJSONObject("res").remove("wap_price"); return r; });
        detail.findViewById(R.id.buyer_show_detail_item).performClick();
        waitFor("the error", () -> "和服务器通讯出错。".equals(ShadowToast.getTextOfLatestToast()));
        assertNotStarted(detail, ItemWebViewActivity.class);
    }

    @Test
    public void orderListPagesOnAndRetriesAFailedPage() throws Exception {
        BuyerShowActivity shows = launch(BuyerShowActivity.class, new Intent());
        signIn(shows);
        final AtomicBoolean paid = new AtomicBoolean();
        // Paying eight more orders gives fourteen in all: a first page of 10, then 4 more, as the
        // waits check.
        new APIOrder().paySuccess("8000000001,8000000002,8000000003,8000000004,8000000005,8000000006,8000000007,8000000008",
                data -> paid.set(data.getString("msg") == null));
        waitFor("fourteen orders", () -> paid.get());
        BuyerShowOrderListActivity orders = launch(BuyerShowOrderListActivity.class, new Intent());
        final RecyclerView list = (RecyclerView) orders.findViewById(R.id.rv_buyer_show_order_list);
        final BaseQuickAdapter adapter = (BaseQuickAdapter) list.getAdapter();
        waitFor("the first page", () -> adapter.getData().size() == 10);
        // The next Order.Get becomes a code 50000 error, so the second page fails; 10 is the
        // position just past the first page's ten rows.
        StubServer.editNext("Order.Get", r -> JSONObject.parseObject("{\"code\":50000,\"msg\":\"服务器内部错误\"}"));
        failedPage(list, 10, (PtrFrameLayout) orders.findViewById(R.id.buyer_show_order_list_swipe_layout));
        retry(list, 10);
        waitFor("the second page", () -> adapter.getData().size() == 14);
    }

    /** A signed-in form for an order, with photos "photo 1" .. "photo n" picked. */
    private static BuyerShowFormActivity formWithPhotos(int n) throws Exception {
        // A list screen is launched only to sign in; the form is then opened directly with its
        // order extras.
        signIn(launch(BuyerShowActivity.class, new Intent()));
        BuyerShowFormActivity form = launch(BuyerShowFormActivity.class, new Intent().putExtra("order_id", "7000000004")
                .putExtra("title", "韩版修身显瘦连衣裙 秋季新款").putExtra("paid_fee", "129.9").putExtra("pic_url", ""));
        ArrayList<TImage> picked = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            // Each temp file holds "photo i", so every photo differs in content and in any digest
            // of it.
            File photo = File.createTempFile("photo", ".jpg");
            Files.write(photo.toPath(), ("photo " + i).getBytes("UTF-8"));
            picked.add(new TImage(photo.getPath()));
        }
        // takeSuccess receives the picked images directly, as the photo picker's result would
        // arrive.
        form.takeSuccess(new TResult(picked));
        ((EditText) form.findViewById(R.id.buyer_show_form_content)).setText("收到货很满意，拍给大家看看");
        return form;
    }

    @Test
    public void refreshedShowWithoutImagesOrAKnownLevelKeepsNothingOfTheRowBefore() {
        BuyerShowActivity shows = launch(BuyerShowActivity.class, new Intent());
        final RecyclerView list = (RecyclerView) shows.findViewById(R.id.rv_buyer_show_list);
        // The first show must be bound with two images, so that the refresh has earlier state to
        // clear.
        waitFor("the shows", () -> row(list, 0) != null
                && ((ViewGroup) row(list, 0).findViewById(R.id.buyer_show_images_1)).getChildCount() == 2);
        // The next Buyershow.Get gives the first show no images and a credit level outside the
        // known ones.
        StubServer.editNext("Buyershow.Get", r -> {
            JSONObject show = r.getJSONObject("res").getJSONArray("data").getJSONObject(0);
            show.put("images", new JSONArray());
            show.put("credit_level", "信用较差");
            return r;
        });
        PtrFrameLayout ptr = (PtrFrameLayout) shows.findViewById(R.id.buyer_show_swipe_layout);
        pullDown(ptr);
        idleFor(1000);
        waitFor("the refreshed show", () -> texts(row(list, 0)).contains("信用较差"));
        View first = row(list, 0);
        // The image container must be emptied, not keep the old two views, and the badge falls
        // back to the credit_normal colour.
        assertEquals(0, ((ViewGroup) first.findViewById(R.id.buyer_show_images_1)).getChildCount());
        assertEquals(ContextCompat.getColor(shows, R.color.credit_normal),
                ((GradientDrawable) first.findViewById(R.id.buyer_show_credit_level).getBackground()).getColor().getDefaultColor());
    }
}
