// Stand-in for the QQ SDK (com.tencent.tauth.Tencent), which no registry serves. QQ sign-in and
// sharing are an outside service that is not rebuilt here: every call answers its listener that QQ
// is not available, and no login or profile is ever faked.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.connect.auth.QQToken;
import com.tencent.open.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class Tencent {
    public static final String NOT_AVAILABLE = "QQ不可用";
    final QQToken token;

    Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public static void notAvailable(Context context, IUiListener listener) {
        Toast.makeText(context, NOT_AVAILABLE, Toast.LENGTH_SHORT).show();
        listener.onError(new UiError(-1, NOT_AVAILABLE, null));
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        notAvailable(activity, listener);
        return -1;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        notAvailable(activity, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        notAvailable(activity, listener);
    }

    public JSONObject request(String graphPath, Bundle params, String httpMethod)
            throws IOException, JSONException, HttpUtils.NetworkUnavailableException, HttpUtils.HttpStatusException {
        throw new HttpUtils.NetworkUnavailableException(NOT_AVAILABLE);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
    }

    public QQToken getQQToken() {
        return token;
    }
}
