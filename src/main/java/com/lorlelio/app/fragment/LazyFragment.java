package com.lorlelio.app.fragment;

import android.support.v4.app.Fragment;

/**
 * Base for ViewPager pages that load their data only when shown. The pager adapter calls
 * setUserVisibleHint(true) for the page on screen; lazyLoad then runs, and the subclass decides
 * (isVisible plus its own flags) whether to load. The subclass should also call lazyLoad at the end
 * of onCreateView, because the first page becomes visible before its view exists.
 */
public abstract class LazyFragment extends Fragment {

    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            lazyLoad();
        }
    }

    protected abstract void lazyLoad();
}
