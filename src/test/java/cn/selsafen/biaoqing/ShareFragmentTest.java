/*
 * Tests ShareFragment, the invite panel, hosted inside a TabActivity. rule() extends
 * ShareActivityTest.row: it also records non-text children of the rule layout as spacers or lines
 * with their pixel height, and it appends each size span. The tests cover the invite code, the
 * counters and the served rule, and both clipboard copies. They also cover a QR popup whose bitmap
 * ZXing decodes back into the invite link, the rule's spacing, line and size tags, and replies
 * that arrive after the fragment was removed.
 */
package cn.selsafen.biaoqing;

import static cn.selsafen.biaoqing.ShareActivityTest.NO_QQ;
import static cn.selsafen.biaoqing.ShareActivityTest.NO_WX;
import static cn.selsafen.biaoqing.ShareActivityTest.saveRule;
import static cn.selsafen.biaoqing.ShareActivityTest.tapToasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.selsafen.biaoqing.comsg.ShareFragment;
import cn.selsafen.biaoqing.emoticon.SearchActivity;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.jsondata.AwardS2C;
import cn.selsafen.biaoqing.network.NetManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ShareFragmentTest extends AppTest {
    /**
     * Invite link for user 1001; it must appear in the copy text, in the popup label and in the
     * decoded QR.
     */
    static final String LINK = "http://10.0.1.202:3000/invite.html?id=1001";

    @Before
    public void clearAward() throws Exception {
        // Nulls the cached award singleton by reflection; otherwise a bind_invite_code left by an
        // earlier test would end the first test's wait before its own reply arrived.
        setStatic(AwardS2C.class, "instance", null);
    }

    /** ShareFragment added to the tab host's content, the way a hosting screen would. */
    TabActivity host;

    View fragment() {
        // Starts a fresh TabActivity on each call and adds the fragment with commitNow, so its
        // view exists on return; host keeps the activity for the clipboard and popup checks.
        initFresco();
        host = start(TabActivity.class, null);
        ShareFragment f = new ShareFragment();
        host.getFragmentManager().beginTransaction().add(R.id.content, f).commitNow();
        return f.getView();
    }

    /** ll_rule's children: spacers and lines with their height, text rows with colours and {sizes}. */
    static List<String> rule(View root) {
        List<String> out = new ArrayList<String>();
        ViewGroup rule = (ViewGroup) root.findViewById(R.id.ll_rule);
        for (int i = 0; i < rule.getChildCount(); i++) {
            View v = rule.getChildAt(i);
            if (!(v instanceof TextView)) {
                // A spacer has no background and a line has one. The number is the layout height
                // in pixels, so density matters: 8dp at hdpi (1.5x) prints 12.
                out.add((v.getBackground() == null ? "space " : "line ") + v.getLayoutParams().height);
                continue;
            }
            String row = ShareActivityTest.row((TextView) v);
            Spanned text = (Spanned) ((TextView) v).getText();
            for (AbsoluteSizeSpan s : text.getSpans(0, text.length(), AbsoluteSizeSpan.class)) {
                // Sizes print in pixels as the span holds them, so 20 at hdpi prints {30}.
                row += "{" + s.getSize() + "}";
            }
            out.add(row);
        }
        return out;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String clip(Activity a) {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    static String decodeQr(Bitmap bm) throws Exception {
        // Copies the ARGB pixels row by row, with stride equal to the width, then lets ZXing
        // binarise and decode them; decode throws if it finds no QR code.
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
    }

    /** J18: code, totals, served rules, both copies, the QR popup, four shares, counters. */
    @Test
    public void inviteFragmentShowsCodeRulesCopiesQrAndShares() throws Exception {
        login(Robolectric.buildActivity(Activity.class).get(), "demo-wx-code");
        final View view = fragment();
        assertEquals("BQ1001", text(view, R.id.tv_mycode));
        // Waits for three separate replies: the invitee count, the six-child rule, and the award
        // data that sets bind_invite_code.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(view, R.id.tv_tudi).equals("1") && rule(view).size() == 6
                        && AwardS2C.getInstance().bind_invite_code > 0;
            }
        });
        assertEquals("1.00", text(view, R.id.tv_jiangli));
        // At the default density 1dp and 1sp equal 1px, so the served rule's 8dp spaces, 1px line
        // and row sizes 16, 14 and 15 read as written.
        assertEquals(Arrays.asList("space 8", "1、好友填写您的邀请码，您可获得1.0元奖励[16-20 #ff7700]{16}", "line 1",
                "2、好友填写邀请码即得0.5元现金[11-15 #ff7700]{14}", "space 8", "3、奖励可在我的收入中提现[6-10 #3399ff]{15}"), rule(view));

        view.findViewById(R.id.btn_copy).performClick();
        // The copy button copies a sentence with the code, the amount and the link, while the
        // title row copies only the bare code.
        assertEquals("新用户填邀请码  BQ1001  领0.50元 " + LINK, clip(host));
        view.findViewById(R.id.ll_sharetitle).performClick();
        assertEquals("BQ1001", clip(host));

        // The QR popup shows the link both as text and as a code, and tapping its content view
        // closes it.
        view.findViewById(R.id.tv_qrcode).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View qr = popup.getContentView();
        assertEquals(LINK, text(qr, R.id.tv_qrtext));
        assertEquals(LINK, decodeQr(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap()));
        qr.performClick();
        assertFalse(popup.isShowing());

        // Here the moments and zone targets are the text ids, not the image ids the activity uses.
        assertEquals(Arrays.asList(NO_WX, NO_WX, NO_QQ, NO_QQ), tapToasts(host, R.id.iv_share_weixin_friends,
                R.id.tv_share_weixin_moments, R.id.iv_share_qq, R.id.tv_share_qq_zone));
        view.findViewById(R.id.ll_tudi).performClick();
        assertEquals(SearchActivity.class.getName(), next(host).getComponent().getClassName());
    }

    /** Row spaces and lines in dp or px (bad ones add nothing), font sizes in sp, &lt;, an unclosed tag. */
    @Test
    @Config(qualifiers = "hdpi")
    public void ruleTagsGiveSpacesLinesSizesAndColours() {
        NetManager.SERVER = "http://127.0.0.1:1/";
        // Traced at hdpi: 8dp gives space 12, 8px stays 8, and a 2dp line gives 3. The em unit and
        // the non-number xdp add no view, and "<line=" without ">" stays as text. Size 20 becomes
        // {30}, and the unclosed blue tag's row gets {21}, which is 14 scaled by 1.5.
        saveRule("<rowspace=8dp><br><rowspace=8px><br> <line=2dp> <br><rowspace=8em><br><line=xdp><br><line=<br>"
                + "a<font size=20 color=#00ff00>b</font>&lt;c<br>p<font color=#0000ff>q r");
        assertEquals(Arrays.asList("space 12", "space 8", "line 3", "<line=", "ab<c[1-2 #00ff00]{30}", "pq r[1-4 #0000ff]{21}"),
                rule(fragment()));
    }

    /** Empty row space and line heights add nothing; quoted or unit-carrying sizes and quoted colours are read. */
    @Test
    public void emptyHeightsQuotedValuesAndSizeUnits() {
        NetManager.SERVER = "http://127.0.0.1:1/";
        // The empty heights add no view at all, so the first child is already a text row. A quoted
        // size, an sp unit and quoted colours are all read, and at the default density 16sp stays
        // {16}.
        saveRule("<rowspace=><br><line=><br>a<font size=\"20\" color=\"#00ff00\">b</font><br>p<font size=16sp color=#0000ff >q");
        assertEquals(Arrays.asList("ab[1-2 #00ff00]{20}", "pq[1-2 #0000ff]{16}"), rule(fragment()));
    }

    /** Leaving before the counters and the rule arrive: the late replies find no view and are dropped. */
    @Test
    public void repliesAfterLeavingAreDropped() throws Exception {
        login(Robolectric.buildActivity(Activity.class).get(), "demo-wx-code");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Snapshot of the live threads, so the wait below can single out threads started
        // afterwards.
        final Set<Thread> before = Thread.getAllStackTraces().keySet();
        ShareFragment f = new ShareFragment();
        screen.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // The fragment is removed right after it is added, so its counter and rule requests are
        // still pending when it has no view.
        screen.getFragmentManager().beginTransaction().remove(f).commitNow();
        // Waits until every thread started after the snapshot that still has a default "Thread-"
        // name has ended.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (!before.contains(t) && t.getName().startsWith("Thread-")) return false;
                }
                return true;
            }
        });
        // Runs the replies posted to the main thread; the test fails if handling them without a
        // view throws.
        shadowOf(Looper.getMainLooper()).idle();
        // The request log shows both requests were sent, so their replies came late rather than
        // never.
        assertTrue(backend.hits().toString().contains("brothers?userId=1001"));
        assertTrue(backend.hits().toString().contains("get_Rule_ColorString"));
    }
}
