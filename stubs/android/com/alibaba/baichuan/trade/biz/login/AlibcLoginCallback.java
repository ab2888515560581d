// Stand-in for the trade SDK's sign-in callback (no sign-in service exists here).
package com.alibaba.baichuan.trade.biz.login;

public interface AlibcLoginCallback {
    void onSuccess(int code);

    void onFailure(int code, String msg);
}
