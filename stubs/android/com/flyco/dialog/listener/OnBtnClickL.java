// Stand-in for FlycoDialog's listener.OnBtnClickL (a NormalDialog button was tapped).
package com.flyco.dialog.listener;

public interface OnBtnClickL {
    void onBtnClick();
}
