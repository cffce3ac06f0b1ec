/*
 * Tests the login screen's two paths under Robolectric. In the first, submit starts a WeChat
 * login, and a bind completed while the screen is paused moves it on to the result screen. In the
 * second, a user already bound when the screen opened stays on it until cancel. Both paths use a
 * pause and resume cycle on the controller so the screen checks the binding again.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.selsafen.biaoqing.network.CommonUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class LoginActivityTest extends AppTest {

    /** J20: submit starts the WeChat login; back after the bind, the result screen; its submit goes home. */
    @Test
    public void loginThenBindOpensResultWhichRefreshesAndGoesHome() throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity page = c.get();
        // Cleared so the log check below only sees the SDK request made by this click.
        ShadowLog.clear();
        page.findViewById(R.id.btn_submit).performClick();
        // The real WeChat SDK was asked (and refuses here: no WeChat app).
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").toString().contains("sendReq"));
        // Resuming before any bind leaves the screen open.
        c.pause().resume();
        assertFalse(page.isFinishing());

        login(page, "demo-wx-code");
        // After the bind, resuming finishes the screen and starts LoginResultActivity.
        c.pause().resume();
        assertTrue(page.isFinishing());
        assertEquals(LoginResultActivity.class.getName(), next(page).getComponent().getClassName());

        LoginResultActivity result = start(LoginResultActivity.class, null);
        result.findViewById(R.id.btn_submit).performClick();
        // The result's submit sends two broadcasts in order: a refresh limited to the main frame,
        // then a tab change to index 0.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("TASK_FINISH_REFRESH", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("onlymainframe", false));
        assertEquals(CommonUtils.Action_ChangeTab, sent.get(1).getAction());
        assertEquals(0, sent.get(1).getIntExtra("changetab", -1));
        assertTrue(result.isFinishing());
    }

    /** A user bound before the screen opened stays on it until submit; cancel closes it. */
    @Test
    public void boundBeforeSubmitStaysAndCancelCloses() throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        login(c.get(), "demo-wx-code");
        c.pause().resume();
        assertFalse(c.get().isFinishing());
        // Nothing is started here, unlike the first test where submit came before the bind.
        assertNull(next(c.get()));
        c.get().findViewById(R.id.btn_cancel).performClick();
        assertTrue(c.get().isFinishing());
    }
}
