// Stand-in for the customer-service chat SDK's core (no chat server exists here): holds the kit's login state.
package com.alibaba.mobileim;

import com.alibaba.mobileim.login.YWLoginState;

public class YWIMCore {
    private YWLoginState loginState = YWLoginState.LOGGED_OUT;

    public YWLoginState getLoginState() {
        return loginState;
    }

    void setLoginState(YWLoginState state) {
        loginState = state;
    }
}
