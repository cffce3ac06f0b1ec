/*
 * Handles the result of a QQ login. On success it toasts, reads the credentials from the JSON
 * reply into fields, puts them on the shared MainApplication.mTencent, and then starts two
 * user-info fetches at once. getUserInfo sends the profile and the stored credentials to
 * bind_qq_data, saves the server reply with UserInfoS2C.save and broadcasts
 * MainWXFragment.QQBIND_EVENT. getUserInfoInThread calls get_simple_userinfo on a worker thread
 * and only prints the result. Errors and cancels are only logged.
 */
package cn.selsafen.biaoqing.emoticon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.selsafen.biaoqing.MainApplication;
import cn.selsafen.biaoqing.jsondata.DeviceInfoC2S;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import com.tencent.connect.UserInfo;
import com.tencent.open.utils.HttpUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUiListener implements IUiListener {
	/**
	 * Used both for the toast and for the reply saved and the broadcast sent after binding.
	 */
	Context mContext;
	/**
	 * The credential fields are filled in onComplete and read later by the nested bind callback,
	 * so they must be set before getUserInfo runs.
	 */
	String openid;
	String access_token;
	String expires_in;
	String pfkey;
	String pf;

	public LoginUiListener(Context context) {
		this.mContext = context;
	}

	@Override
	public void onComplete(Object response) {
		Toast.makeText(mContext, "授权成功", Toast.LENGTH_SHORT).show();
		JSONObject jsonObject = (JSONObject) response;
		try {

			int ret = jsonObject.optInt("ret");
			// getString throws JSONException when a key is missing. A reply without openid,
			// access_token, expires_in or pfkey stops here, before the shared instance is set up
			// and before any fetch starts.
			openid = jsonObject.getString("openid");
			access_token = jsonObject.getString("access_token");
			expires_in = jsonObject.getString("expires_in");
			pfkey = jsonObject.getString("pfkey");
			// Unlike the keys above, pf is read with optString, so a missing pf becomes an empty
			// string instead of an error.
			pf = jsonObject.optString("pf");
			MainApplication.mTencent.setOpenId(openid);
			MainApplication.mTencent.setAccessToken(access_token, expires_in);
			MainApplication.mTencent.getQQToken();

			// Both fetches rely on the openid and token set on mTencent just above, so they must
			// come after those two calls.
			getUserInfo();
			getUserInfoInThread();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 到qq空间获取用户信息
	 */
	public void getUserInfo() {
		// The token comes from the shared instance that onComplete has just filled.
		UserInfo userInfo = new UserInfo(mContext, MainApplication.mTencent.getQQToken());
		userInfo.getUserInfo(new IUiListener() {

			@Override
			public void onError(UiError uiError) {

			}

			@Override
			public void onComplete(Object response) {
				String imei = DeviceInfoC2S.get_imei();
				JSONObject jsonObject = (JSONObject) response;
				String nickname = jsonObject.optString("nickname");
				String headimgurl = jsonObject.optString("figureurl_qq_2");
				String city = jsonObject.optString("city");
				String province = jsonObject.optString("province");
				String year = jsonObject.optString("year");
				String gender = jsonObject.optString("gender");

				Log.e("user info", jsonObject.toString());
				// pfkey, openid, pf and access_token come from the outer fields. Only the profile
				// values come from this reply.
				new NetManager().bind_qq_data(pfkey, imei, openid, nickname, headimgurl, city, province, year, gender, pf,
						access_token, new IHttpRequestCallback() {
							@Override
							public void onHttpSuccess(String body) {
								// The reply is saved before QQBIND_EVENT is sent, so a receiver
								// reacting to the event can read it.
								UserInfoS2C.save(mContext, body);
								Intent intent = new Intent(MainWXFragment.QQBIND_EVENT);
								// 发送广播
								mContext.sendBroadcast(intent);
							}

							@Override
							public void onHttpFailure(int errcode) {
							}

						});
			}

			@Override
			public void onCancel() {

			}

		});
		Log.i("userInfo:", userInfo.toString());
	}

	public void getUserInfoInThread() {
		// mTencent.request is a blocking network call, so it runs on its own thread. Each of the
		// four exception types is printed and dropped.
		new Thread() {

			@Override
			public void run() {
				JSONObject json;
				try {
					json = MainApplication.mTencent.request("get_simple_userinfo", null, "GET");
					System.out.println(json);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (HttpUtils.NetworkUnavailableException e) {
					e.printStackTrace();
				} catch (HttpUtils.HttpStatusException e) {
					e.printStackTrace();
				}

			}

		}.start();
	}

	@Override
	public void onError(UiError e) {
		Log.i("onError:", "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
	}

	@Override
	public void onCancel() {
		Log.i("onCancel", "");
	}
}
