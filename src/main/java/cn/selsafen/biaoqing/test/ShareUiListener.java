/*
 * Logs each outcome of a QQ share at info level under one tag: the reply on completion, the error
 * code and message on failure, or a cancel. Nothing else is done with it.
 */
package cn.selsafen.biaoqing.test;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Hears how a QQ share ended.
 */
public class ShareUiListener implements IUiListener {
    @Override
    public void onComplete(Object response) {
        Log.i("ShareUiListener", "onComplete " + response);
    }

    @Override
    public void onError(UiError e) {
        Log.i("ShareUiListener", "onError code:" + e.errorCode + ", msg:" + e.errorMessage);
    }

    @Override
    public void onCancel() {
        Log.i("ShareUiListener", "onCancel");
    }
}
