/*
 * Base for one task row: subclasses fill the display fields in assign_value, the constructor
 * fetches the logo, and onItemClick drives the task through download, install, open and a timed
 * run. onItemClick calls back into the list through TaskItemInterface and fires the abstract
 * report_* hooks at each stage. Progress is shared through the "userInfo" preferences: itembegin
 * records the current package, and itemfinish clears it and marks the package. Outgoing URLs get
 * an ext parameter carrying either the click id that analysefilename reads from a downloaded JSON
 * file or the touch coordinates from setxy.
 */
package cn.selsafen.biaoqing.Task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import cn.selsafen.biaoqing.jsondata.ClickIDC2S;
import cn.selsafen.biaoqing.jsondata.ClickXYC2S;
import cn.selsafen.biaoqing.jsondata.DownloadFileJson;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public abstract class TaskItemV2<T> {
	/**
	 * Set by the three-argument constructor and null from the no-argument one; itembegin and
	 * itemfinish dereference it.
	 */
	public final Activity mActivity;
	public String mApkFilename;
	public String packagename;
	public boolean mExpanded;
	public boolean mTaskOpened;
        public boolean mTaskFinished;
	public boolean mInstalled;

	public T getItemValue() { return this.advertitem; }


	T advertitem;
	double mValue;
	String appname;
	String url;
	/**
	 * Filled by analysefilename; while it is null the ext value added to report URLs is empty.
	 */
	String clickid;
	String icon;
	String appsize;
	Bitmap applogo;

	public TaskItemV2() {
		mActivity = null;
	}
	/**
	 * assign_value runs before the defaults below and before advertitem is assigned, so
	 * implementations must read the argument, not advertitem.
	 */
	public TaskItemV2(Activity activity, BaseAdapter adapter, T advertdata) {
		mActivity = activity;
		mExpanded = false;
		assign_value(advertdata);

		if (url == null) url = "";
		if(packagename == null || packagename.length() == 0) packagename = "#" + CommonUtils.md5(appname);

		mApkFilename = null;
		mTaskFinished = false;
		mInstalled = false;
		advertitem = advertdata;
		clickid = null;

		// The download is asynchronous. On success the bitmap is decoded, the list is refreshed
		// and the view report fires, all on the UI thread; a failure only writes a log line.
		NetManager.downloadFile(
				icon,
				CommonUtils.generateLocalFileName(5),
				activity.getFilesDir().getAbsolutePath(),
				new IHttpRequestCallback() {
					@Override
					public void onHttpSuccess(final String filename) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								applogo = BitmapFactory.decodeFile(filename);
								adapter.notifyDataSetChanged();
								report_views();
							}
						});
					}

					@Override
					public void onHttpFailure(int errorcode) {
						Log.e("DownloadLogo", " error=" + errorcode);
					}
				});
	}


	private int x_down=0, y_down=0;
	private int x_up=0, y_up=0;
	static final int NO_ID = 0;
	static final int REPLACE_ID = 1;
	static final int APPEND_ID = 2;
	/**
	 * Touch coordinates are recorded only while the item is not expanded; later touches while
	 * expanded are ignored.
	 */
	public void setxy(int ax, int ay, int bx, int by) {
		if(!mExpanded) {
			x_down = ax;
			y_down = ay;
			x_up = bx;
			y_up = by;
		}
	}

	/**
	 * Example: "p?a=1" with a click id becomes "p?a=1&ext=" plus the ClickIDC2S JSON; "p" with no
	 * click id becomes "p?ext=".
	 */
	private String replace_macro_ex(String strurl) {
		String ext = "";

		if(clickid != null) {
			ClickIDC2S jsonb = new ClickIDC2S(clickid);
			ext = jsonb.toJson();
		}
		if(strurl.contains("?")) {
			strurl += "&ext="+ext;
		} else {
			strurl += "?ext="+ext;
		}

		return strurl;
	}
	/**
	 * A null URL is returned as null. APPEND_ID is the only mode that fills #CLICKID# and sends
	 * the ClickXYC2S coordinates; onItemClick uses it for the download URL.
	 */
	public String replace_macro(String strurl, int echo) {
		if(strurl == null) return strurl;

		String clickid_replace_key = "#CLICKID#";
		if(echo == NO_ID || REPLACE_ID == echo) {
			return replace_macro_ex(strurl);
		} else {
			if(strurl.contains(clickid_replace_key) && clickid != null) strurl = strurl.replace(clickid_replace_key, clickid);
			ClickXYC2S jsonc = new ClickXYC2S(x_down, y_down, x_up, y_up);
			String ext = jsonc.toJson();
			if(strurl.contains("?")) {
				strurl += "&ext="+ext;
			} else {
				strurl += "?ext="+ext;
			}
		}
		return strurl;
	}
	public abstract void report_views();
	public abstract void report_click();

	public abstract void report_downloadstart();
	public abstract void report_downloadfinish();

	public abstract void report_install();
	public abstract void report_installed();
	public abstract void report_taskfinish();

	/**
	 * Reads the file as UTF-8 and parses it as DownloadFileJson. When ret is 0 it keeps the click
	 * id for later reports and returns dstlink; otherwise it returns null.
	 */
	public String analysefilename(String strurl) {
		String strtag=null;

		String result = "";
		try {
			File urlfile = new File(strurl);
			InputStream input;
			int size;

			input = new FileInputStream(urlfile);
			size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();

			result = new String(buffer, "UTF-8");
		} catch (IOException e) {
		}

		if(result != null) {
			DownloadFileJson jdata = new Gson().fromJson(result, DownloadFileJson.class);
			if(jdata!=null && jdata.ret == 0){
				clickid = jdata.data.clickid;
				strtag = jdata.data.dstlink;
			}
		}

		return strtag;
	}

	/**
	 * Returns false only when the download branch ran; every other path returns true.
	 */
	public boolean onItemClick(Context context, TaskItemInterface taskitem) {
		boolean iscontinue = true;
		if(mTaskOpened) {
			// The countdown belongs to the list, not the item; a positive value means the timed
			// run is not over, so the app is simply reopened.
			int remain_seconds = taskitem.getremain_seconds();
			if(remain_seconds > 0) {
				String strcard = "体验 2分钟还没结束，请稍候！";

				Toast  toast = Toast.makeText(context,strcard, Toast.LENGTH_SHORT);
				toast.show();

				CommonUtils.openApp(mApkFilename, packagename, context);
			} else {
				String strcard = "奖励已经上报，请进行其它任务！";

				Toast  toast = Toast.makeText(context,strcard, Toast.LENGTH_SHORT);
				toast.show();

				// Finishing order: flags, the finish report, the two server calls, the list
				// refresh, then clearing the stored state.
				mExpanded = false;
                mTaskFinished = true;
                report_taskfinish();
				NetManager.queryremains(UserInfoS2C.getUserId(), context);
				(new NetManager()).postlocalapplist(UserInfoS2C.getUserId(), context);
				taskitem.refresh();				//update ui
				this.itemfinish(true);				//clear current settings
			}
		} else {  //下载与安装
			boolean bdownload_now = true;

			// The package name comes from the downloaded APK when there is one, else from the
			// item. An installed package skips the download and starts the timed run through
			// startrun.
			String strapkname = CommonUtils.apkInfo(mApkFilename, context);
			if(strapkname == null || strapkname.length() == 0) strapkname = this.packagename;
			if(strapkname != null && strapkname.length() > 0) {
				boolean isapp_installed = CommonUtils.isAppInstalled(context, strapkname);
				if(isapp_installed) {
					CommonUtils.openApp(mApkFilename, packagename, context);

					mTaskOpened = true;
					report_installed();
					taskitem.startrun(packagename);

					bdownload_now = false;
				}
			}

			if(bdownload_now) {
				String surl_new = replace_macro(url, APPEND_ID);

				surl_new = CommonUtils.getString(context, surl_new, "downurl.txt");

				// True means an APK was already on disk and its install was started, so the
				// install report is sent before the click report.
				boolean isfinish = taskitem.downloadapk(mApkFilename, url, surl_new);
				if(isfinish) report_install();
				report_click();
				// Records this package as current, which iscurrent and the adapter's restoreItem
				// read later.
				this.itembegin();
				iscontinue = false;
			}
		}

		return iscontinue;
	}

	/**
	 * Stores the current epoch second plus seconds as a string, the deadline format that the
	 * adapter's rerun parses back.
	 */
	static public void save_seconds(Context context, String packagename, long seconds) {
		SharedPreferences my_Sharepreference = context.getSharedPreferences("userInfo", context.MODE_PRIVATE); //实例化SharedPreferences对象（第一步）
		SharedPreferences.Editor editor = my_Sharepreference.edit(); //实例化SharedPreferences.Editor对象（第二步）

		seconds += new Date().getTime()/1000;
		editor.putString(packagename + "remain_seconds", "" + seconds);
		editor.commit();
	}
	protected void itembegin() {
		SharedPreferences my_Sharepreference = mActivity.getSharedPreferences("userInfo", mActivity.MODE_PRIVATE); //实例化SharedPreferences对象（第一步）
		SharedPreferences.Editor editor = my_Sharepreference.edit(); //实例化SharedPreferences.Editor对象（第二步）

		editor.putString("current_packagename", packagename);
		editor.commit();
	}
    /**
     * Clears the shared current-task keys and this package's deadline; the package's own key
     * becomes "YES" when finished, empty otherwise.
     */
    protected void itemfinish(boolean isfinish) {
		SharedPreferences my_Sharepreference = mActivity.getSharedPreferences("userInfo", mActivity.MODE_PRIVATE); //实例化SharedPreferences对象（第一步）
		SharedPreferences.Editor editor = my_Sharepreference.edit(); //实例化SharedPreferences.Editor对象（第二步）

		editor.putString("current_packagename", "");
		editor.putString("apkfilename", "");
		editor.putString(packagename + "remain_seconds", "");
		if(isfinish) {
			editor.putString(packagename, "YES");
		} else {
			editor.putString(packagename, "");
		}

		editor.commit();
	}
	/**
	 * Matches a download URL to this item, ignoring case.
	 */
	public boolean isItemDownloading(String strurl) {
		return (url != null && url.equalsIgnoreCase(strurl)) ? true : false;
	}
	public boolean isItemDownloaded() {
		return (mApkFilename != null && mApkFilename.length() > 0) ? true : false;
	}

	public abstract void assign_value(T advertdata);
}
