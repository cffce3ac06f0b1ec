/*
 * A list item for an app task built from a TaskV2S2C.taskclass record. assign_value copies the
 * display fields and picks one reporting step. The report_* methods send that step's URL lists
 * through the shared HttpReportThread queue, after adding an ext parameter and, for task finish, a
 * cv parameter. iscurrent compares the "current_packagename" that the base class writes to the
 * "userInfo" preferences when a download begins.
 */
package cn.selsafen.biaoqing.Task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.BaseAdapter;

import cn.selsafen.biaoqing.jsondata.TaskV2S2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.HttpReportThread;

import java.util.Date;

public class TaskHomeItem extends TaskItemV2<TaskV2S2C.taskclass> {
    /**
     * Has no initializer, so the value that assign_value sets during the super constructor
     * survives. An initializer here would run after that call and reset the field. The same holds
     * for remain_seconds.
     */
    public TaskV2S2C.stepclass stepObject;
	int iconid = -1;

	Integer remain_seconds;
	/**
	 * Hides the base class's final mActivity; the code in this class reads this field, which is
	 * null for items made by the (iconid, appname, money) constructor.
	 */
	Activity mActivity;

	/**
	 * True only when an activity is attached and the stored current package name is non-empty and
	 * equals the item's package_name, ignoring case; display-only items always get false.
	 */
	boolean iscurrent() {
		if(mActivity==null) return false;
		
		SharedPreferences my_Sharepreference = mActivity.getSharedPreferences("userInfo", mActivity.MODE_PRIVATE); //实例化SharedPreferences对象（第一步）
		String packagename_current = my_Sharepreference.getString("current_packagename", "");
		if(packagename_current.length() > 0 && packagename_current.equalsIgnoreCase(advertitem.package_name)) {
			return true;
		} else {
			return false;
		}
	}
	public TaskHomeItem(Activity activity, BaseAdapter adapter, TaskV2S2C.taskclass advertdata) {
		super(activity, adapter, advertdata);
		mActivity = activity;
	}
	/**
	 * Runs the base no-argument constructor, so no logo is downloaded and advertitem and
	 * stepObject stay null, which makes every report method return at once.
	 */
	public TaskHomeItem(int iconid, String appname, double money) {
		this.iconid = iconid;
		this.appname = appname;
		mValue = money;
		mActivity = null;
	}

    @Override
    public void assign_value(TaskV2S2C.taskclass advertdata) {
		mValue = advertdata.taward;
		appname = advertdata.app_name;
		url = advertdata.url;
		icon = advertdata.icon;
		appsize = advertdata.size;

		packagename = advertdata.package_name;

		// Takes the first non-null step with award_checkin 5 and ignores later matches. stepObject
		// stays null when no step matches, and then the reports below send nothing.
		for(int i=0; advertdata.list!=null && i<advertdata.list.size(); i++) {
            TaskV2S2C.stepclass step = advertdata.list.get(i);
			if(step!=null && step.award_checkin.intValue() == 5) {
				stepObject = step;
				break;
			}
		}

		// The step's sec becomes this item's countdown; with no matching step remain_seconds stays
		// null.
		if(stepObject!=null) remain_seconds = stepObject.sec;
    }

	/**
	 * Empty, so the logo download in the base constructor triggers no view reports;
	 * report_views_new sends the view URLs when called directly.
	 */
	@Override
	public void report_views() {
		
	}
	public void report_views_new() {
		if(advertitem == null || stepObject == null) return;

		if(stepObject.views != null) {
			for (String strurl : stepObject.views) {
				// NO_ID appends the click-id ext rather than touch coordinates.
				String submiturl = replace_macro(strurl, NO_ID);
				HttpReportThread.getInstance().addUrl(submiturl);
			}
		}
    }

	@Override
	public void report_click() {
		if(advertitem == null || stepObject == null) return;

		if(stepObject.clicks != null) {
			for (String strurl : stepObject.clicks) {
				// REPLACE_ID takes the same path as NO_ID: ext carries the click id as JSON, or is empty
				// before a click id has been parsed.
				String submiturl = replace_macro(strurl, REPLACE_ID);
				HttpReportThread.getInstance().addUrl(submiturl);
			}
		}

	}

	@Override
	public void report_downloadstart() {
		if(advertitem == null || stepObject == null) return;

		if(stepObject.check_downloads != null) {
			for (String strurl : stepObject.check_downloads) {
				String submiturl = replace_macro(strurl, REPLACE_ID);
				HttpReportThread.getInstance().addUrl(submiturl);
			}
		}

	}

	@Override
	public void report_downloadfinish() {
		if(advertitem == null || stepObject == null) return;

		if(stepObject.check_downloadeds != null) {
			for (String strurl : stepObject.check_downloadeds) {
				String submiturl = replace_macro(strurl, REPLACE_ID);
				HttpReportThread.getInstance().addUrl(submiturl);
			}
		}

	}

	@Override
	public void report_install() {
		// mInstalled limits this to one send per item; the flag is set even when check_installs is
		// null.
		if(advertitem == null  || stepObject == null || mInstalled) return;

		if(stepObject.check_installs != null) {
			for (String strurl : stepObject.check_installs) {
				String submiturl = replace_macro(strurl, REPLACE_ID);
				HttpReportThread.getInstance().addUrl(submiturl);
			}
		}

		mInstalled = true;
	}
	@Override
	public void report_installed() {
		if(advertitem == null || stepObject == null) return;

		if(stepObject.check_installeds != null) {
			for (String strurl : stepObject.check_installeds) {
				String submiturl = replace_macro(strurl, REPLACE_ID);
				HttpReportThread.getInstance().addUrl(submiturl);
			}
		}

	}
	@Override
	public void report_taskfinish() {
		if(advertitem==null || stepObject == null) return;

		if(stepObject.check_taskfinish != null) {
			for (String strurl : stepObject.check_taskfinish) {
				String submiturl = replace_macro(strurl, REPLACE_ID);

				// replace_macro has already appended ext, so for example "p" arrives as
				// "p?ext=..." and leaves as "p?ext=...&cv=" plus the version name.
				if(submiturl.contains("?")) {
					submiturl += "&cv=" + CommonUtils.getASVersionName(mActivity);
				} else {
					submiturl += "?cv=" + CommonUtils.getASVersionName(mActivity);
				}

				HttpReportThread.getInstance().addUrl(submiturl);
			}
		}

	}
	/**
	 * Stores an absolute deadline, not a duration, as a string under the package name followed by
	 * "remain_seconds". Example: seconds 120 at epoch second 1000 stores "1120". Same behaviour as
	 * the base class's static method of this name.
	 */
	static public void save_seconds(Context context, String packagename, long seconds) {
		SharedPreferences my_Sharepreference = context.getSharedPreferences("userInfo", context.MODE_PRIVATE); //实例化SharedPreferences对象（第一步）
		SharedPreferences.Editor editor = my_Sharepreference.edit(); //实例化SharedPreferences.Editor对象（第二步）

		seconds += new Date().getTime()/1000;
		editor.putString(packagename + "remain_seconds", "" + seconds);
		editor.commit();
	}
}
