package cn.selsafen.biaoqing;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.BaseActivity;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.test.ShareActivity;
import cn.selsafen.biaoqing.wxapi.WXEntryActivity;

/**
 * Starts WeChat login and moves to the result screen once the binding is seen on return.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set only after login has started, so onResume does not move on if WeChat was bound before
     * this screen opened.
     */
    boolean mLogined = false;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        LinearLayout ll_submit = (LinearLayout)findViewById(R.id.ll_submit);
        ll_submit.setOnClickListener(this);

        Button btn_submit = (Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        // Null-checked because activity_login may not contain a title view.
        if (tv_title != null) {
            tv_title.setText("填写邀请码");
        }

        ImageView iv_share_weixin_friends = (ImageView) findViewById(R.id.iv_share_weixin_friends);
        iv_share_weixin_friends.setOnClickListener(this);
        ImageView iv_share_weixin_moments = (ImageView) findViewById(R.id.iv_share_weixin_moments);
        iv_share_weixin_moments.setOnClickListener(this);

        Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.ll_submit:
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
     * wxlogin leaves this screen for WeChat. The outcome is checked in onResume when the user
     * comes back.
     */
    public void submit() {
        // 发送微信登录请求
        WXEntryActivity.wxlogin();
        mLogined = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the login did not bind WeChat, the screen stays open so the user can try again.
        if (mLogined && CommonUtils.WX_Binded(LoginActivity.this)) {

            finish();
            Intent secondIntent = new Intent(LoginActivity.this, LoginResultActivity.class);
            startActivity(secondIntent);
        }
    }
    
}
