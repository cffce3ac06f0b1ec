package cn.selsafen.biaoqing;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.emoticon.BaseActivity;
import cn.selsafen.biaoqing.jsondata.AwardS2C;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for entering an invite code. It moves to the result screen only when the server returns
 * code 0.
 */
public class InvitecodeActivity extends BaseActivity implements
        View.OnClickListener {

    String m_invite_code;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_code);
        Button btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("填写邀请码");

        TextView tv_award = (TextView)findViewById(R.id.tv_award);
        // The reward amount is read once from AwardS2C when the screen is created and is not
        // refreshed afterwards.
        tv_award.setText("提交后可领" + AwardS2C.getInstance().bind_invite_code + "元现金哦～");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                submit();
                break;
            default:
                break;
        }
    }

    public void submit() {
        EditText edt = (EditText) findViewById(R.id.edt_name_ali);
        m_invite_code = edt.getText().toString().trim();

        // After trim, input made only of spaces counts as empty.
        if (m_invite_code == null || m_invite_code.length() == 0) {
            Toast.makeText(this, "请输入邀请码！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled so the same code cannot be sent twice while the request is running. Both
        // callbacks enable it again.
        findViewById(R.id.btn_submit).setEnabled(false);

        NetManager mgr = new NetManager();

        mgr.invitecode(this, m_invite_code, UserInfoS2C.getUserId(), new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(final String responseString) {

                // 解析json
                int code = -1;
                int errcode = -1;
                String message = null;

                try {

                    JSONObject jsonObject = new JSONObject(responseString);
                    if (jsonObject != null) {
                        if (jsonObject.has("code")) {
                            code = jsonObject.getInt("code");
                        }
                        if (jsonObject.has("errcode")) {
                            errcode = jsonObject.getInt("errcode");
                        }
                        if (jsonObject.has("message")) {
                            message = jsonObject.getString("message");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final int resultCode = code;
                final int resultErrcode = errcode;
                final String resultMessage = message;

                // 在主线程运行
                InvitecodeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button btn_submit = (Button) findViewById(R.id.btn_submit);
                        // Null-checked because the view may be gone by the time the response
                        // arrives.
                        if (btn_submit != null) {
                            btn_submit.setEnabled(true);
                        }

                        onHttprequestReturn(resultCode, resultErrcode, resultMessage);
                    }
                });
            }

            @Override
            public void onHttpFailure(final int code) {
                // 在主线程运行
                InvitecodeActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Button btn_submit = (Button) findViewById(R.id.btn_submit);
                        if (btn_submit != null) {
                            btn_submit.setEnabled(true);
                        }
                        Toast.makeText(InvitecodeActivity.this, "输入邀请码错误，错误code=" + code, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * code 0 means success. Known errcodes: 10018 means a code was already entered, 10017 means no
     * user matches the code, 10016 means WeChat must be bound first. finish() comes first, so Back
     * from the result screen does not return here.
     */
    public void onHttprequestReturn(int code, int errcode, String message){
        findViewById(R.id.btn_submit).setEnabled(true);
        if (code == 0) {
            finish();
            Intent intent = new Intent(this, InvitecodeResultActivity.class);
            startActivity(intent);
        } else if(errcode == 10018) {
            Toast.makeText(this, "您已经输入过邀请码了！", Toast.LENGTH_SHORT).show();
        } else if(errcode == 10017) {
            Toast.makeText(this, "邀请码错误，该邀请码没有匹配到正确的用户！", Toast.LENGTH_SHORT).show();
        } else if(errcode == 10016) {
            Toast.makeText(this, "请先绑定微信！", Toast.LENGTH_SHORT).show();
        } else {
            // Falls back to showing the errcode when the server sent no message.
            if (message == null) {
                Toast.makeText(this, "邀请码未知错误，错误code="+errcode, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
