/*
 * Runs the home emoticon screen. onActivityCreated fills the global device and user values,
 * registers a broadcast receiver, wires the grid and click targets, and then starts two requests:
 * queryclaim controls the claim banner and get_all_emotion loads the groups. Replies arrive
 * through callbacks that post to the UI thread and check isAdded before they touch views.
 * parseResponse stores the parsed reply in mdata, fills the grid and the three featured blocks.
 * Clicks read mdata and open PackageActivity with the item and an att key that tells it whether to
 * query by type or by group. The receiver re-queries remaining counts and is unregistered in
 * onDestroy.
 */
package cn.selsafen.biaoqing.emoticon;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.selsafen.biaoqing.InformationAdapter;
import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.comsg.BrowserActivity;
import cn.selsafen.biaoqing.jsondata.ClaimS2C;
import cn.selsafen.biaoqing.jsondata.DeviceInfoC2S;
import cn.selsafen.biaoqing.jsondata.EmoticonV2S2C;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.List;

public class MainWXFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, IHttpRequestCallback,AdapterView.OnItemClickListener{
	private Activity mActivity;
	GridView listview;
	ScrollView sv_emoticon;
	EmoticonAdapter mAdapter;
	/**
	 * Last parsed reply. It is null until the first parse and is replaced on every parse,
	 * including failed ones, so click handlers check it for null.
	 */
	EmoticonV2S2C mdata;
    private IntentFilter mIntentFilter;
    /**
     * GROUP_ATT and TYPE_ATT are sent as the att extra. PackageActivity picks typeid for TYPE_ATT
     * and groupid otherwise, and passes att on to get_emotion_package.
     */
    public static final String GROUP_ATT="groupid";
    public static final String TYPE_ATT="typeid";
     
    public static final String TASKFINISH_ACTION = "TASK_FINISH_REFRESH";
    /**
     * Sent by LoginUiListener after a QQ bind. This fragment's filter registers only
     * USERINFO_ACTION and TASKFINISH_ACTION.
     */
    public static final String QQBIND_EVENT = "QQ_BIND_REFRESH";
    public static final String WXBIND_EVENT = "WX_BIND_REFRESH";
    public static final String USERDATA_ACTION = "USER_DATA_REFRESH";
    public static final String TOPMONITOR_ACTION ="TOPMONITOR_ACTION";//top监测 的action
    public static final String ACCOUNT_EXIT = "USER_MOBI_REFRESH";
    public static final String USERINFO_ACTION = "USER_INFO_REFRESH";
    public static final String AWARD_ACTION = "AWARD_REFRESH";
    // 广播接收者
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	 // Actions are compared without regard to case.
        	 String action = intent.getAction();
             if (action.equalsIgnoreCase(USERINFO_ACTION)) {
                 
             }
             // Calls queryremains for the current user.
             if (action.equalsIgnoreCase(TASKFINISH_ACTION)) {
                 // mActivity is set in onActivityCreated before the receiver is registered, so it
                 // is non-null here.
                 NetManager.queryremains(UserInfoS2C.getUserId(mActivity),mActivity);
             }

        }
    };
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mActivity must be set first, because initparam and the receiver registration both use
		// it.
		mActivity = getActivity();
		mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(USERINFO_ACTION);
        mIntentFilter.addAction(TASKFINISH_ACTION);
        initparam();
        mActivity.registerReceiver(mReceiver, mIntentFilter);
		// The adapter is created before get_all_emotion is sent, so parseResponse always finds
		// mAdapter ready to take data.
		mAdapter = new EmoticonAdapter(mActivity);
		getView().findViewById(R.id.tv_search).setOnClickListener(this);
		sv_emoticon = (ScrollView) getView().findViewById(R.id.sv_emoticon);
		listview = (GridView) getView().findViewById(R.id.gv_emoticon);
		listview.setAdapter(mAdapter);
		listview.setSelector(new ColorDrawable(0));
		listview.setOnTouchListener(this);
		listview.setOnItemClickListener(this);
		getView().findViewById(R.id.ll_claim).setOnClickListener(this);
		getView().findViewById(R.id.tv_claim).setOnClickListener(this);
		displayClaim(mActivity);
		NetManager.get_all_emotion(new IHttpRequestCallback() {
			
			@Override
			public void onHttpSuccess(final String body) {
				// The callback may run off the UI thread, so parsing and view work are posted.
				// isAdded skips a reply that arrives after the fragment has been detached, when
				// getView would give no view.
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						 if (isAdded())
						 parseResponse(body,false);
					}
				});
			}

			@Override
			public void onHttpFailure(int errcode) {
			}
		});
		// The Handler binds to the calling thread's looper and resets the outer ScrollView to the
		// top after 1000 ms.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				 sv_emoticon.scrollTo(0, 0);
			}
		}, 1000);
		InformationAdapter.onCheckUpgrade(getActivity(), true);
		getView().findViewById(R.id.rl_claim1).setOnClickListener(this);
		getView().findViewById(R.id.rl_claim2).setOnClickListener(this);
		initparam();
	}
	
	   
	   /**
	    * Binds block index of mdata to an image and a caption, and makes both clickable. The Fresco
	    * controller, with autoplay on, replaces the image set by setImageURI so animated icons
	    * play.
	    */
	   private void displayBlock(final int imageId,int textId,int index){
		   String url = mdata.getBlock(index).icon;
			SimpleDraweeView iv_block = (SimpleDraweeView) getView().findViewById(imageId);
			iv_block.setImageURI(Uri.parse(url));
			Uri uri = Uri.parse(url);
			DraweeController draweeController = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
			iv_block.setController(draweeController);
			// The caption ids have no case in onClick, so a click opens the package only through
			// the image.
			iv_block.setOnClickListener(this); 
			TextView tv_block = (TextView) getView().findViewById(textId);
			tv_block.setText(mdata.getBlock(index).name);
			tv_block.setOnClickListener(this);
	   }
	   
	/**
	 * @param body
	 * @return 表情分组列表，解析失败时为 null
	 */
	protected List<EmoticonAdapter.EmoticonItem> parseResponse(String body,boolean onlycalculate) {
		 // Gson returns null for a null body, which is what onHttpFailure passes. In that case
		 // mdata becomes null, the adapter is left unchanged and the method returns null.
		 mdata = new Gson().fromJson(body, EmoticonV2S2C.class);
		 List<EmoticonAdapter.EmoticonItem> localItem = null;
		 // The adapter gets emotion_group whenever the reply parses, even when code is nonzero.
		 if (mdata != null)
		 mAdapter.setData(mdata.emotion_group);
		 // The featured blocks are filled only when code is 0 and the group list is non-empty. For
		 // example, a reply with code 1 updates the grid but leaves the blocks as they were.
		 if (mdata != null&&mdata.code==0&&mdata.emotion_group!=null && mdata.emotion_group.size()!=0)
		 {
			 
			 
			 //显示首页分组
			 displayBlock(R.id.iv_block1,R.id.tv_desc1, 0);
			 displayBlock(R.id.iv_block2,R.id.tv_desc2, 1);
			 displayBlock(R.id.iv_block3,R.id.tv_desc3, 2);
			
			 localItem = mdata.emotion_group;
			 // Called on both branches so a subclass's wait indicator closes whatever the outcome.
			 waiting_hide();
		 }
		 else{
			 localItem = null;
			 waiting_hide();
		 } 
		
		 return localItem;
	}


	/**
	 * Hook for subclasses; it does nothing here.
	 */
	protected void waiting_hide() {
		
	}
	
	
	
	/**
	 * Set only by a successful claim reply with code 0 and a non-null link. onClick reads it for
	 * the browser intent.
	 */
	private String claim_url = null;

	private void displayClaim(Context context) {
		// Three outcomes: a reply with a link stores claim_url, sets the title if one is given and
		// shows ll_claim. A reply without a link hides it. An HTTP failure shows it with claim_url
		// still null, so a tap opens BrowserActivity with no url extra.
		NetManager.queryclaim(context, new IHttpRequestCallback() {

			@Override
			public void onHttpSuccess(String body) {
				Log.d("onCheckUpgrade", body);
				// Parsed on the callback thread. claim is final so the posted Runnable can read
				// it.
				final ClaimS2C claim = new Gson().fromJson(body, ClaimS2C.class);
				// 处理消息
				if (claim != null && claim.code == 0 && claim.data !=null && claim.data.link != null) {
					claim_url = claim.data.link;
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (!isAdded())
								return;
							TextView tv_title = (TextView) getView().findViewById(R.id.tv_title);
							if (claim.data.title != null) {
								tv_title.setText(claim.data.title);
							} 
							getView().findViewById(R.id.ll_claim).setVisibility(View.VISIBLE);
						}
					});
				} else {
					mActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isAdded())
							getView().findViewById(R.id.ll_claim).setVisibility(View.GONE);
						}
					});
				}
			}

			@Override
			public void onHttpFailure(int errcode) {
				Log.d("onCheckUpgrade", "code=" + errcode);
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isAdded())
						getView().findViewById(R.id.ll_claim).setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}
		
	private void initparam() {
		// Each global is filled only when it is empty, so repeated calls do not recompute values
		// that are already set.
		if (SplashActivity.version == null || SplashActivity.version.length() == 0) {
			SplashActivity.version = CommonUtils.getASVersionName(mActivity);
		}
		if (SplashActivity.channel == null || SplashActivity.channel.length() == 0) {
			SplashActivity.channel = CommonUtils.getChannel(mActivity);
		}
		// The IMEI is recomputed when it is null or equals the string compared here, ignoring
		// case.
		if (DeviceInfoC2S.imei_str == null || DeviceInfoC2S.imei_str.equalsIgnoreCase("9527")) {
			DeviceInfoC2S.calc_imei(mActivity);
		}
		// Runs after the device fields above are filled, and is followed by a log upload with the
		// resulting user id.
		UserInfoS2C.build_userinfo(mActivity);
		NetManager net = new NetManager();
		net.log_upload(UserInfoS2C.getUserId());
	}

	 public void onDestroy() {
        // Pairs with the registerReceiver call in onActivityCreated.
        mActivity.unregisterReceiver(mReceiver);
	    super.onDestroy();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_wx, container, false);

	}

	@Override
	public void onClick(View v) {
		
		// The three blocks map to getBlock(0..2) and the two claim rows to getClaim(0) and
		// getClaim(1), all with TYPE_ATT, so PackageActivity queries by typeid. Each branch does
		// nothing until mdata exists.
		switch (v.getId()) {
		case R.id.iv_block1: if (mdata != null) {
			EmoticonAdapter.EmoticonItem item=mdata.getBlock(0);
			jumpPackageActivity(item,TYPE_ATT);
		}
			break;
		case R.id.iv_block2: if (mdata != null) {
			EmoticonAdapter.EmoticonItem item=mdata.getBlock(1);
			jumpPackageActivity(item,TYPE_ATT);
		}
			break;
		case R.id.iv_block3: if (mdata != null) {
			EmoticonAdapter.EmoticonItem item=mdata.getBlock(2);
			jumpPackageActivity(item,TYPE_ATT);
		}
			break;
		case R.id.ll_claim:
		case R.id.tv_claim: {
			Intent browserIntent = new Intent(mActivity, BrowserActivity.class);
			// The url extra is added only for a non-empty claim_url.
			if (claim_url != null && claim_url.length() > 0)
				browserIntent.putExtra("url", claim_url);
			startActivity(browserIntent);
			break;
		}
		case R.id.rl_claim1:
			if (mdata != null) {
				EmoticonAdapter.EmoticonItem item=mdata.getClaim(0);
				jumpPackageActivity(item,TYPE_ATT);
			}
				
			break;
		case R.id.rl_claim2: if (mdata != null) {
			EmoticonAdapter.EmoticonItem item=mdata.getClaim(1);
			jumpPackageActivity(item,TYPE_ATT);
		}
			
			break;
		case R.id.tv_search: {
			Intent intent = new Intent(mActivity, SearchActivity.class);
			startActivity(intent);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 界面回调
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request and result pairs open PackageActivity with displaylist set to outcome and
		// no data or att extra.
		if (requestCode == CommonUtils.request_REQUEST && resultCode == CommonUtils.result__REQUEST) {
			Intent packageIntent = new Intent(mActivity, PackageActivity.class);
			packageIntent.putExtra("displaylist", "outcome");
			startActivity(packageIntent);

		}
		if (requestCode == CommonUtils.request_INFORMATION && resultCode == CommonUtils.result__INFORMATION) {
			Intent packageIntent = new Intent(mActivity, PackageActivity.class);
			packageIntent.putExtra("displaylist", "outcome");
			startActivity(packageIntent);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch to the grid, so item clicks still fire.
		return false;
	}

	@Override
	public void onHttpSuccess(String body) {
		parseResponse(body,false);
		
	}

	@Override
	public void onHttpFailure(int errcode) { 
		// A null body makes parseResponse clear mdata and skip the featured blocks.
		parseResponse(null,false);

	}
	 public void refresh() {
		    // mAdapter is null until onActivityCreated runs.
		    if (mAdapter!=null)
		    mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EmoticonAdapter.EmoticonItem item = (EmoticonAdapter.EmoticonItem) mAdapter.getItem(position);
		
		// 显示表情包
		jumpPackageActivity(item,GROUP_ATT);

		
	}
	
	public void jumpPackageActivity(EmoticonAdapter.EmoticonItem item,String att) {
		Intent intent = new Intent(mActivity, PackageActivity.class);
		// PackageActivity reads this extra with getSerializableExtra.
		intent.putExtra("data", item);
		intent.putExtra("att",att);
		startActivity(intent);
	}
}
