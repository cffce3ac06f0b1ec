/*
 * Shows a full-screen upgrade popup built from an UpgradeS2C, with its version and description.
 * Cancel records that version as ignored in the "upgrade" preferences and closes the popup. OK
 * locks the buttons and starts a DownLoadThread that saves an .apk under the data path, writes
 * progress into the OK button, and closes the popup when the thread reports it has finished.
 * ifIgnoreThisVersion reads the same "v"+version flag that ignoreThisVersion writes.
 */
package cn.selsafen.biaoqing.emoticon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.jsondata.UpgradeS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.DownLoadThread;
import cn.selsafen.biaoqing.network.IDownloadCallback;

import java.io.File;

public class UpgradePopup {
	/**
	 * Preferences file shared by the flag's reader and its writer.
	 */
	final static String PREF_UPGRADE = "upgrade";

	/**
	 * The view passed in only anchors showAtLocation; the popup is centred on screen.
	 */
	public static void upgrade_show(final Activity context, View view, final UpgradeS2C upgradeS2C) {

		View popupview = LayoutInflater.from(context).inflate(R.layout.pop_upgrade, null, false);
		// The final false makes the popup window not focusable.
		final PopupWindow upgrade_pop = new PopupWindow(popupview,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);

		RelativeLayout rl_upgrade = (RelativeLayout)popupview.findViewById(R.id.rl_upgrade);

		upgrade_pop.setBackgroundDrawable(null);

		rl_upgrade.setFocusable(true);
		rl_upgrade.setFocusableInTouchMode(true);

		//注册事件
		final Button btn_cancel = (Button) popupview.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Recording the version lets the caller skip this popup later by checking
				// ifIgnoreThisVersion.
				ignoreThisVersion(context, upgradeS2C.latest_version);
				upgrade_pop.dismiss();
			}
		});
		final Button btn_ok = (Button) popupview.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabling OK and hiding Cancel and the divider keeps a second download from
				// starting and removes the cancel path once the download has begun.
				btn_ok.setEnabled(false);
				btn_cancel.setVisibility(View.GONE);
				popupview.findViewById(R.id.view_middle).setVisibility(View.GONE);

				String filename = CommonUtils.getDataPath() + File.separator + CommonUtils.generateLocalFileName(14) + ".apk";
				DownLoadThread downLoadThread = new DownLoadThread(context, filename, upgradeS2C.latest_link, upgradeS2C.latest_link);
				downLoadThread.setCallback(new IDownloadCallback() {
					@Override
					public void onThreadFinished(String file_name) {
						Log.e("Update", "onThreadFinished");
						upgrade_pop.dismiss();
					}

					@Override
					public void onThreadProgress(String orig_url, final int nProgress) {
						// Progress may arrive off the UI thread, so the button text is updated
						// through runOnUiThread.
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								btn_ok.setText("下载进度：" + nProgress + "%");
							}
						});
					}

					@Override
					public void onDownloadStart(String file_name) {
						Log.e("Update", "onDownloadStart");
					}

					@Override
					public String analysefilename(String file_name) {
						Log.e("Update", "analysefilename");
						return null;
					}
				}).start();
			}
		});

		TextView tv_version = (TextView) popupview.findViewById(R.id.tv_version);
		tv_version.setText("发现新版本：V" + upgradeS2C.latest_version);


		TextView tv_desc = (TextView) popupview.findViewById(R.id.tv_desc);
		tv_desc.setText(upgradeS2C.desc);

		upgrade_pop.showAtLocation(view, Gravity.CENTER, 0, 0);

	}

	/**
	 * Returns true only once the flag for that version is stored; for version "2.1" the key is
	 * "v2.1", and an absent key reads 0, giving false.
	 */
	public static Boolean ifIgnoreThisVersion(Context context, String version) {
		SharedPreferences sp = context.getSharedPreferences(PREF_UPGRADE, Context.MODE_PRIVATE);
		int ignore = sp.getInt("v" + version, 0);

		return ignore != 0;
	}

	public static void ignoreThisVersion(Context context, String version) {
		SharedPreferences sp = context.getSharedPreferences(PREF_UPGRADE, Context.MODE_PRIVATE);
		Editor ed = sp.edit();
		ed.putInt("v" + version, 1);
		// commit() writes synchronously, so the flag is saved before the popup is dismissed.
		ed.commit();
	}

}
