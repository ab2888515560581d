/*
 * Binds an invite log entry into a row showing a telephone text, a status label and a creation
 * time. The status comes from two string flags, registered and activated, each counted only when
 * equal to "true": both true gives the success label and background, registered alone gives a
 * second label, and anything else keeps the default. The creation time is reformatted when Util
 * can parse it.
 */
package com.lorlelio.app.adapter;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lorlelio.app.R;
import com.lorlelio.app.application.MyApplication;
import com.lorlelio.app.entity.InviteLogEntity;
import com.lorlelio.app.util.Util;

import java.text.ParseException;
import java.util.List;

public class InviteLogAdapter extends BaseQuickAdapter<InviteLogEntity, BaseViewHolder> {

    public InviteLogAdapter(int layoutResId, List data) {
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

    /**
     * The NewApi lint check is silenced; each setBackground call sits behind the
     * Util.getAndroidVersion test against JELLY_BEAN.
     */
    @SuppressLint("NewApi")
    @Override
    protected void convert(BaseViewHolder helper, InviteLogEntity log) {

        String activated = log.getActivated();
        String registered = log.getRegistered();

        String status = "未注册";
        TextView statusView = helper.getView(R.id.invite_log_status);
        // The default background is applied first on every bind, so a recycled row that showed
        // success loses that background unless this entry also qualifies.
        if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
            statusView.setBackgroundDrawable(
                ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_invite_log_status)
            );
        } else {
            statusView.setBackground(
                ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_invite_log_status)
            );
        }
        // "true".equals needs no null check: a null flag or "TRUE" counts as false, so registered
        // "true" with activated null falls to the second branch.
        if ("true".equals(registered) && "true".equals(activated)) {
            status = "已返现";
            if (Util.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                statusView.setBackgroundDrawable(
                    ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_invite_log_status_success)
                );
            } else {
                statusView.setBackground(
                    ContextCompat.getDrawable(MyApplication.getContext(), R.drawable.radius_border_invite_log_status_success)
                );
            }
        } else if ("true".equals(registered)) {
            status = "未提现";
        }

        String createdAt = log.getCreatedAt();
        // createdAt is replaced only when parsing succeeds, so on a ParseException the raw string
        // from the entity is shown.
        try {
            createdAt = Util.formatDate(Util.parseDate(createdAt), "yyyy-MM-dd HH:mm:ss");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // 绑定所有内容
        helper.setText(R.id.invite_log_telephone, log.getTelephone());
        helper.setText(R.id.invite_log_status, status);
        helper.setText(R.id.invite_log_created_at, createdAt);
    }
}
