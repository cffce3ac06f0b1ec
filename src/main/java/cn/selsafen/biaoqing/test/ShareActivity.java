/*
 * Builds the invite-friends screen and holds static helpers that share links, images and emoji
 * through the WeChat and QQ SDK objects kept on MainApplication. onCreate wires the click targets
 * and asks the server for the user's reward total and apprentice count. It then renders a rule
 * text twice: first the copy cached in SharedPreferences, then a fresh server copy, which is saved
 * and redrawn only when it differs. Rule text is a small HTML-like format: "<br>" splits rows, and
 * "<font color=...>" runs become colored spans. The rendering chain is DisplayRule, DisplayOneRule
 * (with addcolor and addstring), then DisplayTextViews, all appending TextViews to ll_rule.
 */
package cn.selsafen.biaoqing.test;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.MainApplication;
import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.emoticon.BaseActivity;
import cn.selsafen.biaoqing.emoticon.LoginUiListener;
import cn.selsafen.biaoqing.emoticon.SearchActivity;
import cn.selsafen.biaoqing.jsondata.ClaimS2C;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the invite page; it is also the click listener for every tappable view set up in
 * onCreate.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * ShareWXFriends and the other WeChat helpers test flag == 0, so this value selects a chat
     * session and any other value selects the timeline.
     */
    public static int SHARE_FRIENDS = 0;  //WEIXIN_SHARE_TO_FRIEND
    public static int SHARE_MOMENTS = 1;  //WEIXIN_SHARE_TO_MOMENTS
    /**
     * Rule text loaded from preferences in onCreate; save_display_rule compares server text
     * against it to skip redundant writes and redraws.
     */
    private  String mSavedRule ;
    /**
     * Preferences key under which the rule text is cached in the "userInfo" file.
     */
    final String tag_rule = "ruletext";

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        LinearLayout ll_jiangli = (LinearLayout) findViewById(R.id.ll_jiangli);
        ll_jiangli.setOnClickListener(this);

        LinearLayout ll_tudi = (LinearLayout) findViewById(R.id.ll_tudi);
        ll_tudi.setOnClickListener(this);

        ImageView iv_server = (ImageView) findViewById(R.id.iv_server);
        Bitmap bm = CommonUtils.readBitMap(this, R.mipmap.erweima);
        iv_server.setImageBitmap(bm);

        ImageView iv_share_weixin_friends = (ImageView) findViewById(R.id.iv_share_weixin_friends);
        iv_share_weixin_friends.setOnClickListener(this);

        ImageView iv_share_weixin_moments = (ImageView) findViewById(R.id.iv_share_weixin_moments);
        iv_share_weixin_moments.setOnClickListener(this);

        ImageView iv_share_qq = (ImageView) findViewById(R.id.iv_share_qq);
        iv_share_qq.setOnClickListener(this);

        ImageView iv_share_qq_zone = (ImageView) findViewById(R.id.iv_share_qq_zone);
        iv_share_qq_zone.setOnClickListener(this);

        Button btn_copy = (Button) findViewById(R.id.btn_copy);
        btn_copy.setOnClickListener(this);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("邀请好友");

        // The brothers callback may run off the UI thread, so view updates are posted with
        // runOnUiThread; a failure leaves the views as the layout set them.
        new NetManager().brothers(UserInfoS2C.getUserId(), this, new IHttpRequestCallback() {
            public void onHttpSuccess(String responseString) {
                Log.d("brothers", responseString);
                Gson gson = new Gson();
                final ClaimS2C.BrothersS2C brothersData = gson.fromJson(responseString, ClaimS2C.BrothersS2C.class);
                // When the response has no data object, nothing is posted and the reward and
                // apprentice views keep their layout values.
                if (brothersData.data != null) {
                    ShareActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            TextView tv_jiangli = (TextView) findViewById(R.id.tv_jiangli);
                            tv_jiangli.setText(CommonUtils.convertmoney2str(brothersData.data.totalReward));

                            TextView tv_tudi = (TextView) findViewById(R.id.tv_tudi);
                            tv_tudi.setText("" + brothersData.data.apprentices);
                        }
                    });
                }
            }

            public void onHttpFailure(int error) {

            }
        });

        // The fixed rule rows from the layout are hidden because rules are drawn dynamically into
        // ll_rule instead.
        findViewById(R.id.ll_rule1).setVisibility(View.GONE);
        findViewById(R.id.ll_rule2).setVisibility(View.GONE);
        findViewById(R.id.ll_rule3).setVisibility(View.GONE);
        findViewById(R.id.tv_rule1).setVisibility(View.GONE);
        findViewById(R.id.tv_rule2).setVisibility(View.GONE);

        //----------------display mSavedRule -----------------
        SharedPreferences mSharedPreferences = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        // The default "" still produces one empty row in DisplayRule, so the layout is the same on
        // first launch as after a cache hit.
        mSavedRule = mSharedPreferences.getString(tag_rule, "");


        // The cached copy is shown at once so the rules appear without waiting for the network
        // request below.
        DisplayRule(mSavedRule);

        //----------------get mSavedRule from net and display -------------------------
        NetManager netManager = new NetManager();
        netManager.get_Rule_ColorString(new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    // Only a non-empty "data" string is used; a missing key, empty value or
                    // unparsable body keeps the cached display.
                    if(jsonObject != null && jsonObject.has("data")){
                        final String data = jsonObject.getString("data");
                        if(data != null && data.length()>0 ){
                            // save_display_rule touches views, so it is posted to the UI thread
                            // from the network callback.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    save_display_rule(data);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onHttpFailure(int error) {

            }
        });
    }


    /**
     * Called only with non-empty server text; it persists and redraws only when the text changed.
     */
    private void save_display_rule(String ruletext) {
        // The comparison ignores case, so server text that differs from the cache only in letter
        // case is neither saved nor redrawn.
        if (mSavedRule.equalsIgnoreCase(ruletext) == false) {
            SharedPreferences mSharedPreferences = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(tag_rule, ruletext);
            // commit writes synchronously before DisplayRule runs, so the cache is updated even if
            // drawing then throws.
            editor.commit();
            DisplayRule(ruletext);
        }
    }

    private void DisplayRule(String ruletext) {
        // Each "<br>"-separated piece becomes its own row. An empty string still splits into one
        // piece, so one empty row is added. Rows drawn before are removed first.
        ((LinearLayout) findViewById(R.id.ll_rule)).removeAllViews();
        String arr[] = ruletext.split("<br>");
        for (int index = 0; index < arr.length; index++)
            DisplayOneRule(arr[index]);
    }

    /**
     * Splits one row into parallel lists: plain pieces in astr, colored runs in acolorstring and
     * their colors in acolor. For example "ab<font color=\"#ff0000\">cd</font>e" gives astr
     * ["ab","e"], acolorstring ["cd"] and acolor ["#ff0000"]. Each colored run is preceded by
     * exactly one astr entry, which DisplayTextViews relies on when pairing them.
     */
    private void DisplayOneRule(String s) {
        List<String> astr = new ArrayList<String>();
        List<String> acolorstring = new ArrayList<String>();
        List<String> acolor = new ArrayList<String>();
        // ♬&nbsp;&nbsp;节目单开始实时换了：<font color="#ff7700">明天(11月11)中午十二点</font>。&nbsp;&nbsp;♬    <br>
        int pos1 = 0;
        // The search is case-sensitive, so an upper-case "<FONT" is kept as plain text.
        for (int pos2 = s.indexOf("<font", pos1); pos2 >= 0; pos2 = s
                .indexOf("<font", pos1)) {
            addstring(s.substring(pos1, pos2), astr);
            // addcolor returns the index just after the opening tag's ">", or the string length
            // when the tag is never closed.
            pos2 = addcolor(s, pos2, acolor);
            pos1 = s.indexOf("</font>", pos2);
            // Without a closing "</font>", everything after the opening tag becomes the colored
            // run and no trailing plain piece is added, so astr and acolorstring end up the same
            // length.
            if (pos1 < 0) {
                pos1 = s.length();
                addstring(s.substring(pos2, pos1), acolorstring);
                DisplayTextViews(astr, acolorstring, acolor);
                return;
            }
            addstring(s.substring(pos2, pos1), acolorstring);
            // 7 is the length of "</font>", so the next plain piece starts right after the closing
            // tag.
            pos1 += 7;
        }
        // The text after the last closing tag is always added, even when empty, so astr ends with
        // one more entry than acolorstring.
        addstring(s.substring(pos1, s.length()), astr);

        DisplayTextViews(astr, acolorstring, acolor);
    }

    /**
     * Joins the pieces into one string and colors each run by its recorded offsets, then appends
     * one TextView row to ll_rule.
     */
    private void DisplayTextViews(List<String> astr
            , List<String> acolorstring, List<String> acolor) {

        LinearLayout ll_rule = (LinearLayout) findViewById(R.id.ll_rule);

        List<Integer> astart = new ArrayList<>();
        List<Integer> aend = new ArrayList<>();
        String wholestring = "";
        int index;
        // Offsets are read from the growing string, so astart and aend hold each colored
        // run's start and end. In the example above, "abcde" gets a span from 2 to 4.
        for(index = 0; index < acolorstring.size(); index++ ){
            wholestring += astr.get(index);
            astart.add(wholestring.length());
            wholestring += acolorstring.get(index);
            aend.add(wholestring.length());
        }
        // Adds the trailing plain piece only when DisplayOneRule produced one, which it skips for
        // an unclosed font tag.
        if(astr.size() > acolorstring.size())  {
            wholestring += astr.get(astr.size() - 1);
        }

        // Each row has a fixed height of 24dp, with 14sp text centered vertically and a 32dp left
        // margin.
        LinearLayout.LayoutParams lpRule = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(24));
        TextView tvRule = new TextView(this);
        tvRule.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvRule.setGravity(Gravity.CENTER_VERTICAL);

        Spannable sText = new SpannableString(wholestring);

        for(index = 0; index < acolorstring.size(); index++ ){
            int start = astart.get(index);
            int end = aend.get(index);
            String colorstring = acolor.get(index);
            // Color.parseColor throws IllegalArgumentException for a value it cannot parse, so the
            // color text must be a form such as "#ff7700" or "#80ff7700".
            if(colorstring != null && colorstring.length() > 0 ){
                sText.setSpan(new ForegroundColorSpan(Color.parseColor(colorstring)), start,  end, 0);
            }else {
                // An empty color, from a tag without "color=" or without a closing ">", falls back
                // to this orange.
                sText.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7700")), start,  end, 0);
            }
        }
        tvRule.setText(sText);

        lpRule.setMargins(dp2px(32), 0, 0, 0);
        ll_rule.addView(tvRule, lpRule);
    }

    /**
     * Appends the color of the tag at pos to acolor and returns the position just after the tag.
     */
    private int addcolor(String s, int pos, List<String> acolor){
        // The caller passes a position found by indexOf("<font"), so this check passes there;
        // otherwise pos is returned unchanged and nothing is added.
        if(s.substring(pos, pos + 5).equalsIgnoreCase("<font")) {
            int imax = s.length();
            int pos3 = s.indexOf(">", pos);
            if(pos3 < 0){
                acolor.add("");
                pos = s.length();
            }else{
                // Requiring pos4 <= pos3 ensures "color=" lies inside this tag and not in later
                // text. For <font color="#ff0000" size="3"> the slice is "\"#ff0000\" size=\"3\"",
                // which becomes "#ff0000" after quote removal and the split.
                int pos4 = s.indexOf("color=", pos);
                if(pos4 >= 0 && pos4 <= pos3){
                    // The value follows "color=" (6 characters), without quotes, up to the first
                    // space or the ">".
                    acolor.add(s.substring(pos4+6, pos3).replace("\"", "").trim().split(" ")[0]);
                    pos = pos3 + 1;
                }else{
                    acolor.add("");
                    pos = pos3 + 1;
                }
            }
        }
        return pos;
    }

    /**
     * The patterns are regular expressions applied in order; other entities such as "&lt;" stay as
     * written.
     */
    private void addstring(String substring, List<String> astr){
        // Entity names are matched with or without their trailing semicolon.
        substring = substring.replaceAll("&gt;?", ">");
        substring = substring.replaceAll("&nbsp;?", " ");
        astr.add(substring);
    }


    /**
     * Converts dp to pixels using the display density and truncates; at density 2.75, 24dp gives
     * 66px.
     */
    private int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        int px = (int) (dp*scale);
        return px;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the two counter areas both open SearchActivity.
        switch (v.getId()) {
            case R.id.iv_share_weixin_friends:
                ShareWXFriends(this, SHARE_FRIENDS);
                break;
            case R.id.iv_share_weixin_moments:
                ShareWXFriends(this, SHARE_MOMENTS);
                break;
            case R.id.iv_share_qq:
                shareToQQ(this);
                break;
            case R.id.iv_share_qq_zone:
                qqQzoneShare(this);
                break;
            case R.id.btn_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the same invite URL that the share buttons send, with a null clip label.
                ClipData clipData = ClipData.newPlainText(null, shareUrl());
                clipboard.setPrimaryClip(clipData);
                Toast.makeText(this, "复制成功，可以发给朋友们了。", Toast.LENGTH_LONG).show();
                break;
            case R.id.ll_jiangli:
            case R.id.ll_tudi:
                Intent intent = new Intent(this,SearchActivity.class);
                startActivity(intent);
                break;
        }
    };

    /**
     * Shares the invite page as a web link, using shareTitle and shareDesc, with a 160x160
     * thumbnail scaled from the yizhuanqian image. When the app is not installed, only a toast is
     * shown.
     */
    public static void ShareWXFriends(Context context, int flag){
        if (!MainApplication.mWXApi.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = shareUrl();
            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.title = shareTitle();
            msg.description = shareDesc();
            // The full-size decoded resource is recycled once the scaled copy exists, since only
            // the thumbnail is needed.
            Bitmap thmb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.yizhuanqian);
            Bitmap thmBitmap = Bitmap.createScaledBitmap(thmb, 160, 160, true);
            thmb.recycle();
            msg.thumbData = CommonUtils.bmpByteArray(thmBitmap, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            // flag 0 picks a chat session; every other value goes to the timeline.
            req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            MainApplication.mWXApi.sendReq(req);
        }
    }

    /**
     * Shares a local image file: the decoded bitmap is both the message payload and the source of
     * its thumbnail. A missing file shows a toast and sends nothing.
     */
    public static void shareImageToWXFriends(Context context, String Emopath, int flag){
        if (!MainApplication.mWXApi.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(Emopath);
            if (!file.exists()) {
                Toast.makeText(context, "表情文件找不到！", Toast.LENGTH_LONG).show();
            } else {
                //初始化一个WXImageObject对象
                Bitmap bmp1 = BitmapFactory.decodeFile(Emopath);
                // The image is sent as bitmap data rather than as a path.
                WXImageObject imgObj = new WXImageObject(bmp1);

                //初始化一个WXMediaMessage对象，填写标题、描述
                WXMediaMessage msg = new WXMediaMessage();
                msg.title = wxTitle();
                msg.description = wxDesc();
                msg.mediaObject = imgObj;
                //设置缩略图
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp1, 160, 160, true);
                msg.thumbData = CommonUtils.bmpByteArray(thumbBmp, true);

                //构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());//transaction字段用于唯一标识一个请求
                req.message = msg;
                req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                //调用api接口发送数据到微信
                MainApplication.mWXApi.sendReq(req);
            }
        }
    }

    /**
     * Shares Emopath as a web link with the wx title and description, then toasts whether sendReq
     * reported success.
     */
    public static void shareURLToWXFriends(Context context, String Emopath, int flag){
        if (!MainApplication.mWXApi.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject webpageObject = new WXWebpageObject();
            // Despite its name, Emopath is used here as the page URL, not as a file path.
            webpageObject.webpageUrl = Emopath;
            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.title = wxTitle();
            msg.description = wxDesc();
            Bitmap thmb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.yizhuanqian);
            Bitmap thmBitmap = Bitmap.createScaledBitmap(thmb, 160, 160, true);
            msg.thumbData = CommonUtils.bmpByteArray(thmBitmap, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = msg;
            req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            // sendReq returns whether the request was handed over, which decides the toast shown.
            if (MainApplication.mWXApi.sendReq(req)){
                Toast.makeText(context, "分享网络链接成功", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(context, "分享网络链接失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shares a local file as an emoji message by its path; the file must exist or a toast is shown
     * instead.
     */
    public static void shareEmojiToWXFriends(Context context, String Emopath, int flag) {
        if (!MainApplication.mWXApi.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(Emopath);
            if (!file.exists()) {
                Toast.makeText(context, "表情文件找不到！", Toast.LENGTH_LONG).show();
            } else {
                //初始化一个WXEmojiObject对象
                WXEmojiObject emojiObject = new WXEmojiObject();
                // Only the path is stored, so the file must still exist when the SDK reads it.
                emojiObject.emojiPath = Emopath;//设置表情的路径

                //初始化一个WXMediaMessage对象，填写标题、描述
                WXMediaMessage msg = new WXMediaMessage(emojiObject);
                msg.title = wxTitle();
                msg.description = wxDesc();
                //设置缩略图
                Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.yizhuanqian);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 160, 160, true);
                msg.thumbData = CommonUtils.bmpByteArray(thumbBmp, true);

                //构造一个Req
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());//transaction字段用于唯一标识一个请求
                req.message = msg;
                req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                //调用api接口发送数据到微信
                MainApplication.mWXApi.sendReq(req);
            }
        }
    }

    /**
     * Builds the QQ share bundle with the invite title, summary, link, remote image and app name;
     * results go to a new ShareUiListener.
     */
    public static void shareToQQ(Activity activity) {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", shareTitle());
        params.putString("summary", shareDesc());
        params.putString("targetUrl", shareUrl());
        params.putString("imageUrl", shareImg());
        params.putString("appName", shareName());
        MainApplication.mTencent.shareToQQ(activity, params, new ShareUiListener());
    }

    /**
     * Same content as shareToQQ for QZone, except the image URL is passed as a one-element list
     * under "imageUrl".
     */
    public static void qqQzoneShare(Activity activity) {
        Bundle params = new Bundle();
        int QzoneType = 0;
        params.putInt("req_type", QzoneType);
        params.putString("title", shareTitle());
        params.putString("summary", shareDesc());
        params.putString("targetUrl", shareUrl());
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(shareImg());
        params.putStringArrayList("imageUrl", imageUrls);
        MainApplication.mTencent.shareToQzone(activity, params, new ShareUiListener());
    }

    /**
     * Shares a local image file by path under "imageLocalUrl" with the app name.
     */
    public static void shareToQQImage(Activity activity, String filename) {
        Bundle shareParams = new Bundle();
        shareParams.putInt("req_type", 5);
        shareParams.putString("imageLocalUrl", filename);
        shareParams.putString("appName", shareName());
        shareParams.putInt("cflag", 2);
        MainApplication.mTencent.shareToQQ(activity, shareParams, new ShareUiListener());
    }



    //将数据文件copy至目标路径
    public static int CopySdcardFile(String fromFile, String toFile) {
        // Copies fromFile to toFile in 1024-byte chunks, returning 0 on success and -1 on any
        // exception. FileOutputStream creates or truncates toFile; when fromFile cannot be opened,
        // the output is never opened, so toFile is untouched. A failure partway through can leave
        // a partially written toFile.
        try (InputStream fosfrom = new FileInputStream(fromFile);
             OutputStream fosto = new FileOutputStream(toFile)) {
            byte bt[] = new byte[1024];
            int c;
            // read returns -1 at end of file, which ends the loop. Both streams are closed on
            // every path.
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            return 0;

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Builds the per-user invite link by appending the user id from UserInfoS2C as the id value,
     * so it reflects whoever is signed in at call time.
     */
    static String shareUrl() {
        String url = "http://203.0.113.20:3000/invite.html?id=";
        url += UserInfoS2C.getUserId();
        return url;
    }

    /**
     * Remote image URL used as the picture for both QQ and QZone shares.
     */
    static String shareImg() {
        return "http://203.0.113.10:8900/images/ic_launcher_512.png";
    }

    /**
     * Title and description for invite-link shares; wxTitle and wxDesc supply the text for image,
     * URL and emoji shares.
     */
    static String shareTitle() {
        return "这里有很多好玩的表情，你要一起来么？";
    }

    static String shareDesc() {
        return "就是好玩...";
    }

    static String shareName() {
        return "表情来了";
    }

    static String wxTitle() {
        return "表情来了";
    }

    static String wxDesc() {
        return "表情来了";
    }

    /**
     * Starts a QQ login with scope "all"; the result reaches LoginUiListener through
     * onActivityResult below.
     */
    public static void qqLogin(Activity activity) {
        MainApplication.mTencent.login(activity, "all", new LoginUiListener(activity));
    }

    /**
     * Forwards activity results to mTencent so the listeners passed to shareToQQ, shareToQzone and
     * login receive their callbacks; if mTencent is null, the result is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (MainApplication.mTencent != null)
            MainApplication.mTencent.onActivityResult(requestCode, resultCode, data);
    }
}
