/*
 * Lets the user submit a WeChat binding code. RequestActivity opens this screen when
 * wechat_support is false. Submit sends the code with the user id through NetManager.paycode. A
 * zero code in the reply rebuilds and saves UserInfoS2C from the response, and if wechat_support
 * then holds, it opens RequestActivity and finishes. Other replies and HTTP failures show toasts,
 * while taps on the root layout hide the keyboard and taps on tv_copy copy its text to the
 * clipboard.
 */
package cn.selsafen.biaoqing;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.emoticon.BaseActivity;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestWXActivity extends BaseActivity implements View.OnClickListener, KeyboardMonitor.IKMEvent {

    /**
     * Created in onCreate with this activity as its IKMEvent listener, which is how
     * onkeyboard_show and onkeyboard_hide are bound.
     */
    KeyboardMonitor monitor;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_wx);


        Button btn_tixian=(Button)findViewById(R.id.btn_tixian);
        btn_tixian.setOnClickListener(this);

        TextView tv_title=(TextView)findViewById(R.id.tv_title);
        tv_title.setText("申请提现");

        LinearLayout ll_requestroot=(LinearLayout)findViewById(R.id.ll_requestroot);
        // The root layout and tv_copy are null-guarded, so a layout without them still opens;
        // btn_tixian is not guarded.
        if (ll_requestroot!=null) ll_requestroot.setOnClickListener(this);

        TextView tv_copy=(TextView)findViewById(R.id.tv_copy);
        if (tv_copy!=null) tv_copy.setOnClickListener(this);

        monitor=new KeyboardMonitor(this,this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.btn_tixian:
                EditText edt_name=(EditText)findViewById(R.id.edt_name);
                // The code is sent untrimmed, and only an empty field is refused.
                String code=edt_name.getText().toString();
                if (code==null||code.length()==0){
                    Toast.makeText(this,"请填写验证码！",Toast.LENGTH_SHORT).show();
                }else {
                    submitCode(edt_name.getText().toString());
                }
                break;

            case R.id.ll_requestroot:
                // Tapping the root hides the soft keyboard, using the edt_name field's window
                // token.
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                EditText edt_area=(EditText) findViewById(R.id.edt_name);
                imm.hideSoftInputFromWindow(edt_area.getWindowToken(), 0);
                break;

            case R.id.tv_copy:
                ClipboardManager clipboard = (ClipboardManager)getSystemService(this.CLIPBOARD_SERVICE);
                TextView tv_copy=(TextView)findViewById(R.id.tv_copy);
                if (tv_copy!=null){
                    // Copies the text tv_copy shows at that moment, with a null clip label.
                    String accountName=tv_copy.getText().toString();
                    ClipData clipData = ClipData.newPlainText(null, accountName);
                    clipboard.setPrimaryClip(clipData);

                    Toast.makeText(this,"公众号已复制到剪贴板！",Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }

    }

    private void submitCode(String code){
        NetManager netManager=new NetManager();
        netManager.paycode(this, UserInfoS2C.getUserId(), code, new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(final String responseString) {

                Log.d("mwithdraw",responseString);
                // Stays -1 when the reply is not JSON or lacks a code key, which sends it to the
                // error branch.
                int code=-1;
                try{
                    JSONObject jsonObject=new JSONObject(responseString);
                    if (jsonObject!=null&&jsonObject.has("code")){
                        code=jsonObject.optInt("code");
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }


                if (code==0) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //保存用户信息
                            String userinfo=responseString;
                            // The rebuilt info comes from CommonUtils.getString applied to the
                            // response with wxbind.txt, while save stores the raw response;
                            // wechat_support is then read from the rebuilt info.
                            UserInfoS2C.createUserInfoS2C(
                                    CommonUtils.getString(RequestWXActivity.this,userinfo,"wxbind.txt"));
                            UserInfoS2C.save(RequestWXActivity.this, userinfo);
                            if (UserInfoS2C.wechat_support()){
                                //绑定成功，关闭本画面，到申请提现画面
                                Intent intent = new Intent(RequestWXActivity.this, RequestActivity.class);
                                startActivity(intent);
                                finish();
                            }else{
                                // When the new info still lacks support, the screen stays open so
                                // the user can enter a new code.
                                Toast.makeText(RequestWXActivity.this, "发生未知错误，请重新获取验证码、绑定！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }else{
                    code=-1;
                    // message stays empty if the reply is not JSON, and optString returns an empty
                    // string for a missing key, so the generic toast may show no detail.
                    String message="";
                    try{
                        JSONObject jsonObject=new JSONObject(responseString);
                        if (jsonObject!=null){
                            code=jsonObject.optInt("errcode");
                            message=jsonObject.optString("message");
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    final int errcode=code;
                    final String errmsg=message;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only errcode 10016 gets the wrong-code toast; every other value
                            // shows the generic text plus the server message.
                            if (errcode==10016) {
                                Toast.makeText(RequestWXActivity.this, "验证码错误！", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(RequestWXActivity.this, "未知错误，请联系客服！\n"+errmsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onHttpFailure(final int code) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // HTTP failures show the failure code in the toast; the entered code is
                        // left in place for another try.
                        Toast.makeText(RequestWXActivity.this, "未知错误，请联系客服！错误码="+code, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onkeyboard_show() {
        TextView tv_firststep=(TextView)findViewById(R.id.tv_firststep);
        tv_firststep.setVisibility(View.GONE);
        TextView tv_test=(TextView)findViewById(R.id.tv_test);
        tv_test.setVisibility(View.GONE);
    }

    @Override
    public void onkeyboard_hide() {
        // Restores only tv_firststep; tv_test, hidden when the keyboard opened, stays hidden.
        TextView tv_firststep=(TextView)findViewById(R.id.tv_firststep);
        tv_firststep.setVisibility(View.VISIBLE);
    }
}
