/*
 * Reuses PackageActivity with a search layout. The launching intent is ignored, and results come
 * from NetManager.search_emotion on the typed text. A search runs on an rl_search click. The
 * preview area ll_current stays hidden until a search returns at least one item, which is then
 * selected. The progress dialog opened for each request is closed by the overridden waiting_hide,
 * which parseResponse calls on success and the failure callback calls directly.
 */
package cn.selsafen.biaoqing.emoticon;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.comsg.ProgressDialog;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

public class SearchActivity extends PackageActivity {
	EditText edit_message;
	protected ProgressDialog progressDialog;
	@Override
	protected int getActivityLayout() {
		return R.layout.activity_search;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the search layout and calls the empty dealIntent, so no request
		// is sent at start.
		super.onCreate(savedInstanceState);

		findViewById(R.id.rl_search).setOnClickListener(this);
		findViewById(R.id.iv_empty).setOnClickListener(this);
		findViewById(R.id.ll_current).setVisibility(View.GONE);
		edit_message = (EditText) findViewById(R.id.edit_message);
	}

	@Override
	protected void dealIntent() {
		// not to deal did nothing
	}

	@Override
	protected void waiting_hide()
	{
		   // The dialog is cleared after closing, so later calls, for example from finish, do
		   // nothing.
		   if (progressDialog != null) {
	                progressDialog.hide();
	                progressDialog.dismiss();
	                progressDialog = null;
	            }
	}
	public void onClick(View v) {
		if (R.id.rl_search == v.getId()) {
			onSearchEmotion(false);
		} else if (R.id.iv_empty == v.getId()) {
			// Clears the query text only. The results already shown stay.
			edit_message.setText("");
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Blank or whitespace-only text sends no request. Each search shows a new dialog, which
	 * waiting_hide closes once the reply is parsed or the request fails.
	 */
	public void onSearchEmotion(boolean isHot) {
		String strMessage = edit_message.getText().toString().trim();
		if (strMessage.length() == 0) {
			return;
		}
		// Each search replaces the field with a new dialog.
		progressDialog = new ProgressDialog(this, "");
		progressDialog.show();
		NetManager net = new NetManager();
		net.search_emotion(strMessage, new IHttpRequestCallback() {
			
			@Override
			public void onHttpSuccess(final String body) {
				 runOnUiThread(new Runnable() {

					@Override
					public void run() {
						   parseResponse(body,false);
						   // Reset so the first result is previewed rather than opened.
						   mCurrentIndex = -1;
						   if (mAdapter.getCount() > 0) {
							   onItemClick(null, null, 0, -1);
							   // ll_current is shown only when the search returned items. An empty
							   // result leaves it as it was.
							   findViewById(R.id.ll_current).setVisibility(View.VISIBLE);
						   }
					}
				});

			}

			@Override
			public void onHttpFailure(int errcode) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						waiting_hide();
					}
				});
			}
		});
		
	}
}
