// Stand-in for the Banner 1.4 listener.OnBannerClickListener; position is 1-based.
package com.youth.banner.listener;

public interface OnBannerClickListener {
    void OnBannerClick(int position);
}
