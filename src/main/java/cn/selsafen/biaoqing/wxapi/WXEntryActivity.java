/*
 * Connects the WeChat SDK and the app through the shared MainApplication.mWXApi. wxlogin asks
 * WeChat for a user-info login. WeChat later starts this activity, which hands its intent to the
 * same API so onReq or onResp runs. A successful login reply is sent on as a broadcast under
 * MainWXFragment.WXBIND_EVENT.
 */
package cn.selsafen.biaoqing.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.selsafen.biaoqing.MainApplication;
import cn.selsafen.biaoqing.emoticon.MainWXFragment;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat calls this screen back with its answers. A login answer carries its code on to the
 * WX_BIND_REFRESH broadcast as "wx_code".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public static void wxlogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "biaoqing_login";
        MainApplication.mWXApi.sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.mWXApi.handleIntent(getIntent(), this);
        // The activity has no screen content of its own, so it closes as soon as the intent has
        // been handed on.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful auth reply is forwarded; errors, cancels and other reply types are
        // dropped without notice.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent(MainWXFragment.WXBIND_EVENT);
            intent.putExtra("wx_code", ((SendAuth.Resp) resp).code);
            sendBroadcast(intent);
        }
    }
}
