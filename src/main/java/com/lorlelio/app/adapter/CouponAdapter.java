/*
 * Binds the five text fields of each CouponEntity to the matching views of one coupon row.
 */
package com.lorlelio.app.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lorlelio.app.R;
import com.lorlelio.app.entity.CouponEntity;

import java.util.List;

/**
 * One coupon row: total fee, type text and tip, remaining fee and expiry time.
 */
public class CouponAdapter extends BaseQuickAdapter<CouponEntity, BaseViewHolder> {

    /**
     * layoutResId is the row layout, which must contain every view id that convert sets; data is
     * the initial coupon list.
     */
    public CouponAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CouponEntity coupon) {
        // 绑定所有内容
        helper.setText(R.id.coupon_total_fee, coupon.getTotalFee());
        helper.setText(R.id.coupon_type_text, coupon.getTypeText());
        helper.setText(R.id.coupon_type_tip, coupon.getTypeTip());
        helper.setText(R.id.coupon_remain_fee, coupon.getRemainFee());
        helper.setText(R.id.coupon_expires_at, coupon.getExpiresAt());
    }
}
