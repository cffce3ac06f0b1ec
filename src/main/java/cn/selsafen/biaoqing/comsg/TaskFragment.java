/*
 * Shows two server-fed task lists, an income list and a follow-task list, with one visible at a
 * time as the two tab labels are tapped. onActivityCreated registers a refresh receiver, binds one
 * TaskHomeAdapter per list, shows a progress dialog and calls request4ad. request4ad sends two
 * requests, and each reply is parsed on the UI thread by parseResponse, which fills the matching
 * adapter through refreshui and writes the count into that tab's label. Touches on either list are
 * tracked from down to up and handed to the matching adapter as item-relative coordinates.
 * onDestroy stops the adapters and unregisters the receiver.
 */
package cn.selsafen.biaoqing.comsg;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.Task.TaskDetailActivity;
import cn.selsafen.biaoqing.Task.TaskHomeAdapter;
import cn.selsafen.biaoqing.Task.TaskHomeItem;
import cn.selsafen.biaoqing.jsondata.TaskV2S2C;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import com.google.gson.Gson;

import java.util.List;

public class TaskFragment extends Fragment implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Income list, bound to mAdapter; onClick makes it and listview_x visible in turn.
	 */
	ListView listview;

	/**
	 * Follow-task list, bound to mAdapter_x; its clicks open the detail screen with the follow
	 * flag.
	 */
	ListView listview_x;

	TaskHomeAdapter mAdapter;
	TaskHomeAdapter mAdapter_x;
	/**
	 * Set in onActivityCreated and null before it, which is why switchfollow checks it.
	 */
	Activity mActivity;

	/** The progress dialog. */
	private ProgressDialog progressDialog;

	private IntentFilter mIntentFilter;

	/**
	 * A TASK_FINISH_REFRESH broadcast reloads both lists unless its onlymainframe extra is true; a
	 * missing extra reads as false, so it reloads.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase("TASK_FINISH_REFRESH")) {
				boolean onlymainframe = intent.getBooleanExtra("onlymainframe",
						false);
				if (onlymainframe == false) {
					request4ad();
				}

			}

		}
	};

	/**
	 * oldX and oldY hold the ACTION_DOWN point, local to the touched list. startX and startY hold
	 * the top-left of the item hit rect from calculateStartXY, and keep their last values when the
	 * up point misses the item.
	 */
	float oldX = 0, oldY = 0;
	float startX = 0, startY = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("TASK_FINISH_REFRESH");

		mActivity = this.getActivity();

		// Registered here and unregistered in onDestroy; the two calls must stay paired or
		// unregisterReceiver throws.
		mActivity.registerReceiver(mReceiver, mIntentFilter);

		mAdapter = new TaskHomeAdapter(mActivity);
		mAdapter_x = new TaskHomeAdapter(mActivity);

		listview = (ListView) getView().findViewById(R.id.lv_task);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions under 100 open the detail screen; any higher position goes to the
				// adapter's own onItemClick.
				if (position < 100) {
					displayTaskDetail(position);
				} else {
					mAdapter.onItemClick(position);
				}
			}
		});

		listview_x = (ListView) getView().findViewById(R.id.lv_task_x);
		listview_x.setAdapter(mAdapter_x);
		listview_x.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < 100) {
					displayTaskTrace(position);
				} else {
					mAdapter_x.onItemClick(position);
				}
			}
		});

		listview.setOnTouchListener(this);
		listview_x.setOnTouchListener(this);

		ImageView btn_arrow = (ImageView) getView().findViewById(R.id.btn_arrow);
		btn_arrow.setOnClickListener(this);
		TextView tv_title = (TextView) getView().findViewById(R.id.tv_title);
		tv_title.setText("试玩赚钱");

		TextView tv_income = (TextView) getView().findViewById(R.id.tv_income);
		tv_income.setOnClickListener(this);
		tv_income.setSelected(true);
		TextView tv_followtask = (TextView) getView().findViewById(
				R.id.tv_followtask);
		tv_followtask.setOnClickListener(this);

		// Both replies from request4ad call waiting_hide; the first one dismisses the dialog and
		// nulls the field, so the second does nothing.
		progressDialog = new ProgressDialog(mActivity, "");
		progressDialog.show();

		// Without a user, outside the test version, nothing is requested and the dialog is
		// removed at once.
		if (UserInfoS2C.hasUser()) {
			// 从服务器上请求广告
			request4ad();
		} else if (CommonUtils.TEST_VERSION) {
			request4ad();
		} else {
			waiting_hide();
		}

		LinearLayout ll_share = (LinearLayout) mActivity
				.findViewById(R.id.ll_task);
		ll_share.setBackgroundColor(mActivity.getResources().getColor(
				R.color.unselectionbg));
	}

	/**
	 * Reuses onClick by simulating a tap on the follow tab; does nothing until mActivity is set.
	 */
	public void switchfollow() {
		if (mActivity != null) {
			TextView tv_followtask = (TextView) mActivity
					.findViewById(R.id.tv_followtask);
			tv_followtask.performClick();
		}
	}

	/**
	 * The intent carries no position; only the adapter's selection records which item was tapped.
	 */
	private void displayTaskDetail(int position) {
		mAdapter.selectCurrent(position);
		Intent intent = new Intent(mActivity, TaskDetailActivity.class);
		startActivity(intent);
	}

	/**
	 * Same as displayTaskDetail, but for the follow list and with the follow extra set to true.
	 */
	private void displayTaskTrace(int position) {
		mAdapter_x.selectCurrent(position);
		Intent intent = new Intent(mActivity, TaskDetailActivity.class);
		intent.putExtra("follow", true);
		startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_task_new,
				container, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_followtask: {
			// Shows the follow list and marks its tab as selected; the income case below is the
			// mirror image.
			listview.setVisibility(View.GONE);
			listview_x.setVisibility(View.VISIBLE);
			TextView tv_income = (TextView) getView().findViewById(
					R.id.tv_income);
			TextView tv_followtask = (TextView) getView().findViewById(
					R.id.tv_followtask);
			tv_income.setSelected(false);
			tv_followtask.setSelected(true);
			break;
		}
		case R.id.tv_income: {
			listview.setVisibility(View.VISIBLE);
			listview_x.setVisibility(View.GONE);
			TextView tv_income = (TextView) getView().findViewById(
					R.id.tv_income);
			TextView tv_followtask = (TextView) getView().findViewById(
					R.id.tv_followtask);
			tv_income.setSelected(true);
			tv_followtask.setSelected(false);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdapter.onResume();
		mAdapter_x.onResume();
	}

	@Override
	public void onDestroy() {
		// Hides the dialog first so it cannot outlive the fragment, then stops both adapters
		// before they are destroyed.
		waiting_hide();
		mAdapter.stopTimer();
		mAdapter_x.stopTimer();
		mAdapter.onDestroy();
		mAdapter_x.onDestroy();

		NetManager.queryremains(UserInfoS2C.getUserId(mActivity), mActivity);
		// Pairs with the registerReceiver call in onActivityCreated.
		mActivity.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Two independent requests: the false flag feeds the income list and the true flag feeds the
	 * follow list. Each callback passes its own adapter and tab id, so the replies can arrive in
	 * either order.
	 */
	public void request4ad() {
		Log.e("taskFragment", "request4ad");
		NetManager netManager = new NetManager();
		netManager.request4TaskV2(UserInfoS2C.getUserId(), mActivity,
				new IHttpRequestCallback() {

					@Override
					public void onHttpSuccess(final String responseString) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								parseResponse(responseString, mAdapter,
										R.id.tv_income);
							}
						});
					}

					@Override
					public void onHttpFailure(int code) {
						// In the test version, a 408 timeout is parsed as an empty string. Gson
						// returns null for it, so the list is cleared and -2 is reported. Any
						// other failure is handled as no response at all.
						if (CommonUtils.TEST_VERSION) {
							if (code == 408) {
								parseResponse("", mAdapter, R.id.tv_income);
								return;
							}
						}
						// No response at all: parseResponse reports -1 and leaves the list and
						// label as they were.
						parseResponse(null, mAdapter, R.id.tv_income);

					}
				}, false);

		netManager = new NetManager();
		netManager.request4TaskV2(UserInfoS2C.getUserId(), mActivity,
				new IHttpRequestCallback() {

					@Override
					public void onHttpSuccess(final String responseString) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								parseResponse(responseString, mAdapter_x,
										R.id.tv_followtask);
							}
						});
					}

					@Override
					public void onHttpFailure(int code) {
						if (CommonUtils.TEST_VERSION) {
							if (code == 408) {
								parseResponse("", mAdapter_x,
										R.id.tv_followtask);
								return;
							}
						}
						parseResponse(null, mAdapter_x, R.id.tv_followtask);

					}
				}, true);
	}

	/**
	 * Has three outcomes. Null hides the dialog and reports -1. A missing result, a nonzero code
	 * or no tasks clears the adapter and reports -2. Otherwise refreshui fills the adapter and the
	 * count goes to the label. For example, code 0 with three shown tasks on the income tab sets
	 * the label to "当前应用(3)". All UI work is posted to the UI thread, so this may be called from a
	 * network thread.
	 */
	protected void parseResponse(String responseString,
			final TaskHomeAdapter adapter, final int tvid) {
		if (responseString == null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					waiting_hide();
					// 获取广告数据失败
					displayTaskCount(-1);
				}
			});
			return;
		}

		Gson gson = new Gson();
		final TaskV2S2C advertData = gson.fromJson(responseString,
				TaskV2S2C.class);
		// An empty task list counts as a failure, so the adapter is cleared rather than left with
		// old items.
		if (advertData == null || advertData.code != 0
				|| advertData.tasks == null || advertData.tasks.size() == 0) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					adapter.clear();
					waiting_hide();
					displayTaskCount(-2);
				}
			});
		} else {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					waiting_hide();
					int count = refreshui(mActivity, advertData.tasks, adapter,
							R.id.tv_followtask == tvid);
					displayTaskCount(count, tvid);
				}
			});

		}

	}

	/**
	 * Failure counts only appear as a toast in the test version; the tab label keeps its previous
	 * text.
	 */
	private void displayTaskCount(int count) {
		if (CommonUtils.TEST_VERSION) {
			Toast.makeText(mActivity, "任务数为" + count, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * The label text is chosen by tab id; any other id would give an empty string.
	 */
	private void displayTaskCount(int count, int tvid) {
		String text = "";
		if (R.id.tv_income == tvid) {
			text = "当前应用(" + count + ")";
		} else if (R.id.tv_followtask == tvid) {
			text = "额外奖励(" + count + ")";
		}
		// A reply that comes after the view is gone has no label to set.
		if (getView() == null) {
			return;
		}
		TextView tv = (TextView) getView().findViewById(tvid);
		tv.setText(text);
	}

	/**
	 * Can be called more than once, because the field is nulled after the first dismiss.
	 */
	private void waiting_hide() {

		if (progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Rebuilds the adapter and returns how many items were added. A task matching the stored
	 * current_packagename (non-empty, case-insensitive) is always added. An uninstalled task is
	 * added when the preferences hold no entry under its item's packagename, and otherwise only in
	 * the test version or the follow list. An installed task is added only in the test version or
	 * the follow list. For example, on the income list outside the test version, with one current,
	 * one installed and one fresh uninstalled task, the count is 2.
	 */
	public static int refreshui(Activity activity,
			List<TaskV2S2C.taskclass> tasks, TaskHomeAdapter adapter,
			boolean follow_task) {
		adapter.clear();

		SharedPreferences mSharedPreferences = activity.getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);

		int count = 0;
		for (int i = 0; i < tasks.size(); i++) {

			TaskV2S2C.taskclass advertitem = tasks.get(i);

			// Read on each pass; the stored value does not change inside the loop.
			String currentPackage = mSharedPreferences.getString(
					"current_packagename", "");
			if (currentPackage.length() > 0
					&& currentPackage
							.equalsIgnoreCase(advertitem.package_name)) {
				TaskHomeItem item = new TaskHomeItem(activity, adapter,
						advertitem);
				// 将表格项添加到适配器中
				adapter.add(item);
				count++;
			} else {
				if (!CommonUtils.isAppInstalled(activity,
						advertitem.package_name)) {
					TaskHomeItem item = new TaskHomeItem(activity, adapter,
							advertitem);

					String installed = mSharedPreferences.getString(
							item.packagename, "");

					if (installed.length() == 0) {
						// 将表格项添加到适配器中
						adapter.add(item);
						count++;
					} else {
						if (CommonUtils.TEST_VERSION || follow_task) {
							// 将表格项添加到适配器中
							adapter.add(item);
							count++;
						}
					}
				} else {
					// package exist
					if (CommonUtils.TEST_VERSION || follow_task) {
						TaskHomeItem item = new TaskHomeItem(activity, adapter,
								advertitem);
						// 将表格项添加到适配器中
						adapter.add(item);
						count++;

					}
				}
			}
		}
		// Called after the rebuild so the adapter works on the new items.
		adapter.onResume();

		return count;
	}

	/**
	 * Always returns false, so the list still scrolls and fires item clicks.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			oldX = event.getX();
			oldY = event.getY();

			break;
		case MotionEvent.ACTION_UP:
			float newX = event.getX();
			float newY = event.getY();

			ListView list = (ListView) v;
			// pointToPosition gives -1 when no item is under the point; pos_old is passed to setxy
			// even then.
			int pos_old = list.pointToPosition((int) oldX, (int) oldY);
			int pos_new = list.pointToPosition((int) newX, (int) newY);

			// Positions are those of the touched list. pos_new is an adapter position; its child
			// index counts from the first visible position. Returning false leaves the event to
			// the list, so item clicks still fire.
			if (pos_new >= 0 && pos_new - list.getFirstVisiblePosition() < list.getChildCount()) {
				// 计算startX
				calculateStartXY(list, pos_new, event);
				if (v.getId() == listview.getId()) {
					// The points are shifted to be relative to the item's top-left. For example,
					// down at (50,320), up at (60,322) and the item at (0,300) give (50,20) and
					// (60,22).
					mAdapter.setxy(pos_old, pos_new, oldX - startX, oldY
							- startY, newX - startX, newY - startY);
				} else if (v.getId() == listview_x.getId()) {
					mAdapter_x.setxy(pos_old, pos_new, oldX - startX, oldY
							- startY, newX - startX, newY - startY);
				}
			}
			break;
		default:

			break;
		}
		return false;
	}

	/**
	 * <p>
	 * Description:计算起始点的x值,保证铺满屏幕的item也好用.
	 * </p>
	 *
	 * @param list
	 * @param pos_new
	 * @param motionEvent
	 */
	protected void calculateStartXY(ListView list, int pos_new, MotionEvent motionEvent) {
		Rect r = new Rect();
		// get list view coordinates on screen
		int[] listViewCoords = new int[2];
		// getRawX and getRawY are screen coordinates, so subtracting the list's screen origin
		// makes them list-local, the same frame that getHitRect uses for a child.
		list.getLocationOnScreen(listViewCoords);

		// get touched point coordinates
		int x = (int) motionEvent.getRawX() - listViewCoords[0];
		int y = (int) motionEvent.getRawY() - listViewCoords[1];

		// find touched children
		View child = list.getChildAt(pos_new - list.getFirstVisiblePosition());
		child.getHitRect(r);
		// Only a point inside the child updates the start values; otherwise the earlier ones stay.
		if (r.contains(x, y)) {
			startX = r.left;
			startY = r.top;
		}
	}
}
