package cn.selsafen.biaoqing;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.BaseActivity;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.test.ShareActivity;

/**
 * Shown after WeChat login succeeds. It offers sharing or a return to the first tab with refreshed
 * data.
 */
public class LoginResultActivity extends BaseActivity implements View.OnClickListener {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_result);
        Button btn_submit = (Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        // Null-checked because activity_login_result may not contain a title view.
        if (tv_title != null) {
            tv_title.setText("填写邀请码");
        }

        ImageView iv_share_weixin_friends = (ImageView) findViewById(R.id.iv_share_weixin_friends);
        iv_share_weixin_friends.setOnClickListener(this);
        ImageView iv_share_weixin_moments = (ImageView) findViewById(R.id.iv_share_weixin_moments);
        iv_share_weixin_moments.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                submit();
                break;
            case R.id.iv_share_weixin_friends:
                finish();
                ShareActivity.ShareWXFriends(this, ShareActivity.SHARE_FRIENDS);
                break;
            case R.id.iv_share_weixin_moments:
                finish();
                ShareActivity.ShareWXFriends(this, ShareActivity.SHARE_MOMENTS);
                break;
            default:
                break;
        }
    }

    /**
     * First asks listeners of TASK_FINISH_REFRESH to reload only the main frame, then switches to
     * tab 0, then closes this screen.
     */
    public void submit() {
        //刷新数据
        Intent intent = new Intent("TASK_FINISH_REFRESH");
        intent.putExtra("onlymainframe", true);
        sendBroadcast(intent);

        Intent i = new Intent(CommonUtils.Action_ChangeTab);
        i.putExtra("changetab", 0);
        i.putExtra("follow", false);
        sendBroadcast(i);
        finish();
    }
}
