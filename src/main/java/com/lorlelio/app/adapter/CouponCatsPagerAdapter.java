/*
 * Pager adapter for the coupon type tabs that inherits all paging and title logic from
 * MarketCatsPagerAdapter unchanged.
 */
package com.lorlelio.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Coupon type tabs; same behaviour as MarketCatsPagerAdapter.
 */
public class CouponCatsPagerAdapter extends MarketCatsPagerAdapter {

    public CouponCatsPagerAdapter(FragmentManager fm, String[] titles, List<Fragment> fragments) {
        super(fm, titles, fragments);
    }
}
