/*
 * Binds each comment entity into a list row: nickname, text, a relative creation time and a round,
 * square avatar, with a long-click hook on the detail view. Entry animations for the first five
 * indexes are staggered by 150 ms each, as in the other adapters here.
 */
package com.lorlelio.app.adapter;

import android.animation.Animator;
import android.net.Uri;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorlelio.app.R;
import com.lorlelio.app.entity.BuyerShowCommentEntity;
import com.lorlelio.app.util.RelativeDateFormat;

import java.util.List;

public class BuyerShowCommentAdapter extends BaseQuickAdapter<BuyerShowCommentEntity, BaseViewHolder> {

    public BuyerShowCommentAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void startAnim(Animator anim, int index) {
        super.startAnim(anim, index);
        if (index < 5) {
            // 入场动画延时播放
            anim.setStartDelay(index * 150);
        }
    }

    @Override
    protected void convert(BaseViewHolder helper, BuyerShowCommentEntity comment) {

        // 绑定所有内容
        helper.setText(R.id.buyer_show_comment_mask_nick, comment.getMaskNick());
        helper.setText(R.id.buyer_show_comment_content, comment.getContent());
        helper.setText(R.id.buyer_show_comment_created_at, RelativeDateFormat.format(comment.getCreatedAt()));
        // The detail view is registered for the base adapter's child long-click listener, so a
        // long press there is reported for this row.
        helper.addOnLongClickListener(R.id.buyer_show_comment_detail);

        // 头像
        String imgUrl = comment.getAvatar();
        Uri imgUri = Uri.parse(imgUrl);
        SimpleDraweeView imgDraweeView = helper.getView(R.id.buyer_show_comment_avatar);
        // Circle rounding and an aspect ratio of 1 are set again on every bind, so a recycled row
        // keeps a round, square avatar.
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        imgDraweeView.getHierarchy().setRoundingParams(roundingParams);
        imgDraweeView.setAspectRatio(1);
        imgDraweeView.setImageURI(imgUri);

    }
}
