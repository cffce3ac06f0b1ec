/*
 * Profile screen. With no stored user it shows login entries; with a stored user it shows the
 * avatar, nickname, grade and a grid of favorite emoticons fetched from the server.
 * decideControlVisible switches between these two states. It runs at creation, on every onResume,
 * and when the receiver gets one of three refresh actions. The receiver is registered with the
 * activity in onActivityCreated and unregistered in onDestroy, so those two calls pair. The
 * favorites response also records each id in FavoriteTable, which EmoticonActivity reads to mark
 * its favorite icon.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.jsondata.EmoticonV2S2C;
import cn.selsafen.biaoqing.jsondata.FavoriteTable;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;
import cn.selsafen.biaoqing.test.ShareActivity;
import cn.selsafen.biaoqing.wxapi.WXEntryActivity;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

public class InformationFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener
{
    private Activity mActivity;
    /**
     * Built in onActivityCreated with the three refresh actions the receiver handles.
     */
    private IntentFilter mIntentFilter;
    EmoticonAdapter mAdapter;
    GridView listview;
    /*
    注册广播接收器与销毁
    */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // wx_code is used only by the WX_BIND_REFRESH branch.
            String code = intent.getStringExtra("wx_code");

            // The actions are compared without regard to case. The three checks are separate, and
            // since the strings differ, an action matches at most one.
            if (action.equalsIgnoreCase("WX_BIND_REFRESH"))
            {
                // Exchanges the code through bind_wx_code. On success the response is stored with
                // UserInfoS2C.save and the view is refreshed; on failure nothing changes.
                NetManager.bind_wx_code(InformationFragment.this.mActivity, code, new IHttpRequestCallback() {
                    @Override
                    public void onHttpSuccess(String responseString) {
                        UserInfoS2C.save(InformationFragment.this.mActivity,responseString);
                        InformationFragment.this.mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // decideControlVisible calls getView, so the refresh is skipped if
                                // the fragment is no longer added when the response arrives.
                                if (isAdded())
                                    decideControlVisible();
                            }
                        });

                    }

                    @Override
                    public void onHttpFailure(int code) {

                    }
                });
            }
            if (action.equalsIgnoreCase("QQ_BIND_REFRESH"))
            {
                // QQ and mobile refreshes make no request; they only re-read the stored user.
                InformationFragment.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        decideControlVisible();
                    }
                });
            }
            if (action.equalsIgnoreCase("USER_MOBI_REFRESH"))
            {
                InformationFragment.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        decideControlVisible();
                    }
                });

            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("WX_BIND_REFRESH");
        mIntentFilter.addAction("QQ_BIND_REFRESH");
        mIntentFilter.addAction("USER_MOBI_REFRESH");
        // Registered on the activity; onDestroy must unregister it from the same activity.
        mActivity.registerReceiver(mReceiver, mIntentFilter);
        getView().findViewById(R.id.tv_home_title).setVisibility(View.GONE);

        getView().findViewById(R.id.rl_feedback).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.rl_setting).setVisibility(View.VISIBLE);


        getView().findViewById(R.id.rl_feedback).setOnClickListener(this);
        getView().findViewById(R.id.rl_setting).setOnClickListener(this);
        getView().findViewById(R.id.rl_wxlogin).setOnClickListener(this);
        getView().findViewById(R.id.rl_qqlogin).setOnClickListener(this);
        // Sets the initial state from the stored user; for a logged-in user this also starts the
        // favorites request.
        decideControlVisible();

        mAdapter = new EmoticonAdapter(mActivity);
        mAdapter.showtext(false);


        listview = (GridView) getView().findViewById(R.id.gv_emoticon);
        listview.setAdapter(mAdapter);

        // 设置GridView的选择器为透明
        listview.setSelector(new ColorDrawable(0));
        listview.setOnTouchListener(this);
        listview.setOnItemClickListener(this);
    }

    /**
     * The logged-in branch reloads the avatar, nickname and grade, then requests favorites again,
     * so each call sends a request. The logged-out branch hides both the grid and the rl_rmpty
     * empty view.
     */
    private void decideControlVisible() {
        if(UserInfoS2C.hasUser())
        {
            getView().findViewById(R.id.rl_user_info).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_login).setVisibility(View.GONE);
            getView().findViewById(R.id.tv_login).setVisibility(View.GONE);

            SimpleDraweeView usermsg_icon = (SimpleDraweeView)getView().findViewById(R.id.usermsg_icon);
            displayBlock(usermsg_icon,UserInfoS2C.getUserHead());
            TextView tv_mynickname = (TextView) getView().findViewById(R.id.tv_mynickname);
            tv_mynickname.setText(UserInfoS2C.getNickname());
            TextView tv_account = (TextView) getView().findViewById(R.id.tv_account);
            // Concatenating with "" turns the grade into a String, so setText shows it as text
            // instead of treating a number as a resource id.
            tv_account.setText(""+UserInfoS2C.getUserGrade());

            displayFavoriteEmotion();
        }
        else
        {
            getView().findViewById(R.id.rl_user_info).setVisibility(View.GONE);
            getView().findViewById(R.id.gv_emoticon).setVisibility(View.GONE);
            getView().findViewById(R.id.ll_login).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.tv_login).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rl_rmpty).setVisibility(View.GONE);
        }
    }

    protected void displayFavoriteEmotion()
    {
        NetManager netManager = new NetManager();
        netManager.favoritelist(new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString)
            {
                final String text = responseString;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // parseResponse uses getView, so a response that arrives after the
                        // fragment is detached is dropped.
                        if (isAdded())
                            parseResponse(text, false);
                    }
                });
            }

            @Override
            public void onHttpFailure(int code) {

            }
        });
    }


    /**
     * Adds every returned id to FavoriteTable; this method only adds ids. It then loads the
     * adapter and shows either the grid or the rl_rmpty empty view. Example: an empty list hides
     * the grid and shows rl_rmpty.
     */
    protected int parseResponse(String text, boolean onlycalculate)
    {
        EmoticonV2S2C emoticonData = new Gson().fromJson(text, EmoticonV2S2C.class);
        for(int index=0;index<emoticonData.emotion_group.size();index++)
        {
            FavoriteTable.AddEmotion(emoticonData.emotion_group.get(index).id);
        }
        mAdapter.setData(emoticonData.emotion_group);

        if(mAdapter!=null && mAdapter.getCount()>0)
        {
            getView().findViewById(R.id.gv_emoticon).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.rl_rmpty).setVisibility(View.GONE);

        }
        else
        {
            getView().findViewById(R.id.gv_emoticon).setVisibility(View.GONE);
            getView().findViewById(R.id.rl_rmpty).setVisibility(View.VISIBLE);
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waiting_hide();
            }
        });
        return emoticonData.emotion_group.size();
    }
    protected void waiting_hide()
    {

    }
    /**
     * A null URL leaves the view's current image in place.
     */
    private void displayBlock(SimpleDraweeView iv_block, String item_icon) {
        if(item_icon!=null)
            iv_block.setImageURI(Uri.parse(item_icon));
    }
    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onActivityCreated.
        mActivity.unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.rl_feedback:
                // The back icon is set before the feedback screen opens.
                FeedbackAPI.setBackIcon(R.drawable.arrow_left_black);
                FeedbackAPI.openFeedbackActivity();
                break;
            case R.id.rl_setting:
                intent = new Intent(mActivity, SetActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_wxlogin:
                // Login starts through static helpers; the receiver refreshes this view when a
                // WX_BIND_REFRESH or QQ_BIND_REFRESH broadcast arrives.
                WXEntryActivity.wxlogin();
                break;
            case R.id.rl_qqlogin:
                ShareActivity.qqLogin(mActivity);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes on every resume, for example after returning from SetActivity or
        // EmoticonActivity.
        decideControlVisible();
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When this request and result pair comes back, the hosting activity finishes and returns
        // result__INFORMATION with an empty intent.
        if (requestCode == CommonUtils.request_REQUEST && resultCode == CommonUtils.result__REQUEST) {
            Intent intent = new Intent();
            mActivity.setResult(CommonUtils.result__INFORMATION, intent);
            mActivity.finish();
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Same as in HottestFragment: the position indexes the adapter list, and the item travels
        // under "data".
        EmoticonAdapter.EmoticonItem item =(EmoticonAdapter.EmoticonItem) mAdapter.getItem(position);
        Intent intent = new Intent(mActivity, EmoticonActivity.class);
        intent.putExtra("data", item);
        startActivity(intent);
    }
}
