/*
 * Shows a share screen with a static QR image, two share buttons and a block of rule text built at
 * runtime. The rule text is first read from the "userInfo" preferences and drawn, then requested
 * from the network; a non-empty "data" value that differs from the cached text is saved and
 * redrawn on the UI thread. Drawing runs DisplayRule (one row per "<br>" segment), DisplayOneRule
 * (splits a row into plain and <font> parts held in three parallel lists), addcolor and addstring
 * (fill those lists), then DisplayTextViews (joins the parts into one colored TextView).
 * mSavedRule links the startup read to the later compare.
 */
package cn.selsafen.biaoqing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.BaseActivity;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;
import cn.selsafen.biaoqing.test.ShareActivity;

import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareIncomeActivity  extends BaseActivity implements View.OnClickListener{
    /**
     * Preferences key for the cached rule text in the "userInfo" file, used for both the read in
     * onCreate and the write in save_display_rule.
     */
    final String tag_rule = "ruletext";

    private Tencent mTencent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_income);

        // The SDK instance is kept so onActivityResult can pass results back to it.
        mTencent = Tencent.createInstance(MainApplication.QQ_APP_ID, this.getApplicationContext());

        ImageView iv_server = (ImageView) findViewById(R.id.iv_server);
        Bitmap bm = CommonUtils.readBitMap(this, R.mipmap.erweima);
        iv_server.setImageBitmap(bm);

        ImageView iv_share_weixin_friends = (ImageView) findViewById(R.id.iv_share_weixin_friends);
        iv_share_weixin_friends.setOnClickListener(this);
        ImageView iv_share_weixin_moments = (ImageView) findViewById(R.id.iv_share_weixin_moments);
        iv_share_weixin_moments.setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText("炫耀一下");
        
        // The fixed rule views from the layout are hidden; all rule rows are added to ll_rule at
        // runtime instead.
        findViewById(R.id.ll_rule1).setVisibility(View.GONE);
        findViewById(R.id.ll_rule2).setVisibility(View.GONE);
        findViewById(R.id.ll_rule3).setVisibility(View.GONE);
        
        findViewById(R.id.tv_rule1).setVisibility(View.GONE);
        findViewById(R.id.tv_rule2).setVisibility(View.GONE);

        // The cached text is drawn before any network reply, so the last known rules show at once.
        // With nothing cached the default "" still gives one row: split returns [""],
        // DisplayOneRule puts "" into the plain list, and DisplayTextViews adds one empty
        // TextView.
        SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        mSavedRule = mSharedPreferences.getString(tag_rule,"");
        DisplayRule(mSavedRule);

        NetManager netManager = new NetManager();
        // Only a reply that parses as JSON and has a non-empty "data" string goes further.
        // save_display_rule changes views, so it is posted with runOnUiThread to run on the UI
        // thread whatever thread delivers the callback.
        netManager.get_Rule_ColorString(new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                try {
                    JSONObject json = new JSONObject(responseString);
                    if (json != null && json.has("data")) {
                        String data = json.getString("data");
                        if (data != null && data.length() > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    save_display_rule(data);
                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    // On a parse error the cached rule stays on screen.
                    e.printStackTrace();
                }
            }
            @Override
            public void onHttpFailure(int errorCode) {

            }
        });
    }
    /**
     * Set in onCreate before the request starts, so it is non-null when save_display_rule compares
     * against it.
     */
    private String mSavedRule;
    private void save_display_rule(String ruletext){
        // The compare ignores case, so text that differs only in letter case is neither saved nor
        // redrawn. commit writes synchronously before the redraw.
        if(!mSavedRule.equalsIgnoreCase(ruletext)){
            SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.putString(tag_rule,ruletext);
            edit.commit();
            DisplayRule(ruletext);
        }
    }

    private void DisplayRule(String ruletext) {
        // The split is literal and case-sensitive. Each "<br>"-separated segment becomes one
        // TextView row, so "a<br>b" gives two rows. Rows drawn before are removed first.
        ((LinearLayout) findViewById(R.id.ll_rule)).removeAllViews();
        String[] arr = ruletext.split("<br>");
        for(int index=0;index<arr.length;index++){
            DisplayOneRule(arr[index]);
        }
    }

    // Splits one rule line into plain text parts and <font color=...> parts
    private void DisplayOneRule(String s) {
        // astr holds plain parts, acolorstring the colored parts, acolor their colors; colored
        // part i follows plain part i. Trace for "a<font color=#f00>b</font>c": the tag is found
        // at 1, astr gets "a", addcolor adds "#f00" and returns 18, "</font>" is at 19, so
        // acolorstring gets "b" and pos1 becomes 26, and the tail "c" is added to astr.
        List<String> astr = new ArrayList<String>();
        List<String>acolorstring = new ArrayList<String>();
        List<String>acolor = new ArrayList<String>();

        int pos1 = 0;
        int pos2 = s.indexOf("<font",pos1);
        while(pos2>=0){
            String str = s.substring(pos1,pos2);
            addstring(str,astr);
            pos2 = addcolor(s,pos2,acolor);
            int pos3 = s.indexOf("</font>",pos2);
            // A tag with no closing "</font>" colors the rest of the line, and the row is drawn
            // and returned at once, skipping the log below.
            if(pos3<0){
                pos3 = s.length();
                String str2 = s.substring(pos2,pos3);
                addstring(str2,acolorstring);
                DisplayTextViews(astr,acolorstring,acolor);
                return;
            }
            else{
                str = s.substring(pos2,pos3);
                addstring(str,acolorstring);
                // 7 is the length of "</font>".
                pos1 = pos3+7;
            }
            pos2 = s.indexOf("<font",pos1);
        }
        // The tail after the last closing tag is always added, even when empty, so on this path
        // astr has one more entry than acolorstring.
        String str = s.substring(pos1,s.length());
        addstring(str,astr);
        DisplayTextViews(astr,acolorstring,acolor);

        Log.i("rule",""+astr.size());
    }

    /**
     * Joins the parts in order and records where each colored part starts and ends. With astr
     * ["a","c"] and acolorstring ["b"] the text becomes "abc" with one span from 1 to 2.
     */
    private void DisplayTextViews(List<String> astr, List<String> acolorstring, List<String>acolor) {
        LinearLayout ll_rule = (LinearLayout) findViewById(R.id.ll_rule);

        List<Integer>astart = new ArrayList<Integer>();
        List<Integer>aend = new ArrayList<Integer>();

        String wholestring = "";
        for(int index=0;index<acolorstring.size();index++){
            wholestring += astr.get(index);
            astart.add(wholestring.length());
            wholestring += acolorstring.get(index);
            aend.add(wholestring.length());
        }
        // After an unclosed tag both lists are the same size, so no tail is added.
        if(astr.size()> acolorstring.size()){
            wholestring += astr.get(astr.size()-1);
        }
        // Each rule row has a fixed height of 24dp.
        LinearLayout.LayoutParams lpRule = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.dp2px(this,24));
        TextView tvRule = new TextView(this);
        tvRule.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        tvRule.setGravity(Gravity.CENTER_VERTICAL);

        Spannable sText = new SpannableString(wholestring);
        for(int index=0;index<acolorstring.size();index++){
            int start = astart.get(index);int end = aend.get(index);
            String colorstring = acolor.get(index);
            // An empty color falls back to #ff7700. Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse, such as a name it does not
            // know.
            if(colorstring!=null&&colorstring.length()>0)
                sText.setSpan(new ForegroundColorSpan(Color.parseColor(colorstring)), start, end, 0);
            else
                sText.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7700")), start, end, 0);
        }
        tvRule.setText(sText);

        // Each call adds one row to ll_rule, indented 32dp from the left.
        lpRule.setMargins(CommonUtils.dp2px(this, 32), 0, 0, 0);
        ll_rule.addView(tvRule, lpRule);
    }

    // Reads the color attribute of the <font> tag at pos and returns the position after the tag
    private int addcolor(String s, int pos,List<String> acolor) {
        // The color is read between "color=" and the tag's '>', without quotes and up to the first
        // space. A "color=" found after '>' belongs to later text and is ignored.
        if(s.substring(pos,pos+5).equalsIgnoreCase("<font")){
            // With no '>' the tag runs to the end of the line: the color is empty, and the
            // returned length makes the caller find no "</font>", so the colored part is "".
            int tagEnd = s.indexOf(">",pos);
            if(tagEnd<0){
                acolor.add("");
                pos = s.length();
            }
            else{
                // Every path that sees "<font" adds exactly one color, keeping acolor aligned with
                // acolorstring.
                int colorPos = s.indexOf("color=",pos);
                if(colorPos<0){
                    acolor.add("");
                    pos = tagEnd + 1;
                }else if(colorPos>tagEnd){
                    acolor.add("");
                    pos = tagEnd + 1;
                }
                else {
                    // For color="#ff0000" size=3 the quotes are removed and the first word kept,
                    // which gives #ff0000.
                    acolor.add(s.substring(colorPos + 6, tagEnd).replace("\"", "").trim().split(" ")[0]);
                    pos = tagEnd + 1;
                }
            }
        }
        return pos;
    }

    private void addstring(String substring, List<String> astr) {
        // The regexes also match a missing semicolon, so both "&gt;" and "&gt" become ">", and
        // "&nbsp" becomes a space. The same decoding is applied to plain and colored parts.
        String sRet = substring.replaceAll("&gt;?",">");
        String sRet2 = sRet.replaceAll("&nbsp;?"," ");
        astr.add(sRet2);
    }

    @Override
    public void onClick(View v) {
        // Both buttons call the same share helper and differ only in the target constant.
        int id = v.getId();
        switch (id) {
            case R.id.iv_share_weixin_friends:
                ShareActivity.ShareWXFriends(this, ShareActivity.SHARE_FRIENDS);
                break;
            case R.id.iv_share_weixin_moments:
                ShareActivity.ShareWXFriends(this, ShareActivity.SHARE_MOMENTS);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the SDK only once onCreate has created the instance.
        if (mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    String shareUrl(){
        // Builds the invite link by appending the current user id as the id query parameter.
        return "http://10.0.1.202:3000/invite.html?id="+ UserInfoS2C.getUserId();
    }
}
