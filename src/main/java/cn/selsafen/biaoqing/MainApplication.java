package cn.selsafen.biaoqing;

import android.app.Application;

import cn.selsafen.biaoqing.jsondata.FavoriteTable;
import cn.selsafen.biaoqing.network.HttpConnectionWithSSL;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

/**
 * Creates the QQ and WeChat API objects every screen shares, and hands the app context to the
 * parts that keep one.
 */
public class MainApplication extends Application {
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static Tencent mTencent;
    public static IWXAPI mWXApi;

    @Override
    public void onCreate() {
        super.onCreate();
        HttpConnectionWithSSL.mContext = this;
        FavoriteTable.SetContext(this);
        FeedbackAPI.init(this, "YOUR_FEEDBACK_APP_KEY");

        mTencent = Tencent.createInstance(QQ_APP_ID, this);
        mWXApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        mWXApi.registerApp(WX_APP_ID);
    }
}
