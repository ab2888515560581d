/*
 * Binds a product entity into a grid cell: title, price and rebate texts, plus a square image
 * whose width is half the screen. Items not marked as market items also get small opposite side
 * margins that alternate with the parity of the item's own position field.
 */
package com.lorlelio.app.adapter;

import android.animation.Animator;
import android.net.Uri;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorlelio.app.R;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.entity.ItemEntity;
import com.lorlelio.app.util.Util;

import java.util.List;

public class ItemAdapter extends BaseQuickAdapter<ItemEntity, BaseViewHolder> {

    public ItemAdapter(int layoutResId, List data) {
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
    protected void convert(BaseViewHolder helper, ItemEntity item) {

        // 绑定所有内容
        helper.setText(R.id.item_title, item.getTitle());
        helper.setText(R.id.item_wap_price, item.getWapPrice());
        helper.setText(R.id.item_real_price, item.getRealPrice());
        helper.setText(R.id.item_fanli, item.getFanli());
        helper.setText(R.id.item_fanli_fee, item.getFanliFee());

        // 图片
        String imgUrl = item.getImageUrl();
        Uri uri = Uri.parse(imgUrl);
        SimpleDraweeView draweeView = helper.getView(R.id.item_image);
        // The existing layout params are changed in place and set back, so only the width changes;
        // for example, a screen width of 1081 gives Math.round(540.5), which is 541.
        ViewGroup.LayoutParams  layoutParams = draweeView.getLayoutParams();
        int imgWidth;
        int screenWidth = Util.getScreenWidth(MyApplication.getContext());
        if (item.getIsMarketItem()) {
            imgWidth = (int) Math.round(screenWidth * 0.5);
        } else {
            imgWidth = (int) Math.round(screenWidth * 0.5);
            int position = item.getPosition();
            // Parity comes from the entity, not the adapter position: an even value such as 4
            // passes -2, 0, 2, 0 to Util.setMargins, and an odd value passes 2, 0, -2, 0.
            if (position % 2 == 0) {
                Util.setMargins(helper.getConvertView(), -2, 0, 2, 0);
            } else {
                Util.setMargins(helper.getConvertView(), 2, 0, -2, 0);
            }
        }
        layoutParams.width = imgWidth;
        draweeView.setLayoutParams(layoutParams);
        // An aspect ratio of 1 makes the image view square at the width just set.
        draweeView.setAspectRatio(1);
        draweeView.setImageURI(uri);
    }
}
