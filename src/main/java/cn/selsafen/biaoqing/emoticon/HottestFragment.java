/*
 * Grid of emoticons for one category. onActivityCreated sets the title, using a default when mName
 * is null. It then builds an EmoticonAdapter with names hidden and requests the category list
 * using mParam. The JSON response is parsed on the UI thread into the adapter, and tapping a cell
 * opens EmoticonActivity with that item. setName and setParam must be called before
 * onActivityCreated for their values to be used. mReceiver is never registered, which is why
 * onDestroy catches the IllegalArgumentException from unregistering it.
 */
package cn.selsafen.biaoqing.emoticon;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.comsg.BrowserActivity;
import cn.selsafen.biaoqing.jsondata.EmoticonV2S2C;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import com.google.gson.Gson;

public class HottestFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener
{
    String mName = null;  //分类名称
    String mParam = null;   //分类id

    private Activity mActivity;
    /**
     * Stays null in this class, so onClick starts BrowserActivity without a "url" extra.
     */
    private String claim_url = null;
    GridView listview;
    EmoticonAdapter mAdapter;

    public void setName(String name)
    {
        mName = name;
    }
    public void setParam( String param)
    {
        mParam = param;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            intent.getAction();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();

        TextView tv_home_title = (TextView) getView().findViewById(R.id.tv_home_title);
        tv_home_title.setText(mName != null ? mName : "最热表情");

        mAdapter = new EmoticonAdapter(mActivity);
        mAdapter.showtext(false);

        listview = (GridView) getView().findViewById(R.id.lv_task);
        listview.setAdapter(mAdapter);

        // 设置GridView的选择器为透明
        listview.setSelector(new ColorDrawable(0));
        listview.setOnTouchListener(this);
        listview.setOnItemClickListener(this);

        NetManager netmanager = new NetManager();
        // mParam is passed as is, and is null when setParam was never called.
        netmanager.get_emotion_tab(mParam, new IHttpRequestCallback()
        {
            @Override
            public void onHttpSuccess(String responseString)
            {
                final String text = responseString;
                // Parsing happens on the UI thread because setData calls notifyDataSetChanged,
                // which updates the grid.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        parseResponse(text, false);
                    }
                });
            }
            @Override
            public void onHttpFailure(int code)
            {

            }
        });
    }

    /**
     * Parses the response with Gson, replaces the adapter data, and returns the number of items.
     * emotion_group must be present in the JSON; if Gson leaves it null, the calls below throw.
     */
    protected int parseResponse(String text, boolean onlycalculate) {
        EmoticonV2S2C emoticonData = new Gson().fromJson(text, EmoticonV2S2C.class);
        mAdapter.setData(emoticonData.emotion_group);

        // This already runs on the UI thread, where runOnUiThread executes the runnable
        // immediately.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waiting_hide();
            }
        });
        return emoticonData.emotion_group.size();
    }

    /**
     * Empty here; it is protected so a subclass can override it.
     */
    protected void waiting_hide() {
    }

    @Override
    public void onDestroy()
    {
        try {
            mActivity.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // the receiver is never registered by this fragment
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_emoticon, container, false);
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        switch (v.getId())
        {
            case R.id.ll_claim:
            case R.id.tv_claim:
                intent = new Intent(mActivity, BrowserActivity.class);
                // The url extra is added only when it is non-empty.
                if (claim_url != null && claim_url.length() > 0) {
                    intent.putExtra("url", claim_url);
                }
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false lets the grid still handle the touch for scrolling and item clicks.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes the adapter's list directly.
        EmoticonAdapter.EmoticonItem item =(EmoticonAdapter.EmoticonItem) mAdapter.getItem(position);
        Intent intent = new Intent(mActivity, EmoticonActivity.class);
        // EmoticonItem is Serializable, and EmoticonActivity.onCreate reads it back under the same
        // "data" key.
        intent.putExtra("data", item);
        startActivity(intent);
    }
}
