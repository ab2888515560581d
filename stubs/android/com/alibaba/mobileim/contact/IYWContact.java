// Stand-in for the customer-service chat SDK's contact (no chat server exists here).
package com.alibaba.mobileim.contact;

public interface IYWContact {
    String getUserId();

    String getAppKey();

    String getAvatarPath();

    String getShowName();
}
