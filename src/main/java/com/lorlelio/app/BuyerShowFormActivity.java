/*
 * Lets the user write a buyer show for one order, attach up to six photos and publish it. The
 * order's id, title, price and picture arrive as intent extras and fill the header. Photos picked
 * by camera or gallery come back through takeSuccess, which appends each to images and adds a
 * deletable square tile for it. Publishing checks the text length, then uploadImages sends the
 * photos to Qiniu one at a time, collecting their hashes in imageKeys. After that, publish sends
 * the order id, the text and the joined hashes. isPublishing blocks repeated taps across this
 * whole chain.
 */
package com.lorlelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.flyco.dialog.widget.NormalDialog;
import com.jaeger.library.StatusBarUtil;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.lorlelio.app.api.APIBase;
import com.lorlelio.app.api.APIBuyerShow;
import com.lorlelio.app.util.LinearLineWrapLayout;
import com.lorlelio.app.util.Qiniu;
import com.lorlelio.app.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BuyerShowFormActivity extends TakePhotoActivity{
    /**
     * Holds the picked images still on the form, in picking order. imageKeys holds the hashes of
     * the first imageKeys.size() of them, the ones uploadImages has already uploaded.
     */
    ArrayList<TImage> images = new ArrayList<>();
    ArrayList<String> imageKeys = new ArrayList<>();
    /**
     * Caps the photos per form. The action sheet title and the gallery picker both use imageLimit
     * minus images.size(), so with 2 photos already picked the user sees 4 and may pick at most 4
     * more.
     */
    private final int imageLimit = 6;
    /**
     * Set from the "order_id" extra in initView and sent with the publish request.
     */
    String orderId;

    Toolbar toolbar;

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            unregisterReceiver(broadcastReceiver);
        }catch (Exception e){

        }
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // This local list shadows the images field. this.images below refers to the form's own
        // list.
        ArrayList<TImage> images = new ArrayList<>();
        images = result.getImages();

        if (images.size() > 0){
            final LinearLineWrapLayout ll = (LinearLineWrapLayout)findViewById(R.id.buyer_show_form_images);

            int screenWidth = Util.getScreenWidth(BuyerShowFormActivity.this);
            for (final TImage v: images){
                this.images.add(v);
                final SimpleDraweeView imgDraweeView = new SimpleDraweeView(BuyerShowFormActivity.this);
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,0);
                // Tiles are square and a third of the screen wide. On a 1080 px screen, 1080 / 3 =
                // 360, so each tile is 360 by 360 with 5 px padding on every side. The division is
                // integer division, so Math.round has nothing left to round.
                layoutParams.width = Math.round(screenWidth / 3);
                layoutParams.height = layoutParams.width;
                imgDraweeView.setPadding(5, 5, 5, 5);
                imgDraweeView.setLayoutParams(layoutParams);
                imgDraweeView.setAspectRatio((float)1);
                // The preview loads the photo's original path, which is the same path uploadImages
                // later reads.
                imgDraweeView.setImageURI(Uri.fromFile(new File(v.getOriginalPath())));
                imgDraweeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Tapping a tile asks for confirmation before deleting. Cancel only closes
                        // the dialog.
                        final NormalDialog dialog = new NormalDialog(BuyerShowFormActivity.this);
                        dialog.content("是否确定删除?")
                                .btnText("取消", "确定")
                                .show();
                        dialog.setOnBtnClickL(
                                new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        dialog.dismiss();
                                    }
                                },
                                new OnBtnClickL() {
                                    @Override
                                    public void onBtnClick() {
                                        // The view and the TImage are removed by object rather
                                        // than by index. Deleting one tile therefore never changes
                                        // which image another tile's listener refers to. An image
                                        // already uploaded takes its hash with it.
                                        ll.removeView(view);
                                        int index = BuyerShowFormActivity.this.images.indexOf(v);
                                        // imageKeys covers the first imageKeys.size() images, so
                                        // an index below that size means the photo was already
                                        // uploaded. For example, with 3 images and 2 hashes,
                                        // deleting image 1 removes hash 1, leaving 2 images and 1
                                        // hash that still line up.
                                        if (index < imageKeys.size()){
                                            imageKeys.remove(index);
                                        }
                                        BuyerShowFormActivity.this.images.remove(v);
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                });
                ll.addView(imgDraweeView);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the init methods run, because they look up views in it.
        setContentView(R.layout.activity_buyer_show_form);

        initToolbar();
        initView();
        initClicks();

        StatusBarUtil.setColor(this, getResources().getColor(R.color.icon));

        // Pairs with the unregister in onDestroy. Only broadcasts with the action "jpushReveive"
        // arrive here.
        registerReceiver(broadcastReceiver,new IntentFilter("jpushReveive"));
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the push alert and its extra payload to Util.jpushAction, with this
            // activity as the context.
            String extraStr = intent.getStringExtra("jpushExtra");
            String alert = intent.getStringExtra("jpushAlert");
            Util.jpushAction(alert, extraStr, BuyerShowFormActivity.this);
        }
    };

    private void initClicks() {
        Button publishView = (Button)findViewById(R.id.buyer_show_form_publish);
        publishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lock against double taps. It is released when validation fails, when an upload
                // fails or returns no hash, or when the server answers with a message. On success
                // the activity finishes instead.
                if (isPublishing){
                    return;
                }else {
                    isPublishing = true;
                }

                EditText contentView = (EditText)findViewById(R.id.buyer_show_form_content);
                final String content = String.valueOf(contentView.getText());
                // An empty text box splits into an array of length 1, which is below 8, so it is
                // rejected.
                int contentLength = content.split("").length;
                String msg = "";
                if (contentLength < 8){
                    msg = "分享内容不能少于8个字";
                }else if (contentLength > 1000){
                    msg = "分享内容不能多于1000个字";
                }

                // When a message was set, it is shown in a one-button dialog and nothing is sent.
                // The lock stays held until that button is tapped.
                if (msg != ""){
                    final NormalDialog dialog = new NormalDialog(BuyerShowFormActivity.this);
                    dialog.title("Sorry").btnNum(1).btnText("关闭").content(msg).show();
                    dialog.setOnBtnClickL(
                            new OnBtnClickL() {
                                @Override
                                public void onBtnClick() {
                                    // 关闭提示后解除重复提交锁
                                    isPublishing = false;
                                    dialog.dismiss();
                                }
                            }
                    );

                    return ;
                }else {
                    // With photos, uploading comes first and publish runs only after the last hash
                    // arrives. With no photos, publish runs at once with an empty hash string.
                    if (images.size() > 0){
                        uploadImages(content);
                    }else {
                        publish(content);
                    }
                }
            }
        });

        ImageView takePhotoView = (ImageView)findViewById(R.id.buyer_show_form_take_photo);
        takePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 of the sheet is the camera and position 1 is the gallery, matching
                // the switch below.
                final String[] stringItems = {"拍照", "相册"};
                ExpandableListView elv = (ExpandableListView)findViewById(R.id.elv);
                final ActionSheetDialog dialog = new ActionSheetDialog(BuyerShowFormActivity.this, stringItems, elv);
                dialog.title(String.format("您还可以选择%d张图片", imageLimit - images.size())).show();
                dialog.setOnOperItemClickL(new OnOperItemClickL() {
                    @Override
                    public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TakePhoto takePhoto = getTakePhoto();
                        // Every pick turns on compression with a size limit of 640 * 1000 and a
                        // pixel limit of 800.
                        CompressConfig compressConfig = new CompressConfig.Builder()
                                .setMaxSize(640 * 1000)
                                .setMaxPixel(800)
                                .create();
                        takePhoto.onEnableCompress(compressConfig,true);

                        switch (position){
                            case 0: {
                                // A capture is written to a timestamp-named JPEG under
                                // /lorlelio/temp on external storage. The directory is created
                                // first so the target path exists.
                                File file= new File(Environment.getExternalStorageDirectory(),"/lorlelio/temp/"+ System.currentTimeMillis() + ".jpg");
                                if (!file.getParentFile().exists()){
                                    file.getParentFile().mkdirs();
                                }
                                Uri imageUri = Uri.fromFile(file);
                                takePhoto.onPickFromCapture(imageUri);
                            }
                            break;
                            case 1:{
                                // The gallery may return at most the remaining slots. For example,
                                // with 4 photos already picked, 6 - 4 = 2.
                                takePhoto.onPickMultiple(imageLimit - images.size());
                            }
                            break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Set on the first publish tap. The upload and publish callbacks read it and reset it.
     */
    boolean isPublishing = false;


    /**
     * Uploads one image per call to the "lorlelio" bucket and recurses until every image has its
     * hash. Only then is publish called.
     */
    private void uploadImages(final String content) {
        // imageKeys.size() is the index of the next image that has no hash yet. With 3 images and
        // 1 hash, image 1 is uploaded next.
        if (imageKeys.size() < images.size()){
            final TImage image = images.get(imageKeys.size());

            if (image != null){
                Qiniu.upload("lorlelio", new File(image.getOriginalPath()), new Qiniu.QiniuCallback() {
                    @Override
                    public void qiniuResponse(JSONObject data) {
                        // A null response also counts as a failed upload. The lock is released so
                        // the user can tap publish again.
                        if (data == null){
                            Util.showToast(BuyerShowFormActivity.this, "上传图片错误，请重试");
                            isPublishing = false;
                            return ;
                        }

                        // If the upload fails or has no hash, the user is told to retry and the
                        // lock is released. Hashes already in imageKeys are kept, and the failed
                        // image is the first one without a hash. The next tap therefore resumes
                        // from that image.
                        String key = data.getString("hash");
                        if (key != null){
                            // The next upload starts only from this callback, so hashes are
                            // appended in image order and imageKeys stays aligned with images.
                            imageKeys.add(key);
                        }else {
                            Util.showToast(BuyerShowFormActivity.this, "上传图片错误，请重试");

                            isPublishing = false;
                            return;
                        }

                        // 逐张上传，剩余图片上传完毕后发表
                        uploadImages(content);
                    }
                });
            }
        }else {
            publish(content);
        }
    }

    /**
     * Joins the hashes with "|" in image order and sends them together with orderId and the text.
     * Three hashes a, b and c give "a|b|c", and no photos give "".
     */
    private void publish(String content){
        APIBuyerShow apiBuyerShow = new APIBuyerShow();
        try {
            String imageKeyStr = "";
            if (imageKeys.size() > 0){
                for (int i = 0; i< imageKeys.size(); i++){
                    imageKeyStr += imageKeys.get(i);

                    // The separator is skipped after the last hash, so the joined string never
                    // ends with "|".
                    if (i + 1 == imageKeys.size()){
                    }else {
                        imageKeyStr += "|";
                    }
                }
            }

            apiBuyerShow.publish(orderId, content, imageKeyStr, new APIBase.APICallback() {
                @Override
                public void response(JSONObject data) {
                    String msg = data.getString("msg");

                    // An absent or empty msg means success and closes the form. Any other msg is
                    // shown as a toast on the UI thread, and the lock is released so the user can
                    // try again.
                    if (msg == null || msg.isEmpty()){
                        finish();
                        return ;
                    }else {
                        final String finalMsg = msg;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Util.showToast(BuyerShowFormActivity.this, finalMsg);
                                isPublishing = false;
                            }
                        });
                        return ;
                    }
                }
            });
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the extras that BuyerShowOrderListActivity puts on the intent and fills the order
     * header. The price is shown behind a ￥ sign.
     */
    private void initView() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String picUrl = intent.getStringExtra("pic_url");
        String paidFee = intent.getStringExtra("paid_fee");
        orderId = intent.getStringExtra("order_id");

        TextView titleView = (TextView)findViewById(R.id.buyer_show_form_title);
        titleView.setText(title);

        TextView paidFeeView = (TextView)findViewById(R.id.buyer_show_form_paid_fee);
        paidFeeView.setText("￥" + paidFee);

        // The order picture is loaded from pic_url into a square view.
        Uri uri = Uri.parse(picUrl);

        SimpleDraweeView draweeView = (SimpleDraweeView)findViewById(R.id.buyer_show_form_image);
        draweeView.setAspectRatio((float)1);
        draweeView.setImageURI(uri);
    }

    private void initToolbar() {
        // The toolbar's own title is blanked and the visible title is set through Util.setTitle.
        // The back icon closes the form.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        Util.setTitle(this, "晒一晒");
        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
