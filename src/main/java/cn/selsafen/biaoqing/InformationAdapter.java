package cn.selsafen.biaoqing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.emoticon.SearchActivity;
import cn.selsafen.biaoqing.emoticon.UpgradePopup;
import cn.selsafen.biaoqing.jsondata.UpgradeS2C;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;
import cn.selsafen.biaoqing.test.ShareActivity;
import cn.selsafen.biaoqing.wxapi.WXEntryActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the user information list. Rows are recognised by their icon resource and their
 * action text, so changing either one changes how getView and onItemClick treat that row.
 */
public class InformationAdapter extends BaseAdapter implements View.OnClickListener {

    LayoutInflater inflater = null;

    List<InformationItem> listData = null;

    Activity mActivity;

    Boolean mFirstRun = true;

    /**
     * getView and onItemClick compare these labels case-insensitively to find the bind rows.
     * Changing the text changes which row gets the bind handling.
     */
    public static String bind_wx = "绑定微信";
    public static String bind_mobile = "绑定手机";

    // 构造函数
    public InformationAdapter(Activity context,
                              ListView listview) {

        mActivity = context;
        inflater = LayoutInflater.from(context);

        buildRows();
        mFirstRun = true;

    }

    /**
     * Rebuilds the rows, reusing the list by clearing it. The order here sets each row's position.
     * Rows made with the two-argument constructor get fresh_mode 1 and are drawn as bind rows.
     */
    public void buildRows() {
        if (listData == null) {
            listData = new ArrayList<InformationItem>();
        } else {
            listData.clear();
        }
        listData.add(new InformationItem(R.mipmap.yaoqinghaoyou, "我的亿ID", UserInfoS2C.getUserId()));

        if (CommonUtils.SHOW_WX)
            listData.add(new InformationItem(R.mipmap.share_weixin_friends, bind_wx));

        if (CommonUtils.SHOW_MOBILE)
            listData.add(new InformationItem(R.mipmap.shoujibangding, bind_mobile));

        listData.add(new InformationItem(R.mipmap.favorite, "我的收徒", ""));
        listData.add(new InformationItem(R.mipmap.share_qq, "联系我们", "QQ: 123456789"));
        listData.add(new InformationItem(R.mipmap.share_sina_weibo, "检查更新", ""));}

    @Override
    public int getCount() {
        // Guards against a null list, although the constructor always fills it through buildRows.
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
        ViewHolder viewHolder;
        // A recycled row keeps its holder, but the views are looked up again below on every call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_information, null);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // 初始化面板元素
        viewHolder.iv_icon = (ImageView) convertView
                .findViewById(R.id.iv_icon);

        viewHolder.tv_action = (TextView) convertView
                .findViewById(R.id.tv_action);
        viewHolder.tv_desc = (TextView) convertView.findViewById(
                R.id.tv_desc);
        InformationItem item = (InformationItem) getItem(position);

        // Once WeChat is bound, the ID row shows the user's avatar instead of its icon.
        if (R.mipmap.yaoqinghaoyou == item.icon &&
                CommonUtils.WX_Binded(mActivity)) {
            UserInfoS2C.displayusericon(mActivity, viewHolder.iv_icon);
        } else if (R.mipmap.share_weixin_friends == item.icon &&
                CommonUtils.WX_Binded(mActivity)) {
            // This writes into the item itself, so the row keeps saying "bound" on every later
            // redraw.
            item.desc = "已绑定";
            viewHolder.iv_icon.setImageResource(item.icon);
        } else viewHolder.iv_icon.setImageResource(item.icon);


        viewHolder.tv_action.setText(item.action);
        viewHolder.tv_desc.setText(item.desc);


        // 绑定的标记
        if (item.fresh_mode != 0) {

            // 判断当前是否已经绑定手机，如果是，则显示手机号
            if (CommonUtils.WX_Binded(mActivity) &&
                    item.action.equalsIgnoreCase(bind_wx)) {
                viewHolder.tv_desc.setVisibility(View.VISIBLE);
                viewHolder.tv_desc.setText("已绑定");
            } else if (CommonUtils.Mobile_Binded(mActivity) &&
                    item.action.equalsIgnoreCase(bind_mobile)) {
                viewHolder.tv_desc.setTextColor(mActivity.getResources().getColor(R.color.color_mainFont));
                viewHolder.tv_desc.setVisibility(View.VISIBLE);
                String phone = UserInfoS2C.getPhone();

                // 手机出现中间号码****
                String phoneHead = "";
                String phoneTail = "";

                // Masks the middle four digits, e.g. "13812345678" becomes "138****5678". A null
                // phone or one shorter than 11 characters shows empty text.
                if (phone != null && phone.length() >= 11) {
                    phoneHead = phone.substring(0, 3) + "****";
                    phoneTail = phone.substring(7);
                }

                viewHolder.tv_desc.setText(phoneHead + phoneTail);
            } else {
                // 给奖励提示
                viewHolder.tv_desc.setTextColor(mActivity.getResources().getColor(R.color.color_redLine));
                viewHolder.tv_desc.setVisibility(View.VISIBLE);
                // When neither binding applies, the row shows the reward hint in red.
                viewHolder.tv_desc.setText("+0.5元");
            }
        } else {
            // Resets the color, because a recycled view may still be red from a bind row.
            viewHolder.tv_desc.setTextColor(mActivity.getResources().getColor(R.color.color_mainFont));
            viewHolder.tv_desc.setVisibility(View.VISIBLE);
        }

        // The ID row always shows the current user id, not the value stored when the list was
        // built.
        if (R.mipmap.yaoqinghaoyou == item.icon) {
            viewHolder.tv_desc.setText(UserInfoS2C.getUserId());
        }

        // Sets the arrow only for the listed icons. The bound WeChat row and the mobile row leave
        // the arrow as the view already had it.
        if (!CommonUtils.WX_Binded(mActivity) ||
                !item.action.equalsIgnoreCase(bind_wx)) {
            // 箭头
            if (R.mipmap.share_weixin_friends == item.icon ||
                    R.mipmap.favorite == item.icon ||
                    R.mipmap.share_sina_weibo == item.icon) {

                viewHolder.iv_arrow = (ImageView) convertView
                        .findViewById(R.id.btn_arrow);
                viewHolder.iv_arrow.setVisibility(View.VISIBLE);
            } else if (R.mipmap.yaoqinghaoyou == item.icon
                    || R.mipmap.share_qq == item.icon) {
                viewHolder.iv_arrow = (ImageView) convertView
                        .findViewById(R.id.btn_arrow);
                viewHolder.iv_arrow.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Chooses the action by the row's label text. Rows with no matching label, such as the ID and
     * contact rows, only redraw the list.
     */
    public void onItemClick(int position) {
        InformationItem item = (InformationItem) getItem(position);
        if (item.action.equalsIgnoreCase("检查更新")) {
            onCheckUpgrade(mActivity,false);
        } else if (item.action.equalsIgnoreCase(bind_mobile)) {
            if (UserInfoS2C.hasPhone()) {
                Toast.makeText(mActivity, "手机已经绑定！", Toast.LENGTH_SHORT).show();
                // In a test build, an already bound phone still opens the binding screen.
                if (!CommonUtils.TEST_VERSION)
                    return;
            }

            Intent secondIntent = new Intent(mActivity, MobileActivity.class);
            mActivity.startActivity(secondIntent);
        } else if (item.action.equalsIgnoreCase(bind_wx)) {
            if (CommonUtils.WX_Binded(mActivity)) {
                Toast.makeText(mActivity, "微信已经绑定！", Toast.LENGTH_SHORT).show();
                // In a test build, WeChat login runs again even when it is already bound.
                if (!CommonUtils.TEST_VERSION)
                    return;
            }

            if (!MainApplication.mWXApi.isWXAppInstalled()) {
                Toast.makeText(mActivity, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
            } else {

                // 发送微信登录请求
                WXEntryActivity.wxlogin();
            }
        } else if (item.action.equalsIgnoreCase("邀请好友")) {
            Intent secondIntent = new Intent(mActivity, ShareActivity.class);
            mActivity.startActivity(secondIntent);
        } else if (item.action.equalsIgnoreCase("我的收徒")) {
            Intent secondIntent = new Intent(mActivity, SearchActivity.class);
            mActivity.startActivity(secondIntent);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * With autoCheck true, versions the user chose to ignore get no popup and "latest version" is
     * not shown. A manual check always reports a result. All UI work is posted with runOnUiThread.
     */
    public static void onCheckUpgrade(final Activity mActivity, final Boolean autoCheck) {
        NetManager.queryversion(mActivity, new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(final String responseString) {
                Log.e("onCheckUpgrade", responseString);

                Gson gson = new Gson();
                UpgradeS2C upgradeS2C = gson.fromJson(responseString, UpgradeS2C.class);

                // A null parse result, a false needUpdate or a missing latest_version all count as
                // no upgrade.
                if (upgradeS2C != null && upgradeS2C.needUpdate && upgradeS2C.latest_version != null) {
                    //有升级
                    if (!autoCheck || !UpgradePopup.ifIgnoreThisVersion(mActivity, upgradeS2C.latest_version)) {
                        upgrade_ui(mActivity, upgradeS2C);
                    }
                } else {
                    //没有升级
                    if (!autoCheck) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mActivity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

            @Override
            public void onHttpFailure(int code) {
                Log.e("onCheckUpgrade", "code=" + code);
            }
        });
    }

    /**
     * The popup is anchored to rl_home_title, so the calling activity's layout must contain that
     * view. A reply that comes after the activity is gone shows nothing.
     */
    protected static void upgrade_ui(final Activity mActivity, final UpgradeS2C upgradeS2C) {

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mActivity.isFinishing() || mActivity.isDestroyed())
                    return;
                UpgradePopup.upgrade_show(mActivity,
                        mActivity.findViewById(R.id.rl_home_title),
                        upgradeS2C);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Every case shows the same toast. v must be a TextView, or the cast throws.
        switch (v.getId()) {
            case R.id.tv_action:
            case R.id.tv_desc:
            default:
                Toast.makeText(mActivity, ((TextView) v).getText(), Toast.LENGTH_SHORT).show();
                break;
        }

    }

    private class ViewHolder {
        ImageView iv_icon;
        ImageView iv_arrow;
        TextView tv_action;
        TextView tv_desc;
    }
}
