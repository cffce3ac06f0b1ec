/*
 * Shows the emoticons of one group or type in a grid, with a large preview of the selected one.
 * onCreate builds the grid and then calls dealIntent, which reads the data item and att key,
 * chooses typeid or groupid, and requests the package. The reply is parsed on the UI thread into
 * the adapter and the first item is selected. mCurrentIndex tracks the previewed item: the first
 * tap on an item previews it, and a second tap on it, or a tap on the preview, opens
 * EmoticonActivity. Subclasses override getActivityLayout, dealIntent and waiting_hide to reuse
 * this flow.
 */
package cn.selsafen.biaoqing.emoticon;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.jsondata.EmoticonV2S2C;
import cn.selsafen.biaoqing.jsondata.FavoriteTable;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

public class PackageActivity extends ShareBaseActivity implements AdapterView.OnItemClickListener {

	protected EmoticonAdapter mAdapter;
   
	protected TextView tv_emotiontext;

	/**
	 * -1 means nothing is previewed.
	 */
	protected int mCurrentIndex = -1;
	

	/**
	 * onCreate looks up lv_income, iv_current and tv_emotiontext after setting this layout, so any
	 * override must supply those ids.
	 */
	protected int getActivityLayout() {
		return R.layout.activity_package;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getActivityLayout());
		mAdapter = new EmoticonAdapter(this);
		GridView lv_income = (GridView) findViewById(R.id.lv_income);
		lv_income.setAdapter(mAdapter);
		lv_income.setOnItemClickListener(this);
		mAdapter.showtext(false);
		findViewById(R.id.iv_current).setOnClickListener(this);
		tv_emotiontext = (TextView) findViewById(R.id.tv_emotiontext);
		
		// Runs after the adapter and views exist, because its callback fills the adapter and
		// selects an item.
		dealIntent();
		registerButton();
	}

	protected void dealIntent() {
		Intent intent = getIntent();
		EmoticonAdapter.EmoticonItem item = (EmoticonAdapter.EmoticonItem) intent.getSerializableExtra("data");
		String   att  = intent.getStringExtra("att");
		// value defaults to groupid. Only an att equal to TYPE_ATT, ignoring case, switches it to
		// typeid.
		String value =item.groupid;
		if (att.equalsIgnoreCase(MainWXFragment.TYPE_ATT))
		{
			value = item.typeid;
		}
		TextView tv_title = (TextView) findViewById(R.id.tv_home_title);
		tv_title.setText(item.name);
		// 大图展示
		NetManager net = new NetManager();
		net.get_emotion_package(att, value, new IHttpRequestCallback() {

			@Override
			public void onHttpSuccess(final String body) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						parseResponse(body,false);
						// The index is reset so the call below takes the preview branch. Without
						// the reset, a previous selection of item 0 would open EmoticonActivity
						// instead.
						mCurrentIndex = -1;
						if (mAdapter.getCount() > 0)
							onItemClick(null, null, 0, -1);
					}
				});
			}

			@Override
			public void onHttpFailure(int errcode) {
			}
		});

	}

	/**
	 * Returns the number of groups, or 0 when the body does not parse, code is nonzero or the list
	 * is empty. The adapter is updated whenever the body parses. runOnUiThread runs the hook at
	 * once when called from the UI thread, as both callers here are.
	 */
	protected int parseResponse(String body,boolean onlycalculate) {
		EmoticonV2S2C emoticonData = new Gson().fromJson(body, EmoticonV2S2C.class);
		 if (emoticonData != null)
		 mAdapter.setData(emoticonData.emotion_group);
		 int item_size = 0; 
		 
		if (emoticonData != null&&emoticonData.code==0&&emoticonData.emotion_group!=null && emoticonData.emotion_group.size()!=0) {
			item_size = emoticonData.emotion_group.size();
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					waiting_hide();
				}
			});
		} else {
			this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					waiting_hide();
				}
			});
		 
		}
		return item_size;
	}

	protected void waiting_hide() {

	}

	public void finish() {
		// Closes any wait indicator a subclass opened before the activity goes away.
		waiting_hide();
	     super.finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_current:
			
			// Opens the item currently shown in the preview.
			EmoticonAdapter.EmoticonItem item = (EmoticonAdapter.EmoticonItem) mAdapter.getItem(mCurrentIndex);
			showEmoticon(item);
			break;
		default:
			// Other ids go to ShareBaseActivity.onClick.
			super.onClick(v);
			break;
		}
	}

	@Override
	protected EmoticonAdapter.EmoticonItem getCurrentItem() {
		return (EmoticonAdapter.EmoticonItem) mAdapter.getItem(mCurrentIndex);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EmoticonAdapter.EmoticonItem item = (EmoticonAdapter.EmoticonItem) mAdapter.getItem(position);
		// Example: with item 0 previewed, a tap on item 3 previews 3, and a second tap on 3 opens
		// EmoticonActivity for it.
		if (mCurrentIndex != position) {
			mCurrentIndex = position;
			SimpleDraweeView iv_block = (SimpleDraweeView)findViewById(R.id.iv_current);
			displayBlock(iv_block, item);
			
			tv_emotiontext.setText(item.name);
			// The favorite icon's selected state follows whether FavoriteTable holds this item's
			// id.
			if (FavoriteTable.FindEmotion(item.id)) {
				findViewById(R.id.iv_favorite).setSelected(true);
			} else {
				findViewById(R.id.iv_favorite).setSelected(false);
			}

		} else {
			showEmoticon(item);
		}
		
	}
	
	public void showEmoticon(EmoticonAdapter.EmoticonItem item) {
		Intent intent = new Intent(this, EmoticonActivity.class);
		intent.putExtra("data", item);
		startActivity(intent);
	}
}
