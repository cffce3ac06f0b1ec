/*
 * Drives the invite-code screen under Robolectric against the backend used in these tests. One
 * test follows the success path: the tab host loads the reward, the code is submitted, the result
 * screen opens, and the app returns to the first tab. The other test checks each refusal toast.
 * The shared submit helper types a code, taps submit and waits until a toast appears or the page
 * finishes. clearAward empties the cached AwardS2C instance before each test, so the reward text
 * comes only from what the current test loads.
 */
package cn.selsafen.biaoqing;

import static cn.selsafen.biaoqing.ShareActivityTest.NO_WX;
import static cn.selsafen.biaoqing.ShareActivityTest.tapToasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.jsondata.AwardS2C;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.NetManager;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class InvitecodeActivityTest extends AppTest {

    @Before
    public void clearAward() throws Exception {
        // Nulling the static instance stops a reward loaded by an earlier test from satisfying the
        // bind_invite_code wait or the reward text check.
        setStatic(AwardS2C.class, "instance", null);
    }

    /** Types the code, taps submit and waits for the answer; the toast shown, if any. */
    static String submit(final InvitecodeActivity page, String code) throws Exception {
        // Reset first so the wait below can only be ended by a toast raised by this submission,
        // not one left over from before.
        ShadowToast.reset();
        ((EditText) page.findViewById(R.id.edt_name_ali)).setText(code);
        page.findViewById(R.id.btn_submit).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Either condition ends the wait, because a successful submission finishes the
                // page instead of toasting.
                return ShadowToast.getTextOfLatestToast() != null || page.isFinishing();
            }
        });
        // Whatever the answer, the button must be enabled again afterwards; the first test shows
        // it is disabled while the request is pending.
        assertTrue(page.findViewById(R.id.btn_submit).isEnabled());
        return ShadowToast.getTextOfLatestToast();
    }

    /** J19: the tab host loads the reward, a good code opens the result, which shares and goes home. */
    @Test
    public void goodCodeOpensResultWhichSharesAndReturnsToFirstTab() throws Exception {
        initFresco();
        login(Robolectric.buildActivity(LoginActivity.class).get(), "new-wx-code");
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
        // The wait below expects the award to have arrived after this tap on the tab host.
        tabs.get().findViewById(R.id.hottest_layout).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AwardS2C.getInstance().bind_invite_code > 0;
            }
        });

        InvitecodeActivity page = start(InvitecodeActivity.class, null);
        // The reward text is built from the award loaded above, which is why that load had to
        // finish before the page starts.
        assertEquals("提交后可领0.5元现金哦～", ((TextView) page.findViewById(R.id.tv_award)).getText().toString());
        ((EditText) page.findViewById(R.id.edt_name_ali)).setText(" BQ1001 ");
        // The code is typed with surrounding spaces, yet the backend hit asserted below carries
        // code=BQ1001, so the text is trimmed before sending.
        page.findViewById(R.id.btn_submit).performClick();
        // Checked right after the click and before any reply, so the button is off while the
        // request is in flight.
        assertFalse(page.findViewById(R.id.btn_submit).isEnabled());
        final InvitecodeActivity sent = page;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sent.isFinishing();
            }
        });
        // The userId in the expected hit is read after login, so the request carries the logged-in
        // user's id.
        assertTrue(backend.hits().contains("invitecode?code=BQ1001&userId=" + UserInfoS2C.getUserId()));
        assertEquals(InvitecodeResultActivity.class.getName(), next(page).getComponent().getClassName());

        InvitecodeResultActivity result = start(InvitecodeResultActivity.class, null);
        // Both share buttons toast NO_WX because no WeChat app is present here.
        assertEquals(Arrays.asList(NO_WX, NO_WX), tapToasts(result, R.id.iv_share_weixin_friends, R.id.iv_share_weixin_moments));
        result.findViewById(R.id.btn_submit).performClick();
        assertTrue(result.isFinishing());
        // Runs pending main-looper work so whatever the result's submit posted is handled before
        // the tab host resumes.
        shadowOf(Looper.getMainLooper()).idle();
        // Pause and resume let the tab host apply the change; afterwards the main tab is selected
        // and the hottest tab, opened earlier, is not.
        tabs.pause().resume();
        assertTrue(tabs.get().findViewById(R.id.iv_main).isSelected());
        assertFalse(tabs.get().findViewById(R.id.iv_hottest).isSelected());
    }

    /** Empty code refused; errcodes 10016, 10017, 10018, others with or without a message; a failed request. */
    @Test
    public void refusalsAndErrorsGiveTheirToasts() throws Exception {
        InvitecodeActivity page = start(InvitecodeActivity.class, null);
        // Spaces-only input counts as empty, and the empty hit list shows nothing was sent.
        assertEquals("请输入邀请码！", submit(page, "   "));
        assertTrue(backend.hits().isEmpty());
        // Nobody is logged in yet, so a non-blank code is refused for lack of a WeChat binding.
        assertEquals("请先绑定微信！", submit(page, "BQ1001"));

        login(page, "new-wx-code");
        // BQ9999 matches no user on the backend, hence the no-match toast.
        assertEquals("邀请码错误，该邀请码没有匹配到正确的用户！", submit(page, "BQ9999"));
        // Loading user 1002's info switches the current user; the wait confirms the switch before
        // the next submit, which this user is told has already been done.
        NetManager.getUserinfo("1002", page);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return UserInfoS2C.getUserId().equals("1002");
            }
        });
        assertEquals("您已经输入过邀请码了！", submit(page, "BQ1001"));
        // A refusal leaves the page open.
        assertFalse(page.isFinishing());

        // Calling the callback directly covers an error code the backend never sends: without a
        // message the toast names the code, with one the message is shown as is.
        page.onHttprequestReturn(1, 10099, null);
        assertEquals("邀请码未知错误，错误code=10099", ShadowToast.getTextOfLatestToast());
        page.onHttprequestReturn(1, 10099, "稍后再试");
        assertEquals("稍后再试", ShadowToast.getTextOfLatestToast());

        // Nothing listens on port 1 of localhost, so the request fails and the toast reports code
        // -1.
        NetManager.SERVER = "http://127.0.0.1:1/";
        assertEquals("输入邀请码错误，错误code=-1", submit(page, "BQ1001"));
    }
}
