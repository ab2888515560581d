/*
 * Binds an order entity into a row: picture, title, paid fee, status, formatted creation time and
 * a step label whose colour and layout depend on the numeric step. Steps 1 to 4 get red styling
 * and an end-days counter, and step 5 and above get green styling with the counter hidden. From
 * step 6 the label text comes from the entity's tip instead of the fixed step names. A red point
 * marks orders whose canConvert flag is "true".
 */
package com.lorlelio.app.adapter;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorlelio.app.R;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.entity.OrderEntity;
import com.lorlelio.app.util.Util;

import java.text.ParseException;
import java.util.List;

public class OrderAdapter extends BaseQuickAdapter<OrderEntity, BaseViewHolder> {

    /**
     * Step names are indexed by the step number; index 0 is empty, so a step of 0 shows a blank
     * label, and steps of 6 and above never read this array.
     */
    final String[] orderStep = { "", "等待支付", "等待签收", "等待提现", "等待打款", "提现完成" };

    public OrderAdapter(int layoutResId, List data) {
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

    @SuppressLint("NewApi")
    @Override
    protected void convert(BaseViewHolder helper, OrderEntity order) {

        // 图片
        String picUrl = order.getPicUrl();
        Uri uri = Uri.parse(picUrl);
        SimpleDraweeView draweeView = helper.getView(R.id.order_pic);
        draweeView.setAspectRatio(1);
        draweeView.setImageURI(uri);

        // The step string must parse as an integer, or Integer.parseInt throws
        // NumberFormatException; a negative value would index outside orderStep.
        int step = Integer.parseInt(order.getStep());
        String stepDesc;
        if (step >= 6) {
            stepDesc = order.getTip();
        } else {
            stepDesc = orderStep[step];
        }

        TextView tv = helper.getView(R.id.order_step);
        View orderCreatedAtView = helper.getView(R.id.order_created_at);
        // Both branches set colour, background, counter visibility and the created-at margins, so
        // a recycled row never keeps the other branch's look; the margins differ only in the
        // second value, -28 here against -34 below, each passed through Util.dip2px.
        if (step >= 5) {
            tv.setTextColor(Color.parseColor("#ff669900"));
            if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                tv.setBackgroundDrawable(
                    ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_green)
                );
            } else {
                tv.setBackground(
                    ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_green)
                );
            }
            helper.setVisible(R.id.order_end_days_wrapper, false);
            Util.setMargins(
                orderCreatedAtView,
                0,
                Util.dip2px(mContext, -28),
                Util.dip2px(mContext, 30),
                Util.dip2px(mContext, 10)
            );
        } else {
            tv.setTextColor(Color.parseColor("#DF3031"));
            if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                tv.setBackgroundDrawable(
                    ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border)
                );
            } else {
                tv.setBackground(
                    ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border)
                );
            }
            // The counter shows 90 minus getEndDays, so an end-days value of 30 shows 60, and
            // values above 90 give a negative number.
            helper.setText(R.id.order_end_days, String.valueOf(90 - order.getEndDays()));
            helper.setVisible(R.id.order_end_days_wrapper, true);
            Util.setMargins(
                orderCreatedAtView,
                0,
                Util.dip2px(mContext, -34),
                Util.dip2px(mContext, 30),
                Util.dip2px(mContext, 10)
            );
        }

        String canConvert = order.getCanConvert();
        // Boolean.valueOf is true only for "true" in any letter case; INVISIBLE rather than GONE
        // keeps the point's space, so the row layout does not shift.
        if (Boolean.valueOf(canConvert)) {
            helper.getView(R.id.order_item_red_point).setVisibility(View.VISIBLE);
        } else {
            helper.getView(R.id.order_item_red_point).setVisibility(View.INVISIBLE);
        }

        // 绑定所有内容
        helper.setText(R.id.order_title, order.getTitle());
        // The paid fee is shown with a full-width yen sign in front of the entity's text.
        helper.setText(R.id.order_paid_fee, "￥" + order.getPaidFee());
        helper.setText(R.id.order_status, order.getOrderStatusDesc());
        // If parsing fails, the creation time is shown as the server sent it.
        try {
            helper.setText(R.id.order_created, Util.formatDate(Util.parseDate(order.getCreatedAt()), "yyyy-MM-dd HH:mm:ss"));
        } catch (ParseException e) {
            e.printStackTrace();
            helper.setText(R.id.order_created, order.getCreatedAt());
        }
        helper.setText(R.id.order_step, stepDesc);
    }
}
