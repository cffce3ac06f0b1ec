/*
 * Runs the withdrawal request screen. On creation it wires the amount, mode and submit buttons,
 * switches to Alipay mode with an early click, and asks the server for amount limits. parseLimits
 * fills ali and wx from that reply and redraws the six amount buttons through Withdraw_Setting.
 * Clicking a mode sets paymode and rebuilds the form and amount buttons for it. Submitting reads
 * the selected visible amount into mwithdraw and validates it. It stores the real name under
 * realname in the userInfo preferences and calls withdraw, which keeps the submit button disabled
 * until the server answers.
 */
package cn.selsafen.biaoqing;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends BaseActivity implements View.OnClickListener,KeyboardMonitor.IKMEvent {
    boolean mFirstAction=true;
    /**
     * Amount taken at the last submit click from calcWithdrawValue; alipay and the WeChat branch
     * refuse anything below 0.01, so the 0 returned for no selection is always refused.
     */
    Double mwithdraw=0.0;

    static final int ALIPAY=1;
    static final int WEIXIN=2;
    /**
     * Holds ALIPAY, WEIXIN, or 0 before any mode button is clicked; parseLimits redraws with the
     * Alipay list when it is 0.
     */
    int paymode;

    /**
     * Created in onCreate with this activity passed as its IKMEvent listener, the interface behind
     * onkeyboard_show and onkeyboard_hide.
     */
    KeyboardMonitor monitor;

    /**
     * m_name is the trimmed text of edt_name, also written to preferences as realname; m_name_ali
     * is the trimmed Alipay account from edt_name_ali.
     */
    String m_name,m_name_ali;
    String mfromactivity;

    /**
     * Amount lists per payment mode, in button order. Both stay empty until parseLimits runs, and
     * parseAmounts clears them before refilling.
     */
    List<Double> ali=new ArrayList<>();
    List<Double> wx=new ArrayList<>();

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_new);

        // Reset on each creation so no amount and no mode are set until the Alipay click further
        // down sets paymode.
        mwithdraw=0.0;
        paymode=0;

        Button btn_tixian=(Button)findViewById(R.id.btn_tixian);
        btn_tixian.setOnClickListener(this);

        TextView tv_title=(TextView)findViewById(R.id.tv_title);
        tv_title.setText("申请提现");

        // 初始化动作
        Button btn_20yuan=(Button)findViewById(R.id.btn_20yuan);
        if (btn_20yuan!=null) {
            btn_20yuan.setOnClickListener(this);
            btn_20yuan.setTag(new Integer(5));
            // The click runs onClick and selectButton, so the first amount button starts selected
            // and is picked by default once amounts load, provided it is shown.
            btn_20yuan.performClick();
        }
        Button btn_50yuan=(Button)findViewById(R.id.btn_50yuan);
        if (btn_50yuan!=null) {
            btn_50yuan.setOnClickListener(this);
            btn_50yuan.setTag(new Integer(30));
        }
        Button btn_100yuan=(Button)findViewById(R.id.btn_100yuan);
        if (btn_100yuan!=null) {
            btn_100yuan.setOnClickListener(this);
            btn_100yuan.setTag(new Integer(100));
        }
        Button btn_2yuan=(Button)findViewById(R.id.btn_2yuan);
        if (btn_2yuan!=null) {
            btn_2yuan.setOnClickListener(this);
            btn_2yuan.setTag(new Integer(20));
        }
        Button btn_5yuan=(Button)findViewById(R.id.btn_5yuan);
        if (btn_5yuan!=null) {
            btn_5yuan.setOnClickListener(this);
            btn_5yuan.setTag(new Integer(50));
        }
        Button btn_10yuan=(Button)findViewById(R.id.btn_10yuan);
        if (btn_10yuan!=null) {
            btn_10yuan.setOnClickListener(this);
            btn_10yuan.setTag(new Integer(200));
        }


        mfromactivity=getIntent().getStringExtra("from");

        // Prefills the name field with the realname stored by an earlier submit, or an empty
        // string when none was stored.
        SharedPreferences mSharedPreferences=getSharedPreferences("userInfo", MODE_PRIVATE);
        m_name=mSharedPreferences.getString("realname", "");
        EditText edt_name=(EditText)findViewById(R.id.edt_name);
        edt_name.setText(m_name);


        Button btn_alipay=(Button)findViewById(R.id.btn_alipay);
        if (btn_alipay!=null) {
            btn_alipay.setOnClickListener(this);
        }

        Button btn_weixin=(Button)findViewById(R.id.btn_weixin);
        if (btn_weixin!=null) {
            btn_weixin.setOnClickListener(this);
        }

        monitor=new KeyboardMonitor(this, this);

        //支付宝画面不需要布局元素
        if (findViewById(R.id.tv_mode)!=null) findViewById(R.id.tv_mode).setVisibility(View.GONE);
        if (findViewById(R.id.ll_mode)!=null) findViewById(R.id.ll_mode).setVisibility(View.GONE);
        if (findViewById(R.id.view_onlyheight)!=null) findViewById(R.id.view_onlyheight).setVisibility(View.VISIBLE);
        //设置支付宝画面
        btn_alipay.performClick();
        // The alipay click just above sets paymode to ALIPAY and fills the amount buttons from
        // ali. That list is still empty here, so all six buttons stay hidden until parseLimits
        // supplies amounts.
        btn_tixian.setText("支付宝提现");
        // Nothing is done on failure, so the amount buttons stay hidden and any submit finds no
        // amount.
        NetManager.withdraw_limit(new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                parseLimits(responseString);
            }

            @Override
            public void onHttpFailure(int code) {
            }
        });
    }


    /**
     * Expects an object with alipay and wechart arrays. If either key is missing, getJSONArray
     * throws before any list changes and the catch only prints the trace. Example:
     * {"alipay":[10,50],"wechart":[1,2,5,10]} gives ali [10.0, 50.0] and wx [1.0, 2.0, 5.0, 10.0].
     */
    public void parseLimits(String responseString){
        try{
            JSONObject jsonObject=new JSONObject(responseString);
            if (jsonObject!=null){
                JSONArray alipay=jsonObject.getJSONArray("alipay");
                JSONArray wechart=jsonObject.getJSONArray("wechart");
                parseAmounts(alipay,ali);
                parseAmounts(wechart,wx);

                // Redraws for the current mode, treating 0 like Alipay, since onCreate starts the
                // screen in Alipay mode.
                if (paymode==0||paymode==ALIPAY)
                    Withdraw_Setting(ali);
                else
                    Withdraw_Setting(wx);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list contents with the array values in order; a null array leaves the list
     * empty. An element that cannot be read as a number throws, ends the loop and keeps only the
     * values added before it.
     */
    public void parseAmounts(JSONArray jsonArray, List<Double> amounts){
        try{
            amounts.clear();
            if (jsonArray!=null){
                for (int index=0;index<jsonArray.length();index++){
                    amounts.add(jsonArray.getDouble(index));
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Maps the list onto the six buttons in viewid order: button i shows amount i as text and tag,
     * and buttons past the end become INVISIBLE. runOnUiThread lets parseLimits call this from the
     * HTTP callback as well as from click handlers.
     */
    private void Withdraw_Setting(final List<Double> withdraw_value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int [] viewid={R.id.btn_20yuan,
                        R.id.btn_50yuan,
                        R.id.btn_100yuan,
                        R.id.btn_2yuan,
                        R.id.btn_5yuan,
                        R.id.btn_10yuan,
                };

                LinearLayout ll_request2=(LinearLayout)findViewById(R.id.ll_request2);
                if (ll_request2!=null) {
                    // ll_request2 is shown only when there are more than three amounts: three
                    // amounts hide it, four show it.
                    if (withdraw_value.size() <= 3) {
                        ll_request2.setVisibility(View.GONE);
                    } else {
                        ll_request2.setVisibility(View.VISIBLE);
                    }
                }
                for (int index=0;index<viewid.length;index++){
                    Button btn_yuan=(Button)findViewById(viewid[index]);
                    if (btn_yuan!=null){
                        if (index<withdraw_value.size()){
                            // The int cast drops any fraction, so 10.9 shows as 10元, and the
                            // Integer tag becomes the amount calcWithdrawValue returns.
                            Integer value=(int)(withdraw_value.get(index)-0.00);
                            btn_yuan.setText(value+"元");
                            btn_yuan.setTag(value);
                            btn_yuan.setVisibility(View.VISIBLE);
                        }else{
                            // A hidden button keeps its selected state, so calcWithdrawValue must
                            // also check visibility.
                            btn_yuan.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_20yuan:
            case R.id.btn_50yuan:
            case R.id.btn_100yuan:
            case R.id.btn_2yuan:
            case R.id.btn_5yuan:
            case R.id.btn_10yuan:
                // All six amount buttons share one handler, and selectButton keeps at most one of
                // them selected.
                selectButton(view.getId());
                break;

            case R.id.btn_tixian:
                // The selected amount is read before the mode checks, so every branch sees the
                // current choice. A result of 0 means no shown amount is selected and hits the
                // under-0.01 message.
                mwithdraw=(double)calcWithdrawValue();
                // The Alipay branch repeats the amount check inside alipay. The WeChat branch
                // checks binding first, then the amount.
                if (paymode==0)
                    Toast.makeText(this,"请先选择提现方式！",Toast.LENGTH_SHORT).show();
                else if (paymode==ALIPAY)
                    alipay();
                else if (!CommonUtils.WX_Binded(RequestActivity.this)){
                    Toast.makeText(this,"请先绑定微信！",Toast.LENGTH_SHORT).show();
                }else if (mwithdraw<0.01){
                    // The same refusal covers 0, returned when no visible amount is selected.
                    Toast.makeText(this,"请选择取现数额！",Toast.LENGTH_SHORT).show();
                }else {
                    // The trimmed name is stored as realname before the request is sent, so it is
                    // prefilled next time whatever the server answers.
                    EditText edt_name = (EditText) findViewById(R.id.edt_name);
                    m_name = edt_name.getText().toString().trim();
                    SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                    SharedPreferences.Editor edit = mSharedPreferences.edit();
                    edit.putString("realname", m_name);
                    edit.commit();

                    // Without wechat support the user is sent to RequestWXActivity to submit a
                    // binding code, and that screen reopens this one on success. Otherwise the
                    // request goes out with an empty Alipay account and paytype wechart.
                    if (!UserInfoS2C.wechat_support()) {
                        Intent intent = new Intent(RequestActivity.this, RequestWXActivity.class);
                        startActivity(intent);
                    } else {
                        //微信已经绑定，可以提现
                        withdraw(m_name, "", "wechart");
                    }
                }
                break;



            case R.id.btn_alipay:
                // paymode is set before onchange_paymode so a later submit and a late parseLimits
                // both see the new mode.
                paymode=ALIPAY;
                onchange_paymode(view.getId());
                break;

            case R.id.btn_weixin:
                paymode=WEIXIN;
                onchange_paymode(view.getId());
                break;

            default:
                break;
        }

    }

    /**
     * Returns the tag of the first selected amount button that is shown, or 0 when none is. A
     * selected button that Withdraw_Setting made invisible does not count.
     */
    private Integer calcWithdrawValue() {
        int [] viewid={R.id.btn_20yuan,
                R.id.btn_50yuan,
                R.id.btn_100yuan,
                R.id.btn_2yuan,
                R.id.btn_5yuan,
                R.id.btn_10yuan,
        };

        // Scans in viewid order and returns the first match; the tag is the Integer that
        // Withdraw_Setting stored.
        for (int vid:viewid) {
            Button button=(Button)findViewById(vid);
            if (button!=null){
                if (button.isSelected() && button.getVisibility() == View.VISIBLE){
                    return (Integer)button.getTag();
                }
            }
        }
        return 0;
    }


    /**
     * Marks only the clicked mode button selected, rewrites the notice text, field label and edit
     * rows for that mode, and finally redraws the amount buttons from that mode's list.
     */
    private void onchange_paymode(int id){
        int [] viewid={R.id.btn_alipay,R.id.btn_weixin,};

        for (int vid:viewid) {
            if (id==vid)
                findViewById(vid).setSelected(true);
            else
                findViewById(vid).setSelected(false);
        }

        if (id==R.id.btn_alipay){
            //支付宝提示语
            TextView tv_claim=(TextView)findViewById(R.id.tv_claim);
            tv_claim.setText("提现须知\n1、申请提现时间：工作日10:00-17:00，节假日顺延\n" +
                    "2、提现必备条件=输入支付宝账号+输入真实姓名\n" +
                    "3、因政策原因，当月提现超过800元的用户，需扣除20%手续费");

            LinearLayout ll_edit1=(LinearLayout) findViewById(R.id.ll_edit1);
            // Both edit rows are made visible because the WeChat branch hides ll_edit1, and
            // switching back has to restore it.
            ll_edit1.setVisibility(View.VISIBLE);
            LinearLayout ll_edit2=(LinearLayout) findViewById(R.id.ll_edit2);
            ll_edit2.setVisibility(View.VISIBLE);

            TextView tv_action=(TextView)findViewById(R.id.tv_action);
            tv_action.setText("支付宝绑定银行卡的姓名");
            setNumberButtonVisible(R.id.btn_alipay);
        }

        if (id==R.id.btn_weixin){
            //微信提示语
            TextView tv_claim=(TextView)findViewById(R.id.tv_claim);
            tv_claim.setText("提现须知\n1、申请提现时间：工作日10:00-17:00，节假日顺延\n" +
                    "2、提现必备条件=绑定微信+输入真实姓名\n" +
                    "3、因政策原因，当月提现超过800元的用户，需扣除20%手续费");

            LinearLayout ll_edit1=(LinearLayout) findViewById(R.id.ll_edit1);
            // Only ll_edit1 is hidden for WeChat; ll_edit2 keeps whatever visibility it already
            // had.
            ll_edit1.setVisibility(View.GONE);

            TextView tv_action=(TextView)findViewById(R.id.tv_action);
            tv_action.setText("微信绑定银行卡的姓名");
            setNumberButtonVisible(R.id.btn_weixin);
        }

        // The hint is the same for both modes, so it is set once after the branches.
        EditText edt_name=(EditText)findViewById(R.id.edt_name);
        edt_name.setHint("输入真实姓名");
    }

    /**
     * The Alipay button id picks ali; any other id picks wx.
     */
    private void setNumberButtonVisible(final int id){
        if (id==R.id.btn_alipay) {
            Withdraw_Setting(ali);
        }else{
            Withdraw_Setting(wx);
        }
    }

    /**
     * Checks amount, then Alipay account, then real name, showing a toast and stopping at the
     * first failure. Only when all three pass is the name saved and withdraw called with paytype
     * alipay.
     */
    private void alipay(){
        if (mwithdraw<0.01){
            Toast.makeText(this,"请选择取现数额！",Toast.LENGTH_SHORT).show();
        }else{
            EditText edt_name_ali = (EditText) findViewById(R.id.edt_name_ali);
            m_name_ali = edt_name_ali.getText().toString().trim();

            if (m_name_ali == null || m_name_ali.length() == 0) {
                Toast.makeText(this, "请输入您的支付宝账号！", Toast.LENGTH_SHORT).show();
                return;
            }

            EditText edt_name = (EditText) findViewById(R.id.edt_name);
            m_name = edt_name.getText().toString().trim();

            if (m_name == null || m_name.length() == 0) {
                Toast.makeText(this, "请输入您的真实姓名！", Toast.LENGTH_SHORT).show();
            } else {
                SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                SharedPreferences.Editor edit = mSharedPreferences.edit();
                edit.putString("realname", m_name);//先put数据，后提交数据
                edit.commit();

                withdraw(m_name, m_name_ali, "alipay");
            }
        }
    }

    /**
     * Disables submit so a second tap cannot send another request while this one is pending. Each
     * callback path re-enables it through restoreButton on the UI thread.
     */
    private void withdraw(String name,String alipayaccount,String paytype){
        findViewById(R.id.btn_tixian).setEnabled(false);

        NetManager netManager=new NetManager();
        netManager.withdraw(this, name, alipayaccount,paytype, mwithdraw, UserInfoS2C.getUserId(), UserInfoS2C.getToken(), new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(final String responseString) {
                Log.d("mwithdraw",responseString);
                // Stays -1 when the reply is not JSON or has no code key, which sends it to the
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
                            restoreButton();
                            returnSuccess();
                        }
                    });
                }else{
                    // The reply is parsed again for errcode, and optInt gives 0 when that key is
                    // absent. Any value other than 10011 gets the generic contact-support toast.
                    code=-1;
                    try{
                        JSONObject jsonObject=new JSONObject(responseString);
                        if (jsonObject!=null){
                            code=jsonObject.optInt("errcode");
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    final int errcode=code;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            restoreButton();
                            if (errcode==10011) {
                                Toast.makeText(RequestActivity.this, "您的余额不足！", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(RequestActivity.this, "未知错误，请联系客服！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onHttpFailure(int code) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        restoreButton();
                    }
                });
            }
        });
    }

    private void restoreButton(){
        findViewById(R.id.btn_tixian).setEnabled(true);
    }

    /**
     * Refreshes the balance, then closes this screen as a successful withdrawal does in
     * onActivityResult.
     */
    private void  returnSuccess(){
        // The balance query is started before the screen closes through onActivityResult.
        NetManager.queryremains(UserInfoS2C.getUserId(), RequestActivity.this);
        onActivityResult(CommonUtils.request_TIXIAN, CommonUtils.result__TIXIAN, null);
    }


    /**
     * Selects the button whose id matches and clears the rest, so at most one amount is selected
     * at a time.
     */
    private void selectButton(int id){
        int [] viewid={R.id.btn_20yuan,
                R.id.btn_50yuan,
                R.id.btn_100yuan,
                R.id.btn_2yuan,
                R.id.btn_5yuan,
                R.id.btn_10yuan,
        };

        for (int vid:viewid) {
            Button btn=(Button)findViewById(vid);
            if (id==vid){
                if (btn!=null) btn.setSelected(true);
            }else{
                if (btn!=null) btn.setSelected(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on the request_TIXIAN and result__TIXIAN pair that returnSuccess passes. It
        // returns result__REQUEST to the caller and finishes; any other result is ignored.
        if (requestCode==CommonUtils.request_TIXIAN&&resultCode==CommonUtils.result__TIXIAN){
            //提现成功返回，关闭提现状态
            Intent intent = new Intent();
            setResult(CommonUtils.result__REQUEST, intent);
            finish();
        }
    }


    @Override
    public void onkeyboard_show() {
        TextView tv_header=(TextView)findViewById(R.id.tv_header);
        tv_header.setVisibility(View.GONE);

        LinearLayout ll_request1=(LinearLayout)findViewById(R.id.ll_request1);
        ll_request1.setVisibility(View.GONE);
    }

    @Override
    public void onkeyboard_hide() {
        TextView tv_header=(TextView)findViewById(R.id.tv_header);
        tv_header.setVisibility(View.VISIBLE);

        LinearLayout ll_request1=(LinearLayout)findViewById(R.id.ll_request1);
        ll_request1.setVisibility(View.VISIBLE);
    }
}
