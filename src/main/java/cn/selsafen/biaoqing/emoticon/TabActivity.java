/*
 * Hosts four content fragments inside R.id.content behind a bar of four tab layouts, showing one
 * fragment at a time. The chosen tab is kept as a layout id in the "tabtype" extra of the
 * activity's own intent, so onCreate, onResume and onNewIntent all restore it from there. Tab
 * clicks and Action_ChangeTab broadcasts (tab index 0 to 3) both end in setTabSelection, which
 * clears every highlight, hides each fragment that exists, then adds or shows the chosen one in a
 * single transaction. When the "top" extra is true, two back presses within 2 seconds end the
 * process.
 */
package cn.selsafen.biaoqing.emoticon;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.InitAction;
import cn.selsafen.biaoqing.MainApplication;
import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.network.CommonUtils;

public class TabActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; starting at 0 means
	 * the first press only warns.
	 */
	private long mExitTime = 0;
	private MainWXFragment mainFragment;
	private InformationFragment informationFragment;
	private HottestFragment hottestFragment;
	/**
	 * A second HottestFragment, told apart from hottestFragment only by the name and param given
	 * when it is created.
	 */
	private HottestFragment newestFragment;
	private FragmentManager fragmentManager;
	final boolean paint_backgroud = false;
	private IntentFilter mIntentFilter;
	/**
	 * Filled from the "top" launch extra in onCreate, defaulting to true; it decides whether
	 * onKeyDown handles the double-back exit.
	 */
	protected boolean mtopActivity = true;
	/**
	 * Turns Action_ChangeTab broadcasts into changeTab calls; a missing "changetab" extra gives
	 * -1, which matches no case in changeTab and changes nothing.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase(CommonUtils.Action_ChangeTab)) {
				final int tab = intent.getIntExtra("changetab", -1);
				// The fragment transaction and view changes in changeTab belong on the UI thread,
				// so the switch is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						changeTab(tab);
					new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if(tab==1){
									intent.getBooleanExtra("follow",false);
								}
							}
						}, 1000);
					}
				});
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		mShowBack = false;

		fragmentManager = getFragmentManager();
		findViewById(R.id.main_layout).setOnClickListener(this);
		findViewById(R.id.hottest_layout).setOnClickListener(this);
		findViewById(R.id.newest_layout).setOnClickListener(this);
		findViewById(R.id.information_layout).setOnClickListener(this);
		Intent intent = getIntent();
		mtopActivity = intent.getBooleanExtra("top", true);
		// The extra holds a layout id, not a tab index, and defaults to the main tab.
		int tabType = intent.getIntExtra("tabtype",R.id.main_layout);
		setTabSelection(tabType);

		initAction();
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(CommonUtils.Action_ChangeTab);
		// Registered here and unregistered in onDestroy; these two calls must stay paired.
		registerReceiver(mReceiver, mIntentFilter);
	}

	/**
	 * Maps a tab index to its layout id, for example 2 becomes newest_layout, then selects it and
	 * stores it in the intent.
	 */
	protected void changeTab(int tab) {
		int layout_value = 0;
		switch(tab){
		case 0:
			layout_value = R.id.main_layout;
			break;
		case 1:
			layout_value = R.id.hottest_layout;
			break;
		case 2:
			layout_value = R.id.newest_layout;
			break;
		case 3:
			layout_value = R.id.information_layout;
			break;
		}
		if(layout_value != 0){
			setTabSelection(layout_value);
			// Writing it back to the intent makes onResume reselect this tab rather than the one
			// the activity was launched with.
			getIntent().putExtra("tabtype",layout_value);
		}
	}

	protected void initAction() {
		InitAction.createUser(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the stored tab on every resume; on first start this repeats the onCreate
		// selection, and the second call only shows the fragment already added.
		int tabType = getIntent().getIntExtra("tabtype",R.id.main_layout);
		setTabSelection(tabType);
	}

	@Override
	public void onClick(View v) {
		// Each case selects its tab and stores the layout id in the intent, the same two steps
		// changeTab takes.
		switch (v.getId()) {
			case R.id.main_layout:
				setTabSelection(R.id.main_layout);
				getIntent().putExtra("tabtype",R.id.main_layout);
				break;
			case R.id.hottest_layout:
				setTabSelection(R.id.hottest_layout);
				getIntent().putExtra("tabtype",R.id.hottest_layout);
				break;
			case R.id.newest_layout:
				setTabSelection(R.id.newest_layout);
				getIntent().putExtra("tabtype",R.id.newest_layout);
				break;
			case R.id.information_layout:
				setTabSelection(R.id.information_layout);
				getIntent().putExtra("tabtype",R.id.information_layout);
				break;
			default:
				break;
		}
	}

	/**
	 * 根据传入的layoutId参数来设置选中的tab
	 *
	 * @param layoutId
	 *            每个tab页对应的布局id
	 */
	public void setTabSelection(int layoutId) {
		// Clearing every highlight first leaves only the tab chosen below selected.
		clearSelection();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// Fragments are hidden and shown, not replaced, so each keeps its view and state between
		// visits.
		hideFragments(fragmentTransaction);
		switch (layoutId) {
			case R.id.main_layout:
				ImageView img_main = (ImageView) findViewById(R.id.iv_main);
				img_main.setSelected(true);

				TextView main_textview = (TextView) findViewById(R.id.tv_main);
				main_textview.setSelected(true);
				// Each fragment is created and added on its first visit only; later visits just
				// show it.
				if (mainFragment == null) {
					mainFragment = new MainWXFragment();
					fragmentTransaction.add(R.id.content, mainFragment);
				} else {
					fragmentTransaction.show(mainFragment);
				}
				break;
			case R.id.hottest_layout:
				ImageView img_hottest = (ImageView) findViewById(R.id.iv_hottest);
				img_hottest.setSelected(true);
				TextView tv_hottest = (TextView) findViewById(R.id.tv_hottest);
				tv_hottest.setSelected(true);
				if (hottestFragment == null) {
					hottestFragment = new HottestFragment();
					hottestFragment.setName("最热表情");
					// The fragment receives the tab label's current text as its param.
					hottestFragment.setParam(tv_hottest.getText().toString());
					fragmentTransaction.add(R.id.content, hottestFragment);
				} else {
					fragmentTransaction.show(hottestFragment);
				}
				break;
			case R.id.newest_layout:
				ImageView img_newest = (ImageView) findViewById(R.id.iv_newest);
				img_newest.setSelected(true);

				TextView tv_newest = (TextView) findViewById(R.id.tv_newest);
				tv_newest.setSelected(true);
				if (newestFragment == null) {
					newestFragment = new HottestFragment();
					newestFragment.setName("最新表情");
					newestFragment.setParam(tv_newest.getText().toString());
					fragmentTransaction.add(R.id.content, newestFragment);
				} else {
					fragmentTransaction.show(newestFragment);
				}
				break;
			case R.id.information_layout:
				ImageView img_information = (ImageView) findViewById(R.id.iv_information);
				img_information.setSelected(true);

				TextView information_textview = (TextView) findViewById(R.id.tv_information);
				information_textview.setSelected(true);
				if (informationFragment == null) {
					informationFragment = new InformationFragment();
					fragmentTransaction.add(R.id.content, informationFragment);
				} else {
					fragmentTransaction.show(informationFragment);
				}
				break;
		}
		// One commit applies the hides and the show together; an unknown layoutId still commits
		// the hides, leaving no fragment visible and no tab selected.
		fragmentTransaction.commit();
	}

	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
		// Resets all four tab backgrounds to the unselected colour and clears the selected state
		// of every label and icon.
		int[] layout_resid = {R.id.main_layout,R.id.hottest_layout,R.id.newest_layout,R.id.information_layout};
		int[] textview_resid = {R.id.tv_main,R.id.tv_hottest,R.id.tv_newest,R.id.tv_information};
		View view;
		TextView textview;
		for(int resid : layout_resid){
			view = findViewById(resid);
			view.setBackgroundColor(getResources().getColor(R.color.unselectionbg));
		}
		for(int resid : textview_resid){
			textview = (TextView)findViewById(resid);
			textview.setSelected(false);
		}
		ImageView imageView = (ImageView) findViewById(R.id.iv_main);
		imageView.setSelected(false);
		imageView = (ImageView) findViewById(R.id.iv_hottest);
		imageView.setSelected(false);
		imageView = (ImageView) findViewById(R.id.iv_newest);
		imageView.setSelected(false);
		imageView = (ImageView) findViewById(R.id.iv_information);
		imageView.setSelected(false);
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 *
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Fragments are created lazily, so any of them may still be null here.
		if (mainFragment != null) {
			transaction.hide(mainFragment);
		}

		if (hottestFragment != null) {
			transaction.hide(hottestFragment);
		}
		if (newestFragment != null) {
			transaction.hide(newestFragment);
		}
		if (informationFragment != null) {
			transaction.hide(informationFragment);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume read the new "tabtype"; relaunching with
		// tabtype=information_layout, for example, switches to that tab.
		setIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down of Back is handled, and only when mtopActivity is true; otherwise the
		// default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && isActivityTop(TabActivity.class, this))
		{
			// Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms only show the toast
			// again and restart the 2-second window.
			if((System.currentTimeMillis()-mExitTime) > 2000){
				Toast.makeText(getApplicationContext(), "再按一次退出系统", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else{
				finish();
				// After finishing the activity, the whole process is terminated.
				System.exit(0);
			}
			// Consuming the event stops the default Back behaviour from also finishing the
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The answer comes only from the "top" flag read in onCreate.
	 */
	private boolean isActivityTop(Class cls, Context c) {
		return mtopActivity;

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results are passed to the Tencent SDK object held by MainApplication.
		MainApplication.mTencent.onActivityResult(requestCode, resultCode, data);
	}
}
