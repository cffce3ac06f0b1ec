/*
 * Tests the invite page, and through shared helpers also checks the rule rendering of
 * ShareIncomeActivity. A rule is an HTML-like string kept under ruletext in the userInfo
 * preferences. saveRule stores one before a screen starts, and rows and row flatten what the
 * screen drew into comparable strings: each non-empty text row followed by its coloured runs.
 * tapToasts records the toast of each tap in order. The sibling share tests import these helpers
 * and the two toast texts.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.SearchActivity;
import cn.selsafen.biaoqing.network.NetManager;
import cn.selsafen.biaoqing.test.ShareActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ShareActivityTest extends AppTest {
    /**
     * Toast texts expected when a share target's client is not installed; the other share tests
     * reuse them.
     */
    static final String NO_WX = "您还未安装微信客户端！";
    static final String NO_QQ = "QQ不可用";

    /**
     * commit writes synchronously, so the rule is stored before the next screen under test starts
     * and reads it.
     */
    static void saveRule(String rule) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putString("ruletext", rule).commit();
    }

    /**
     * Gives null when no rule has been saved.
     */
    static String savedRule(Activity a) {
        return a.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("ruletext", null);
    }

    /** Each rule row as "text" plus its coloured runs as "[start-end #rrggbb]". */
    static List<String> rows(Activity a) {
        List<String> out = new ArrayList<String>();
        ViewGroup rule = (ViewGroup) a.findViewById(R.id.ll_rule);
        for (int i = 0; i < rule.getChildCount(); i++) {
            View v = rule.getChildAt(i);
            // Only non-empty TextViews count, so spacer and line views are skipped and the row
            // indexes used by the tests count text rows only.
            if (v instanceof TextView && ((TextView) v).length() > 0) out.add(row((TextView) v));
        }
        return out;
    }

    static String row(TextView v) {
        Spanned text = (Spanned) v.getText();
        String row = text.toString();
        for (ForegroundColorSpan s : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Masking with 0xffffff drops the alpha so each colour prints as six hex digits. For
            // example, opaque green 0xff00ff00 prints #00ff00, so a green span over characters 4
            // to 8 of "old rule" reads [4-8 #00ff00].
            row += String.format("[%d-%d #%06x]", text.getSpanStart(s), text.getSpanEnd(s), s.getForegroundColor() & 0xffffff);
        }
        return row;
    }

    /** Taps each view in turn; the toast each tap showed (null for none). */
    static List<String> tapToasts(Activity a, int... ids) {
        List<String> out = new ArrayList<String>();
        for (int id : ids) {
            // Reset before each tap so that a tap showing no toast yields null rather than the
            // previous tap's text.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            out.add(ShadowToast.getTextOfLatestToast());
        }
        return out;
    }

    /** J16: totals from the backend, saved rule at once then the backend's, four shares, copy, counters. */
    @Test
    public void invitePageShowsTotalsRulesSharesAndCopiesLink() throws Exception {
        // Logs in through a throwaway activity so that a user exists before the page starts.
        login(Robolectric.buildActivity(Activity.class).get(), "demo-wx-code");
        saveRule("old <font color=#00ff00>rule</font>");
        final ShareActivity page = Robolectric.buildActivity(ShareActivity.class).create().get();
        // Right after create, before any reply, the page shows the saved rule as one row, "old
        // rule", with "rule" in green.
        assertEquals(Arrays.asList("old rule[4-8 #00ff00]"), rows(page));

        // Waits for two replies: the served rule, which has six text rows, and the invitee count
        // of 1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(page).size() == 6 && "1".equals(((TextView) page.findViewById(R.id.tv_tudi)).getText().toString());
            }
        });
        assertEquals("1.00", ((TextView) page.findViewById(R.id.tv_jiangli)).getText().toString());
        assertEquals("2、好友填写邀请码即得0.5元现金[11-15 #ff7700]", rows(page).get(3));
        assertEquals("3、奖励可在我的收入中提现[6-10 #3399ff]", rows(page).get(5));
        // The served rule also replaces the saved one in preferences, so the next start shows it
        // at once.
        assertTrue(savedRule(page).startsWith("<rowspace=8dp><br>1、"));

        // With neither client installed, each of the four share buttons only toasts, two of one
        // text and two of the other.
        assertEquals(Arrays.asList(NO_WX, NO_WX, NO_QQ, NO_QQ), tapToasts(page, R.id.iv_share_weixin_friends,
                R.id.iv_share_weixin_moments, R.id.iv_share_qq, R.id.iv_share_qq_zone));

        page.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://203.0.113.20:3000/invite.html?id=1001", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // Both counter rows open the same next screen.
        for (int id : new int[]{R.id.ll_jiangli, R.id.ll_tudi}) {
            page.findViewById(id).performClick();
            assertEquals(SearchActivity.class.getName(), next(page).getComponent().getClassName());
        }
    }

    /** The rule parsers of both screens: colours, the default colour, entities, an unclosed tag, rows. */
    @Test
    public void ruleRowsFollowFontTagsEntitiesAndUnclosedTag() {
        // Points requests at a closed local port so that no served rule can replace the saved one
        // while rows are read.
        NetManager.SERVER = "http://127.0.0.1:1/";
        saveRule("a<font color=#00ff00>b</font>c&gt;d&nbsp;e<br><font>x</font> color=red<br>p<font color=#0000ff>q r");
        // Traced: "a", green "b", "c", "&gt;" as ">", "d", "&nbsp;" as a space, then "e" give
        // "abc>d e" with b at 1-2. After <br>, a font tag with no colour gives x the default
        // orange at 0-1, and " color=red" outside any tag stays text. The last tag is never
        // closed, so its blue runs to the row's end, 1-4.
        List<String> expected = Arrays.asList("abc>d e[1-2 #00ff00]", "x color=red[0-1 #ff7700]", "pq r[1-4 #0000ff]");
        assertEquals(expected, rows(start(ShareActivity.class, null)));
        // The same rule must give the same rows on both screens.
        assertEquals(expected, rows(start(ShareIncomeActivity.class, null)));
    }

    /** Both screens read a font colour written in quotes, with spaces, or before another attribute. */
    @Test
    public void quotedAndSpacedColoursAreRead() {
        NetManager.SERVER = "http://127.0.0.1:1/";
        // Three spellings: a quoted value, a value followed by another attribute, and a value with
        // a space before ">". Each colours one letter, b, c and d, at 1-2, 2-3 and 3-4.
        saveRule("a<font color=\"#00ff00\">b</font><font color=#0000ff size=16>c</font><font color=#ff0000 >d</font>");
        List<String> expected = Arrays.asList("abcd[1-2 #00ff00][2-3 #0000ff][3-4 #ff0000]");
        assertEquals(expected, rows(start(ShareActivity.class, null)));
        assertEquals(expected, rows(start(ShareIncomeActivity.class, null)));
    }
}
