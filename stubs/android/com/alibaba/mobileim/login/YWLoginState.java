// Stand-in for the customer-service chat SDK's login state (no chat server exists here).
package com.alibaba.mobileim.login;

public enum YWLoginState {
    LOGGED_OUT(0), LOGGED_IN(3);

    private final int value;

    YWLoginState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
