// Stand-in for the sign-in SDK's session (no sign-in service exists here).
package com.ali.auth.third.core.model;

public class Session {
    public String openId;
    public String nick;
    public String avatarUrl;
}
