/*
 * List adapter base for task rows that also runs at most one APK download and one countdown for
 * the task in progress. Subclasses build rows in displayView and DecideButtonVisible, and download
 * progress arrives through IDownloadCallback into downing_url and downing_progress. A Timer thread
 * decrements remain_seconds each second while m_timer_valid is set, and a Handler redraws the list
 * and switches the count off at zero. On resume the adapter reads "current_packagename" from the
 * "userInfo" preferences and lets restoreOneItem bring that task back.
 */
package cn.selsafen.biaoqing.Task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.comsg.PopupManager;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.DownLoadThread;
import cn.selsafen.biaoqing.network.IDownloadCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class TaskV2Adapter<T> extends BaseAdapter implements View.OnClickListener, IDownloadCallback, TaskItemInterface {
	LayoutInflater inflater;
	List<T> listData;
	Activity mContext;

	/**
	 * Non-null while a download runs; downloadapk refuses to start another until onThreadFinished
	 * clears it.
	 */
	private DownLoadThread downLoadThread;
	/**
	 * Seconds left in the current run; it changes only while m_timer_valid is true.
	 */
	public int remain_seconds;
	public String downing_url;
	public int downing_progress;


	public TaskV2Adapter(Activity context) {
		inflater = LayoutInflater.from(context);
		listData = new ArrayList<>();
		mContext = context;
		
		downing_progress = 0;
		mCurrentItem = null;

		// The timer ticks from now on but does nothing until startrun or rerun sets m_timer_valid.
		m_timer = new Timer();
		m_timer.schedule(task, 1000, 1000); // 1s后启动任务，每1s执行一次

		m_timer_valid = false;
    }
	public void add(T data) {
		listData.add(data);
		notifyDataSetChanged();
	}

	public void clear() {
		listData.clear();
	}
	
	protected boolean m_timer_valid = false;
	public T mCurrentItem = null;

	@Override
	public int getCount() {
		return listData != null ? listData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is created empty and stored as the view's tag so recycled views reuse it;
		// displayView receives it together with the view.
		TaskViewHolder holder ;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_task_new, null);
			holder = new TaskViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (TaskViewHolder) convertView.getTag();
		}

		T t = (T)getItem(position);
		displayView(convertView, holder, t);
        DecideButtonVisible(convertView, t);

		return convertView;
	}
    public abstract void displayView(View convertView, TaskViewHolder holder, T t);

    public abstract void DecideButtonVisible(View convertView, T t);

	Dialog mDialog = null;
	/**
	 * Both buttons route to onClick; confirming stops any running download and switches the
	 * current item.
	 */
	public void showDialog(Context context){
		mDialog = new Dialog(context);
		mDialog.setContentView(R.layout.pop_messagebox);

		Button btn_confirm = (Button)mDialog.findViewById(R.id.dialog_button_confirm);
		Button btn_cancel = (Button)mDialog.findViewById(R.id.dialog_button_cancel);
		TextView text = (TextView)mDialog.findViewById(R.id.dialog_text);
		text.setText("旧的任务尚未完成，确定要放弃旧任务，开始新任务？");

		btn_confirm.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		mDialog.show();
	}

    protected abstract void onClickHongbao(View view);

    /**
     * Stops at the first item that restoreOneItem accepts; nothing happens when no current package
     * is stored.
     */
    private void restoreItem() {
        SharedPreferences my_Sharepreference = mContext.getSharedPreferences("userInfo", mContext.MODE_PRIVATE); //实例化SharedPreferences对象（第一步）
        String packagename_current = my_Sharepreference.getString("current_packagename", "");

        if(packagename_current != null && packagename_current.length() > 0){
            for (int i = 0; i < listData.size(); i++) {
                T adpter_item = listData.get(i);
				if(restoreOneItem(my_Sharepreference, packagename_current, i, adpter_item)) {
					return;
				}
			}
        }
    }

	public abstract boolean restoreOneItem(SharedPreferences my_Sharepreference, String packagename_current, int i, T adpter_item);

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_hongbao:
				// When CommonUtils.WX_Binded is false, a popup anchored on the lv_task view is
				// shown and onClickHongbao is not called.
				if (!CommonUtils.WX_Binded(mContext)) {
					PopupManager.bindwx_show(mContext, mContext.findViewById(R.id.lv_task));      // 点击按钮显示

				} else {
                    onClickHongbao(v);
				}
				break;
			case R.id.dialog_button_confirm:
				mDialog.cancel();
				// Progress fields are reset after the switch so no row keeps showing the abandoned
				// download.
				if(downLoadThread != null) downLoadThread.setExit();

                switchCurrentItem();
                downing_url = null;
                downing_progress = 0;
                notifyDataSetChanged();

				break;
			case R.id.dialog_button_cancel:
				mDialog.cancel();
				break;
		}
	}

    public abstract void switchCurrentItem();

	//触发请求的item url， 下载到本地后的文件全路径名
	@Override
	public boolean downloadapk(String mApkFilename, String item_url, String adurl) {
		// Returns true only when a file name is already known and its install was started;
		// starting a download or being busy returns false.
		if (downLoadThread == null) {
			if (mApkFilename == null || mApkFilename.length() == 0) {  //开始下载

				Toast.makeText(mContext, "开始下载", Toast.LENGTH_SHORT).show();

				// The APK gets a file name from generateLocalFileName(4) with ".apk" under the
				// data path.
				String strfile = CommonUtils.getDataPath() + File.separator + CommonUtils.generateLocalFileName(4) + ".apk";

				downLoadThread = new DownLoadThread(mContext, strfile, adurl, item_url);
				downLoadThread.setCallback(TaskV2Adapter.this).start(); // 启动下载
			} else {
				DownLoadThread.installApk(mContext, mApkFilename);

				return true;
			}
		} else {
			Toast.makeText(mContext, "正在下载，请稍候……", Toast.LENGTH_SHORT).show();
		}
		return false;
	}
	@Override
	public int getremain_seconds() {
		return this.remain_seconds;
	}
	
	@Override
	public void refresh() {
		mCurrentItem = null;
		notifyDataSetChanged();
	}

	@Override
    public void startrun(String packagename) {
        //2分钟倒计时
        remain_seconds = 2*60;
        // Normal builds count 120 seconds and TEST_VERSION builds count 20. The stored deadline is
        // now plus that count, for example epoch second 1000 plus 120 gives 1120.
        if (CommonUtils.TEST_VERSION) {
            remain_seconds = 20;
        }

        m_timer_valid = true;

        TaskHomeItem.save_seconds(mContext, packagename, remain_seconds);
    }
	/**
	 * Restores a countdown from a stored deadline in epoch seconds, less the time now;
	 * unparsable input leaves the state unchanged.
	 */
	public void rerun(String seconds) {
		try{
			long deadline = Long.valueOf(seconds);
			// Example: deadline 1120 read at epoch second 1100 gives 20. A past deadline gives
			// zero or less, and the next tick switches the timer off.
			this.remain_seconds = (int)(deadline - new Date().getTime()/1000);
			m_timer_valid = true;
		} catch(Exception e) {
		}
	}

	@Override
	public void onThreadFinished(String strfile) {
		// Cleared first, so a new download can start whichever branch below runs.
		downLoadThread = null;
		// An empty strfile means the download failed, so the current item and progress are
		// dropped.
		if (mCurrentItem == null) {
		} else if (strfile == null || strfile.length() ==0) {
			mCurrentItem = null;
			downing_url = null;
			downing_progress = 0;
			notifyDataSetChanged();
			return;
		} else {
			onThreadFinishedT(strfile);

			SharedPreferences my_Sharepreference = mContext.getSharedPreferences("userInfo", mContext.MODE_PRIVATE);
			SharedPreferences.Editor editor = my_Sharepreference.edit(); //实例化SharedPreferences.Editor对象（第二步）
			// Saved in the same preferences as current_packagename, so the file path persists
			// beside it.
			editor.putString("apkfilename", strfile);
			editor.commit();
		}
		notifyDataSetChanged();
	}

	public abstract void onThreadFinishedT(String strfile);

	public abstract String analysefilenameT(String strfile);

    public abstract void onDownloadStartT(String strurl);

    @Override
	public void onThreadProgress(String strurl, int progress) {
		downing_url = strurl;
		downing_progress = progress;
		notifyDataSetChanged();
	}
	
	@Override
	public void onDownloadStart(String strurl) {
		onDownloadStartT(strurl);
	}
	
	@Override
	public String analysefilename(String strurl) {
		return analysefilenameT(strurl);
	}

	public void onResume() {
		notifyDataSetChanged();
		restoreItem();
	}
	protected Timer m_timer;
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// Runs on the Timer thread; the decrement and timerFunction happen there, and the
			// redraw is handed to the Handler.
			if (m_timer_valid) {
				remain_seconds--;
				timerFunction();
				handler.sendEmptyMessage(1);
			}
		}
	};

	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Each tick redraws the list; at zero or below the countdown is switched off
					// until startrun or rerun enables it again.
					if (remain_seconds <= 0) stopTimer();
					notifyDataSetChanged();
					break;
			}
			super.handleMessage(msg);
		}
	};
	protected abstract void timerFunction();
	public void stopTimer() {
		m_timer_valid = false;
	}
	/**
	 * Ends the timer thread for good; the screen that owns this adapter calls it when it is
	 * destroyed.
	 */
	public void onDestroy() {
		m_timer.cancel();
	}
}
