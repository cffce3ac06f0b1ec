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
 * Shown after a successful invite code. It offers WeChat sharing or a jump back to the first tab.
 */
public class InvitecodeResultActivity extends BaseActivity implements View.OnClickListener {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_code_result);
        Button btn_submit = (Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("填写邀请码");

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
            // finish() does not destroy the activity at once, so this context can still be used to
            // start the share. Passing 0 shares to friends and 1 shares to moments.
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
     * Asks the receiver of Action_ChangeTab to switch to tab 0 with follow set to false, then
     * closes this screen.
     */
    public void submit() {
        Intent i = new Intent(CommonUtils.Action_ChangeTab);
        i.putExtra("changetab", 0);
        i.putExtra("follow", false);
        sendBroadcast(i);
        finish();
    }
}
