/*
 * Builds an invite screen from a layout: it wires tap handlers for sharing, copying the invite
 * code and showing a QR code, then fills in reward and apprentice totals from a server reply. It
 * also renders a rule text written in a small markup into the ll_rule container. In that markup,
 * "<br>" separates rows, "<rowspace=…>" and "<line=…>" add spacers or divider lines, and "<font
 * color size>" highlights spans. The rule text is cached in the "userInfo" preferences under
 * tag_rule: the cached copy is drawn first, then redrawn only when the server sends different
 * text. Setup lives in onActivityCreated because every lookup goes through getView(), which exists
 * only after onCreateView has inflated the layout.
 */
package cn.selsafen.biaoqing.comsg;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.emoticon.SearchActivity;
import cn.selsafen.biaoqing.jsondata.AwardS2C;
import cn.selsafen.biaoqing.jsondata.ClaimS2C;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;
import cn.selsafen.biaoqing.test.ShareActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds the host activity from onActivityCreated onward; the network callbacks, click handlers
     * and view builders all use it, so none of them may run before that assignment.
     */
    Activity mActivity;

    /**
     * Runs after onCreateView, so getView() is non-null for every lookup here. The two network
     * requests only reach views through the UI-thread runnables that re-check getView().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = this.getActivity();

        LinearLayout ll_jiangli = (LinearLayout) getView().findViewById(R.id.ll_jiangli);
        ll_jiangli.setOnClickListener(this);

        LinearLayout ll_tudi = (LinearLayout) getView().findViewById(R.id.ll_tudi);
        ll_tudi.setOnClickListener(this);

        ImageView btn_arrow = (ImageView) getView().findViewById(R.id.btn_arrow);
        // The arrow image exists in the layout but is kept invisible, so it still takes up its
        // space.
        btn_arrow.setVisibility(View.INVISIBLE);

        ImageView iv_share_weixin_friends = (ImageView) getView().findViewById(R.id.iv_share_weixin_friends);
        iv_share_weixin_friends.setOnClickListener(this);
        TextView tv_share_weixin_friends = (TextView) getView().findViewById(R.id.tv_share_weixin_friends);
        tv_share_weixin_friends.setOnClickListener(this);

        ImageView iv_share_weixin_moments = (ImageView) getView().findViewById(R.id.iv_share_weixin_moments);
        iv_share_weixin_moments.setOnClickListener(this);
        TextView tv_share_weixin_moments = (TextView) getView().findViewById(R.id.tv_share_weixin_moments);
        tv_share_weixin_moments.setOnClickListener(this);

        ImageView iv_share_qq = (ImageView) getView().findViewById(R.id.iv_share_qq);
        iv_share_qq.setOnClickListener(this);
        TextView tv_share_qq = (TextView) getView().findViewById(R.id.tv_share_qq);
        tv_share_qq.setOnClickListener(this);

        ImageView iv_share_qq_zone = (ImageView) getView().findViewById(R.id.iv_share_qq_zone);
        iv_share_qq_zone.setOnClickListener(this);
        TextView tv_share_qq_zone = (TextView) getView().findViewById(R.id.tv_share_qq_zone);
        tv_share_qq_zone.setOnClickListener(this);

        LinearLayout ll_sharetitle = (LinearLayout) getView().findViewById(R.id.ll_sharetitle);
        ll_sharetitle.setOnClickListener(this);

        TextView tv_mycode = (TextView) getView().findViewById(R.id.tv_mycode);
        // Shows the user's invite code; the same value is copied by the ll_sharetitle and copy
        // handlers in onClick.
        tv_mycode.setText(UserInfoS2C.getMyCode());

        TextView btn_copy = (TextView) getView().findViewById(R.id.btn_copy);
        btn_copy.setOnClickListener(this);

        ImageView iv_copy = (ImageView) getView().findViewById(R.id.iv_copy);
        iv_copy.setOnClickListener(this);

        TextView tv_qrcode = (TextView) getView().findViewById(R.id.tv_qrcode);
        tv_qrcode.setOnClickListener(this);

        ImageView iv_qrcode = (ImageView) getView().findViewById(R.id.iv_qrcode);
        iv_qrcode.setOnClickListener(this);

        TextView tv_title = (TextView) getView().findViewById(R.id.tv_title);
        tv_title.setText("邀请好友");

        // Asks the server for this user's totals. Gson maps the reply onto ClaimS2C.BrothersS2C,
        // and the views are touched only on the UI thread. A failure leaves the two counters as
        // the layout set them.
        new NetManager().brothers(UserInfoS2C.getUserId(),
                mActivity, new IHttpRequestCallback() {
                    @Override
                    public void onHttpSuccess(String responseString) {
                        Log.d("brothers", responseString);
                        final ClaimS2C.BrothersS2C brothersData = new Gson().fromJson(
                                responseString, ClaimS2C.BrothersS2C.class);

                        // A reply without a data object changes nothing on screen.
                        if (brothersData.data != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The view is gone when the user left before the reply.
                                    if (getView() == null) return;
                                    TextView tv_jiangli = (TextView) getView()
                                            .findViewById(R.id.tv_jiangli);
                                    tv_jiangli.setText(CommonUtils.convertmoney2str(brothersData.data.totalReward));

                                    TextView tv_tudi = (TextView) getView()
                                            .findViewById(R.id.tv_tudi);
                                    // Prefixing with an empty string turns the count into text, so
                                    // the CharSequence overload of setText is used.
                                    tv_tudi.setText("" + brothersData.data.apprentices);
                                }
                            });
                        }
                    }

                    @Override
                    public void onHttpFailure(int error) {
                    }
                });

        // init the invite ruls view.
        getView().findViewById(R.id.ll_rule1).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_rule2).setVisibility(View.GONE);
        getView().findViewById(R.id.ll_rule3).setVisibility(View.GONE);

        // The static rule rows from the layout stay hidden; the rules are instead built at run
        // time inside ll_rule.
        getView().findViewById(R.id.tv_rule1).setVisibility(View.GONE);
        getView().findViewById(R.id.tv_rule2).setVisibility(View.GONE);

        // show the saved rule first, then refresh it from the server.
        SharedPreferences mSharedPreferences = mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The default keeps mSavedRule non-null, so the later equalsIgnoreCase call in
        // save_display_rule cannot fail on a missing entry.
        mSavedRule = mSharedPreferences.getString(tag_rule, "");
        DisplayRule(mSavedRule);

        new NetManager();
        // The reply must be a JSON object with a non-empty "data" string; anything else is
        // ignored. A parse error is only printed, and the cached rule stays on screen.
        NetManager.get_Rule_ColorString(new IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String responseString) {
                try {
                    JSONObject jsonObject = new JSONObject(responseString);

                    if (jsonObject != null && jsonObject.has("data")) {
                        final String data = jsonObject.getString("data");
                        if (data != null && data.length() > 0) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getView() == null) return;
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

        LinearLayout ll_share = (LinearLayout) getView().findViewById(R.id.ll_share);
        ll_share.setBackgroundColor( mActivity.getResources().getColor(R.color.unselectionbg));
    }

    /**
     * The rule text loaded from preferences at startup; save_display_rule compares fresh server
     * text against it to decide whether to redraw.
     */
    private String mSavedRule;
    /**
     * Preference key for the cached rule text, used for both the read at startup and the write in
     * save_display_rule.
     */
    final String tag_rule = "ruletext";

    /**
     * Turns the server's data through CommonUtils.getString with "rule3.txt" into rule text. It
     * stores and redraws only when that text differs from the startup copy, ignoring letter case,
     * so a change in case alone is neither saved nor shown. commit writes to disk synchronously
     * before the redraw.
     */
    private void save_display_rule(String data) {
        // save to sharepreference
        String ruletext = CommonUtils.getString(mActivity, data, "rule3.txt");

        if (!mSavedRule.equalsIgnoreCase(ruletext)) {
            // save to the preference
            SharedPreferences mSharedPreferences = mActivity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = mSharedPreferences.edit();
            edit.putString(tag_rule, ruletext);
            edit.commit();

            // display the rule
            DisplayRule(ruletext);
        }
    }

    /**
     * Clears ll_rule first, so a redraw after the server refresh replaces the cached rows instead
     * of adding to them. Each piece between "<br>" separators then becomes one row, in order.
     */
    private void DisplayRule(String ruletext) {
        LinearLayout ll_rule = (LinearLayout) getView().findViewById(R.id.ll_rule);
        ll_rule.removeAllViews();

        String[] arr = ruletext.split("<br>");
        for (int index = 0; index < arr.length; ++index) {
            DisplayOneRule(arr[index]);
        }
    }

    /**
     * Chooses the row kind by a case-insensitive prefix. The length checks keep substring in range
     * and require at least one character after the prefix; any other text becomes one styled
     * TextView.
     */
    private void DisplayOneRule(String s) {
        s = s.trim(); // delete both sides' space char.

        if (s.length() > 10 && s.substring(0, 10).equalsIgnoreCase("<rowspace=")) {
            // like, <rowspace=16dp>
            displayrow(s);
        } else if (s.length() > 6 && s.substring(0, 6).equalsIgnoreCase("<line=")) {
            // like, <line=1dp>
            displayline(s);
        } else {
            // if exist, like, <font color=""></font> displayed.
            List<String> astr = new ArrayList<String>();
            List<String> achangestring = new ArrayList<String>();
            List<String> acolor = new ArrayList<String>();
            List<String> asize = new ArrayList<String>();

            // pos1 marks the first character not yet used. Each pass takes the plain text before
            // "<font" into astr, lets addcolor read the tag's attributes, and takes the text up to
            // "</font>" into achangestring. For "a<font color=red>b</font>c" this gives astr
            // ["a","c"] and achangestring ["b"].
            int pos1 = 0;
            for (int pos2 = s.indexOf("<font", pos1);  pos2 >= 0; pos2 = s.indexOf("<font", pos1)) {
                // process the front string of <font xxxx>
                String stemp = s.substring(pos1, pos2);
                addstring(stemp, astr);

                // parse the color in the font tag.
                pos2 = addcolor(s, pos2, acolor, asize);

                // </font>
                int pos3 = s.indexOf("</font>", pos2);
                // An unclosed font tag highlights the rest of the row. In that case no trailing
                // plain piece is added, so astr and achangestring end up the same size.
                if (pos3 < 0) {
                    pos3 = s.length();
                    stemp = s.substring(pos2, pos3);
                    addstring(stemp, achangestring);
                    DisplayTextViews(astr, achangestring, acolor, asize);
                    return;
                }

                // process the string in <font></font>
                stemp = s.substring(pos2, pos3);
                addstring(stemp, achangestring);

                // the next position in s.
                pos1 = pos3 + 7; // 7 is the string length of "</font>"
            }

            // The text after the last "</font>" (or the whole row if it has no tags) is the final
            // plain piece, leaving astr one longer than achangestring.
            addstring(s.substring(pos1, s.length()), astr);
            DisplayTextViews(astr, achangestring, acolor, asize);
            Log.i("rule","" + astr.size());
        }
    }

    /**
     * For "<rowspace=16dp>", '>' is at 14, so heights is "16dp", the unit is dp and h is 16. A '>'
     * before index 12 leaves fewer than two characters for the unit. Anything after the first '>'
     * is ignored.
     */
    private void displayrow(String s) {
        // like, <rowspace=16dp>
        int pos = s.indexOf('>');
        if (pos < 12) {
            return ; // error string, or no room for a height and its unit.
        }

        int h;
        String unit;
        String heights = s.substring(10, pos);
        int len = heights.length();
        if (heights.substring(len - 2, len).equalsIgnoreCase("px")) {
            unit = "px";
        } else if (heights.substring(len - 2, len).equalsIgnoreCase("dp")) {
            unit = "dp";
        } else {
            return ; // error string.
        }

        try {
            String temp = heights.substring(0, len-2);
            // A unit with no digits, such as "<rowspace=dp>", gives an empty number string;
            // Integer.valueOf throws, and the row is skipped.
            h = Integer.valueOf(temp);
        } catch (Exception e) {
            return ; // error string.
        }

        // Adds a blank spacer of that height, since only "line" views get a background.
        display_view("view", h, unit);
    }

    /**
     * Converts dp heights to pixels while px heights pass through as they are. Both spacers and
     * lines are inset 24dp on each side, and only the "line" type is painted with colorLine.
     */
    private void display_view(String view_type, int h, String unit) {
        LinearLayout ll_rule = (LinearLayout) getView().findViewById(R.id.ll_rule);

        if (unit.equalsIgnoreCase("dp")) {
            h = dp2px(h);
        }

        LinearLayout.LayoutParams lpRule = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h);
        lpRule.setMargins(dp2px(24), 0, dp2px(24), 0);

        View view = new View(mActivity);
        if (view_type.equalsIgnoreCase("line")) {
            view.setBackgroundColor(getResources().getColor(R.color.colorLine));
        }

        ll_rule.addView(view, lpRule);
    }

    /**
     * For "<line=1dp>", '>' is at 9, so heights is "1dp" and the line is 1dp high. A '>' before
     * index 8 leaves no room for a unit.
     */
    private void displayline(String s) {
        // like, <line=1dp>
        int pos = s.indexOf('>');
        if (pos < 8) {
            return ; // error string, or no room for a height and its unit.
        }

        int h;
        String unit;
        String heights = s.substring(6, pos);
        int len = heights.length();
        if (heights.substring(len - 2, len).equalsIgnoreCase("px")) {
            unit = "px";
        } else if (heights.substring(len - 2, len).equalsIgnoreCase("dp")) {
            unit = "dp";
        } else {
            return ; // error string.
        }

        try {
            String temp = heights.substring(0, len-2);
            h = Integer.valueOf(temp);
        } catch (Exception e) {
            return ; // error string.
        }

        display_view("line", h, unit);
    }

    /**
     * Builds one TextView for a row. It expects astr to be as long as achangestring, or one
     * longer, as DisplayOneRule produces. Using the "a", "b", "c" example, the loop builds "ab"
     * with start [1] and end [2], then "c" is appended, so only "b" is styled.
     */
    private void DisplayTextViews(List<String> astr, List<String> achangestring,
                                  List<String> acolor, List<String> asize) {
        LinearLayout ll_rule = (LinearLayout) getView().findViewById(R.id.ll_rule);

        List<Integer> astart = new ArrayList<Integer>();
        List<Integer> aend = new ArrayList<Integer>();

        String wholestring = "";
        int index;

        // astart records where each highlighted piece starts and aend where it ends, both as
        // offsets into the finished string, so the spans line up with the text.
        for (index = 0; index < achangestring.size(); ++index) {
            wholestring += astr.get(index);
            astart.add(wholestring.length());

            wholestring += achangestring.get(index);
            aend.add(wholestring.length());
        }

        // Adds the trailing plain piece that has no highlighted partner.
        if (astr.size() > achangestring.size()) {
            wholestring += astr.get(astr.size() - 1);
        }

        LinearLayout.LayoutParams lpRule = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvRule = new TextView(mActivity);
        tvRule.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvRule.setGravity(Gravity.CENTER_VERTICAL);

        Spannable sText = new SpannableString(wholestring);
        for (index = 0; index < achangestring.size(); ++index) {
            int start = astart.get(index);
            int end = aend.get(index);

            String colorstring = acolor.get(index);
            // An empty color falls back to the default highlight color. The value goes straight to
            // Color.parseColor, so it must be in a form that method accepts.
            if (colorstring!= null && colorstring.length() > 0) {
                sText.setSpan(new ForegroundColorSpan(Color.parseColor(colorstring)), start, end, 0);
            } else {
                sText.setSpan(new ForegroundColorSpan(Color.parseColor("#ff7700")), start, end, 0);
            }

            String sizestring = asize.get(index);
            if (sizestring != null && sizestring.length() > 0) {
                // AbsoluteSizeSpan takes pixels here, so the size digits are scaled through sp2px.
                // The default of 14sp equals the view's base text size, so a tag with no size only
                // changes the colour.
                sText.setSpan(new AbsoluteSizeSpan(sp2px(mActivity,
                        Integer.valueOf(sizestring))), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                sText.setSpan(new AbsoluteSizeSpan(sp2px(mActivity, 14)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        tvRule.setText(sText);
        lpRule.setMargins(dp2px(24), dp2px(4), dp2px(24), dp2px(4));
        ll_rule.addView(tvRule, lpRule);
    }

    /**
     * scaledDensity includes the user's font-size setting, and adding 0.5 rounds to the nearest
     * pixel; for example 14sp at 2.75 gives 38.5 + 0.5 = 39.
     */
    private int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Reads one font tag starting at pos and adds exactly one entry to each of acolor and asize,
     * keeping them aligned with achangestring. For "<font color=\"#ff0000\" size=\"20\">", colour
     * becomes "#ff0000" and size "20". It returns the index just after '>'. Without a '>', it
     * returns s.length, so the caller finds no "</font>" and treats the row as unclosed.
     */
    private int addcolor(String s, int pos, List<String> acolor, List<String> asize) {
        if (s.substring(pos, pos+5).equalsIgnoreCase("<font")) {
            int pos2 = s.length();

            int pos3 = s.indexOf(">", pos);
            if (pos3 < 0) {
                acolor.add("");
                asize.add("");
                pos = s.length();
            } else {
                String colors = "";
                String sizes = "";

                int pos1 = s.indexOf("color=", pos);
                pos2 = s.indexOf("size=", pos);

                // An attribute only counts when it appears before the closing '>', so attributes
                // in a later tag are ignored. Each value is read without its quotes up to the first
                // space, and the size keeps only its leading digits, so "20sp" gives "20".
                if (pos1 >= 0 && pos1 <= pos3) {
                    colors = s.substring(pos1+6, pos3).replace("\"", "").trim().split(" ")[0];
                }

                if (pos2 >= 0 && pos2 <= pos3) {
                    sizes = s.substring(pos2+5, pos3).replace("\"", "");
                }

                acolor.add(colors);
                asize.add(parsesize(sizes).replaceAll("\\D.*", ""));

                pos = pos3 + 1;
            }
        }

        return pos;
    }

    /**
     * Cuts the size text at the first space, or at the first '>' when that comes before the space;
     * for example "20 x" gives "20". A '>' at index 0 is never used as the cut point.
     */
    private String parsesize(String sizes) {
        int pos1 = sizes.indexOf(' ');
        int pos2 = sizes.indexOf('>');
        if (pos1 < 0) {
            if (pos2 > 0) {
                sizes = sizes.substring(0, pos2);
            }
        } else {
            if (pos2 > pos1) {
                sizes = sizes.substring(0, pos1);
            } else if (pos2 > 0) {
                sizes = sizes.substring(0, pos2);
            } else { // a error formated string
                sizes = sizes.substring(0, pos1);
            }
        }

        return sizes;
    }

    /**
     * Entity names are matched with or without their trailing semicolon, so "&gt;" becomes ">".
     */
    private void addstring(String substring, List<String> astr) {
        // Entities are decoded only after the tag search has run on the raw row, so an escaped
        // "&lt;font" in the text never starts a tag.
        substring = substring.replaceAll("&gt;?", ">");
        substring = substring.replaceAll("&lt;?", "<");
        substring = substring.replaceAll("&nbsp;?", " ");

        astr.add(substring);
    }

    /**
     * Truncates instead of rounding: 24dp at density 2.625 gives 63 pixels, and 1dp at 0.75 gives
     * 0.
     */
    private int dp2px(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        int px = (int) (dp * scale);
        return px;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_share_new, container, false);
    }

    /**
     * Each share, copy and QR action has an image and a text view that share the same handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_copy:
            case R.id.iv_copy: {
                // The copied message combines the invite code, the reward amount formatted by
                // convertmoney2str, and the invite link from shareUrl.
                float money = AwardS2C.getInstance().bind_invite_code;
                String inviteText = "新用户填邀请码  " + UserInfoS2C.getMyCode() + "  领"
                        + CommonUtils.convertmoney2str(money) + "元 "
                        + shareUrl();

                copyInviteCode(inviteText);
            }

                break;

            case R.id.tv_qrcode:
            case R.id.iv_qrcode:
                // The QR popup encodes the same link that the copied message carries, anchored on
                // ll_qrcode_base.
                PopupManager.qrcode_show(mActivity,
                        getView().findViewById(R.id.ll_qrcode_base), shareUrl());
                break;

            case R.id.tv_share_qq:
            case R.id.iv_share_qq:
                ShareActivity.shareToQQ(mActivity);
                break;

            case R.id.tv_share_qq_zone:
            case R.id.iv_share_qq_zone:
                ShareActivity.qqQzoneShare(mActivity);
                break;

            case R.id.tv_share_weixin_friends:
            case R.id.iv_share_weixin_friends:
                ShareActivity.ShareWXFriends(mActivity, ShareActivity.SHARE_FRIENDS);
                break;

            case R.id.tv_share_weixin_moments:
            case R.id.iv_share_weixin_moments:
                ShareActivity.ShareWXFriends(mActivity, ShareActivity.SHARE_MOMENTS);
                break;

            case R.id.ll_jiangli:
            // Tapping either counter opens SearchActivity.
            case R.id.ll_tudi: {
                Intent intent = new Intent(mActivity, SearchActivity.class);
                startActivity(intent);
            }
            break;

            case R.id.ll_sharetitle:
                // Tapping the title copies the bare code without the message or link.
                copyInviteCode(UserInfoS2C.getMyCode());
                break;

            default:
                break;
        }
    }

    /**
     * Replaces the clipboard with a plain-text clip that has a null label, then confirms with a
     * long toast.
     */
    public void copyInviteCode(String copyText) {
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, copyText );
        clipboard.setPrimaryClip(clipData);
        Toast.makeText(mActivity, "复制成功，可以发给朋友们了。", Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the invite link by appending the user id as the id query parameter; the copy and QR
     * actions both use it.
     */
    String shareUrl() {
        return "http://10.0.1.202:3000/invite.html?id=" + UserInfoS2C.getUserId();
    }

}
