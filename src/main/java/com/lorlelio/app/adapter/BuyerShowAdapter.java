/*
 * Binds each buyer-show entity into a recycled list row: a circular avatar, a detail picture,
 * image views rebuilt on every bind and split over two rows, the like icon state, several texts
 * and a credit-level badge background. BaseQuickAdapter calls convert for each row it binds and
 * startAnim for entry animations, which are staggered for the first five indexes. The one field
 * this class adds maps a layout position to an image count and is written whenever a row with
 * images is bound.
 */
package com.lorlelio.app.adapter;

import android.animation.Animator;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lorlelio.app.R;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.entity.BuyerShowEntity;
import com.lorlelio.app.util.RelativeDateFormat;
import com.lorlelio.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BuyerShowAdapter extends BaseQuickAdapter<BuyerShowEntity, BaseViewHolder> {

    /**
     * Maps a layout position to the image count, as a string, recorded the last time that position
     * built its image rows.
     */
    private HashMap<Integer, String> positionImages = new HashMap<>();

    public BuyerShowAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void startAnim(Animator anim, int index) {
        super.startAnim(anim, index);
        // The base animation setup runs first, then items are staggered by 150 ms each: index 0
        // starts at once, index 4 waits 600 ms, and index 5 onward keeps whatever delay the base
        // set.
        if (index < 5) {
            // 入场动画延时播放
            anim.setStartDelay(index * 150);
        }
    }

    /**
     * This only delegates and releases nothing, so convert itself clears and rebuilds the image
     * rows on every bind.
     */
    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void convert(BaseViewHolder helper, BuyerShowEntity buyerShow) {

        // 头像
        String avatar = buyerShow.getAvatar();
        Uri uri = Uri.parse(avatar);
        SimpleDraweeView draweeView = helper.getView(R.id.buyer_show_avatar);
        // A new RoundingParams is applied on every bind, so the avatar is drawn as a circle
        // whatever the recycled view carried before.
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        draweeView.getHierarchy().setRoundingParams(roundingParams);
        draweeView.setImageURI(uri);
        // 详情图
        String detailUrl = buyerShow.getOrderPicUrl();
        Uri detailUri = Uri.parse(detailUrl);
        SimpleDraweeView detailDraweeView = helper.getView(R.id.buyer_show_detail_url);
        detailDraweeView.setImageURI(detailUri);
        // 显示图
        ArrayList<String> images = buyerShow.getImages();
        LinearLayout ll1 = helper.getView(R.id.buyer_show_images_1);
        LinearLayout ll2 = helper.getView(R.id.buyer_show_images_2);
        String posImgs = positionImages.get(helper.getLayoutPosition());
        if (images.size() > 0) {

            // The holder is reused across items, so both rows are emptied before new views are
            // added; otherwise image views from earlier binds would pile up.
            ll1.removeAllViews();
            ll2.removeAllViews();
            // Binding position 3 with four images, for example, stores "4" under key 3 and
            // replaces any earlier entry for that position.
            positionImages.put(helper.getLayoutPosition(), String.valueOf(images.size()));

            // One listener is shared by all image controllers built in this bind; its callbacks do
            // no more than read the quality info of a final image.
            ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                    String id,
                    @Nullable ImageInfo imageInfo,
                    @Nullable Animatable anim) {
                    if (imageInfo != null) {
                        imageInfo.getQualityInfo();
                    }
                }

                @Override
                public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                }
            };

            // The screen width from Util drives every image size below and is read once per bind.
            int screenWidth = Util.getScreenWidth(MyApplication.getContext());
            // Two rows of three: at most six images are shown, the most the form lets a show have.
            for (int i = 0; i < images.size() && i < 6; i++) {
                String imgUrl = images.get(i);
                Uri imgUri = Uri.parse(imgUrl);
                SimpleDraweeView imgDraweeView = new SimpleDraweeView(mContext);
                ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);

                // Size depends on the total count, not the index: with a screen width of 1080, one
                // image is 1080 square, two are 540 each with 5 of side padding, and three or more
                // are 360 each, so seven images still use thirds although only six are added.
                switch (images.size()) {
                    case 1:
                        layoutParams.width = screenWidth;
                        layoutParams.height = screenWidth;
                        break;
                    case 2:
                        layoutParams.width = screenWidth / 2;
                        layoutParams.height = layoutParams.width;
                        imgDraweeView.setPadding(5, 0, 5, 0);
                        break;
                    default:
                        layoutParams.width = screenWidth / 3;
                        layoutParams.height = layoutParams.width;
                        imgDraweeView.setPadding(5, 0, 5, 0);
                }

                imgDraweeView.setLayoutParams(layoutParams);
                // An aspect ratio of 1 keeps each image view square.
                imgDraweeView.setAspectRatio(1);
                // The resize options ask the pipeline to decode near the view size, for example
                // 360 by 360, rather than at the full source size.
                ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(imgUri)
                    .setResizeOptions(
                        new ResizeOptions(layoutParams.width, layoutParams.height)
                    )
                    .build();

                // The cast holds because the builder from Fresco.newDraweeControllerBuilder builds
                // pipeline controllers; the shared listener and the resized request are attached
                // here.
                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setControllerListener(controllerListener)
                    .setOldController(imgDraweeView.getController())
                    .setImageRequest(request)
                    .build();

                imgDraweeView.setController(controller);

                // Indices 0 to 2 go to the first row and indices 3 to 5 to the second row.
                if (i < 3) {
                    ll1.addView(imgDraweeView);
                } else {
                    ll2.addView(imgDraweeView);
                }
            }

        } else {
            // With no images, the rows are cleared, so a recycled row shows none of another item's.
            ll1.removeAllViews();
            ll2.removeAllViews();
        }

        // 是否已点赞
        ImageView likeEmptyView = helper.getView(R.id.buyer_show_like_icon_empty);
        ImageView likeView = helper.getView(R.id.buyer_show_like_icon);
        // Boolean.valueOf on a string is true only for "true" in any letter case, so null or any
        // other text shows the empty icon.
        Boolean liked = Boolean.valueOf(buyerShow.getLiked());
        // Exactly one of the two icons is made visible on each bind, so a recycled row never shows
        // both.
        if (liked) {
            likeEmptyView.setVisibility(View.GONE);
            likeView.setVisibility(View.VISIBLE);
        } else {
            likeEmptyView.setVisibility(View.VISIBLE);
            likeView.setVisibility(View.GONE);
        }

        // 添加点击事件
        helper.addOnClickListener(R.id.buyer_show_like);
        helper.addOnClickListener(R.id.buyer_show_comment);
        helper.addOnClickListener(R.id.buyer_show_item);

        // 绑定所有内容
        helper.setText(R.id.buyer_show_order_title, buyerShow.getOrderTitle());
        helper.setText(R.id.buyer_show_mask_nick, buyerShow.getMaskNick());
        helper.setText(R.id.buyer_show_created_at, RelativeDateFormat.format(buyerShow.getCreatedAt()));
        helper.setText(R.id.buyer_show_content, buyerShow.getContent());
        helper.setText(R.id.buyer_show_order_paid_fee, buyerShow.getOrderPaidFee());
        helper.setText(R.id.buyer_show_order_fanli, buyerShow.getOrderFanli());
        helper.setText(R.id.buyer_show_like_num, buyerShow.getLikes());
        helper.setText(R.id.buyer_show_comment_num, buyerShow.getComments());
        // The credit level text is both shown and used to pick the badge background below.
        String rightText = buyerShow.getCreditLevel();
        helper.setText(R.id.buyer_show_credit_level, rightText);

        TextView rightLevel = helper.getView(R.id.buyer_show_credit_level);
        // A null credit level throws here. Text matching no case gets the 信用一般 background, as
        // in the layout, rather than the one the recycled view had before.
        switch (rightText) {
            case "信用一般":
            default:
                // setBackground exists only from JELLY_BEAN on, so older versions go through
                // setBackgroundDrawable; the same split repeats in every case.
                if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                    rightLevel.setBackgroundDrawable(
                        ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_normal)
                    );
                } else {
                    rightLevel.setBackground(
                        ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_normal)
                    );
                }
                break;
            // Each named level maps to its own bordered drawable; matching is exact, so a level
            // with extra spaces falls to the default.
            case "信用良好":
                if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                    rightLevel.setBackgroundDrawable(
                        ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_good)
                    );
                } else {
                    rightLevel.setBackground(
                        ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_good)
                    );
                }
                break;
            case "信用优秀":
                if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                    rightLevel.setBackgroundDrawable(
                        ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_excellent)
                    );
                } else {
                    rightLevel.setBackground(
                        ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_excellent)
                    );
                }
                break;
            case "信用极好":
                if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                    rightLevel.setBackgroundDrawable(
                        ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_great)
                    );
                } else {
                    rightLevel.setBackground(
                        ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_credit_level_great)
                    );
                }
                break;
        }
    }
}
