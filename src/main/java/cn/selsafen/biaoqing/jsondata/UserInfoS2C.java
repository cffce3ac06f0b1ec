/*
 * Keeps one user record as a static instance that the static accessors share, and mirrors it in
 * the "userInfo" SharedPreferences file. JSON reaches the instance through
 * createUserInfoS2C(String) or save, and save also writes the fields to preferences.
 * getUserId(Activity), build_userinfo and createUserInfo rebuild the instance from those
 * preferences. clear_userinfo drops the instance and blanks the stored id. While no instance
 * exists, the getters return null, "0", "" or 0.
 */
package cn.selsafen.biaoqing.jsondata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;
import cn.selsafen.biaoqing.test.CrashHandler;

import com.google.gson.Gson;

import java.util.List;

public class UserInfoS2C {

	protected UserInfoS2C() {}

    /**
     * Downloads the image into the app's files directory. On success it decodes the saved file and
     * sets it on the view inside runOnUiThread, so the view is touched on the UI thread whichever
     * thread delivers the callback. A failure only logs the error code.
     */
    public static void displayusericon(final String url,final Activity mActivity,final ImageView iv_usericon)
    {
        NetManager.downloadFile(url, CommonUtils.generateLocalFileName(6), mActivity.getFilesDir().getAbsolutePath(), new IHttpRequestCallback() {
			@Override
			public void onHttpSuccess(final String filename) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bitmap usericon= BitmapFactory.decodeFile(filename);
						iv_usericon.setImageBitmap(usericon);

					}
				});
			}
			@Override
			public void onHttpFailure(int errorcode) {
				Log.e("DownloadLogo", " error="+errorcode);
			}
		});
    }
    public static void displayusericon(final Activity mActivity,final ImageView iv_usericon)
    {
        if(instance != null)
		{
			displayusericon(instance.headimgurl, mActivity, iv_usericon);
		}
    }
    public static String getUserId() {
		return null==instance?"0":instance.id;
	}
	/**
	 * Rebuilds the instance from preferences when none is held. A stored id of 0 returns "0"
	 * without creating one.
	 */
	public static String getUserId(Activity mActivity) {
        if(instance==null)
        {
            SharedPreferences sharedPre = mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            int id=CommonUtils.getUserId(sharedPre);
			if(id!=0)
			{
				createUserInfo(sharedPre,id);
			}
			else
			{
				return "0";
			}
        }
        return instance.id;
    }

	public static void build_userinfo(Activity mActivity)
	{
		if(!hasUser())
		{
			SharedPreferences sharedPre = mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			int user_id= CommonUtils.getUserId(sharedPre);
			if(user_id != 0)
			{
				createUserInfo(sharedPre,user_id);
			}
		}
	}
	/**
	 * Drops the instance and overwrites the stored user_id with an empty string; the other saved
	 * fields stay in the file.
	 */
	public static void clear_userinfo(Activity mActivity)
	{
		if(hasUser())
		{
			instance=null;
			SharedPreferences sharedPre = mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPre.edit();
			editor.putString("user_id", "");
			editor.commit();
		}
	}
	/**
	 * The read defaults match what save writes for null values ("" or false), so those fields
	 * reload unchanged.
	 */
	public static void createUserInfo(SharedPreferences sharedPre,int id) {
		String user_id=""+id;
		String user_headimgurl=sharedPre.getString("headimgurl", "");
		String user_nickname=sharedPre.getString("nickname", "");
		String user_refresh_token=sharedPre.getString("refresh_token", "");
		Boolean user_wechart_support=sharedPre.getBoolean("wechart_pay_surpport", false);
		String user_phone=sharedPre.getString("phone", "");
		String user_passport=sharedPre.getString("passport", "");
		String user_master=sharedPre.getString("master", "");
		int user_ts=sharedPre.getInt("user_ts", 0);
		int user_grade=sharedPre.getInt("user_grade",0);
		String user_sex=sharedPre.getString("sex", "");
		createUserInfoS2C(user_id,user_ts,user_grade,user_sex, user_nickname,user_headimgurl,user_refresh_token,user_passport,user_master,user_wechart_support,user_phone);
	}
	public static String getToken() {
		return instance!=null?instance.refresh_token:null;
	}
	public static String getNickname() {
		return instance!=null?instance.nickname:null;
	}
	public static String getUserHead() {
		return instance!=null?instance.headimgurl:null;
	}
	public static int getUserGrade() {
		return instance!=null?instance.grade:0;
	}
	public static boolean hasUser() {
		return null!=instance;
	}
	
	protected static UserInfoS2C instance=null;
	
	public String id;
	public int ts;
	public int grade;
    public String sex;
    public String language;
    public String city;
    public String province;
    public String country;
	public String headimgurl;
    public List<String> privilege;
    public String refresh_token;
    public int errcode;
    public String nickname;
    public  String phone;
	public Boolean wechart_pay_surpport;
	public  String passport;
	public String master;

	/**
	 * The first call keeps Gson's whole parse. Later calls parse into a temporary object and copy
	 * only the eleven fields that copydata passes on, so city, province, country, language,
	 * privilege and errcode keep their earlier values. If Gson yields null on the first call, the
	 * json is logged and null is returned.
	 */
	public static UserInfoS2C createUserInfoS2C(String json) {
		if ( null == instance ) {
			instance = new Gson().fromJson(json, UserInfoS2C.class);
			if ( null == instance ) {
				CommonUtils.wf("createUser error!");
				CommonUtils.wf(json);
			}
		} else {
			UserInfoS2C temp=null;
			// A parse failure leaves temp null, so copydata skips and the instance is unchanged.
			try {
				temp=new Gson().fromJson(json, UserInfoS2C.class);
			} catch (IllegalStateException e) {
				CrashHandler.ErrorLog(json);
			}
			copydata(temp);
		}
		return instance;
	}
	
	protected static void copydata(UserInfoS2C temp) {
		if ( null != temp ) {
			createUserInfoS2C(temp.id, temp.ts, temp.grade, temp.sex, temp.nickname, temp.headimgurl,
					 temp.refresh_token, temp.passport, temp.master,
					temp.wechart_pay_surpport,temp
					.phone);
		}
	}
	
	/**
	 * Reuses the same object, so references that callers already hold see the new values.
	 */
	public static UserInfoS2C createUserInfoS2C(
			String user_id, int user_ts,int grade,
			String sex,
			String nickname, String headimgurl, String refresh_token, String passport,String master,
			Boolean wechart_pay_surpport,String phone) 
	{
		if ( null == instance )
			instance=new UserInfoS2C();
		instance.id = user_id;
		instance.ts = user_ts;
		instance.grade=grade;
		instance.sex=sex;
		instance.nickname = nickname;
		instance.headimgurl = headimgurl;
		instance.refresh_token = refresh_token;
		instance.passport = passport;
		instance.master = master;
		instance.wechart_pay_surpport = wechart_pay_surpport;
		instance.phone=phone;
		return instance;
	}
	public static boolean wechat_support() {
		return null!=instance && instance.wechart_pay_surpport!=null ? instance.wechart_pay_surpport : false;
	}

	/**
	 * Parses into the instance first, then writes every field under the keys that createUserInfo
	 * reads back, and commit() saves them synchronously.
	 */
	public static void save(Context mContext, String responseString) {
		createUserInfoS2C(responseString);
		
		SharedPreferences sharedPre = mContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString("user_id", instance.id+"");
		editor.putInt("user_ts", instance.ts);
		editor.putInt("user_grade", instance.grade);
		editor.putString("sex", instance.sex);
		editor.putString("nickname", instance.nickname);
		editor.putString("headimgurl", instance.headimgurl);
		if ( null!=instance.refresh_token )
			editor.putString("refresh_token", instance.refresh_token);
		else
			editor.putString("refresh_token", "");
		if ( null!=instance.passport )
			editor.putString("passport", instance.passport);
		else
			editor.putString("passport", "");
		if ( null!=instance.master )
			editor.putString("master", instance.master);
		else
			editor.putString("master", "");
		if ( null!=instance.wechart_pay_surpport )
			editor.putBoolean("wechart_pay_surpport", instance.wechart_pay_surpport);
		else
			editor.putBoolean("wechart_pay_surpport", false);
		if ( null!=instance.phone )
			editor.putString("phone", instance.phone);
		else
			editor.putString("phone", "");
		editor.commit();
	}

	
	public static void setPhone(String phone) { if ( null!=instance ) instance.phone = phone; }
	/**
	 * The number must be at least 11 characters, so "1234567890" (10) fails.
	 */
	public static boolean hasPhone() { return null!=instance && null!=instance.phone && instance.phone.length()>=11 ;}
	public static String getPhone() { return null!=instance?instance.phone:""; }

	public static String getMyCode() { return null!=instance?instance.passport:""; }
	public static boolean hasMaster() { return null!=instance && null!=instance.master && instance.master.length()>0 ;}
}
