// Stand-in for the QQ SDK's token holder (the QQ SDK is not served by any registry).
package com.tencent.connect.auth;

public class QQToken {
    String appId;
    public String openId;
    public String accessToken;

    public QQToken(String appId) {
        this.appId = appId;
    }
}
