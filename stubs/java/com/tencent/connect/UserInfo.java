// Stand-in for the QQ SDK's profile request (the QQ SDK is not served by any registry): QQ is not
// available here, so the listener hears that and no profile is faked.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class UserInfo {
    final Context context;

    public UserInfo(Context context, QQToken token) {
        this.context = context;
    }

    public void getUserInfo(IUiListener listener) {
        Tencent.notAvailable(context, listener);
    }
}
