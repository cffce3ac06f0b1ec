/*
 * Drives the settings screen under Robolectric in two tests. The first reaches settings from the
 * me tab of a logged-in TabActivity, then checks the version label and both buttons of the
 * quit-account dialog. It builds its own state first: a login, the me tab opened, and favourite
 * emoticon 7 loaded. That state is what lets the test see quitting clear the user and favourites
 * on the tabs, which stay alive behind settings. The second test checks the update query against a
 * raised installed version name, and checks the two rows that only toast.
 */
package cn.selsafen.biaoqing;

import static cn.selsafen.biaoqing.InformationFragmentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.SetActivity;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.jsondata.FavoriteTable;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SetActivityTest extends AppTest {

    /**
     * Clicks the quit button and returns the latest dialog, so call it right after the click that
     * should open one; the first test calls it once for cancel and once for OK.
     */
    private static AlertDialog askQuit(SetActivity set) {
        set.findViewById(R.id.btn_quitaccount).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** J14: version label; quit asks, cancel only closes the dialog, OK clears the user and logs the me tab out. */
    @Test
    public void settingsShowVersionAndQuitTheAccount() throws Exception {
        initFresco();
        final TabActivity tabs = start(TabActivity.class, null);
        login(tabs, "demo-wx-code");
        tabs.findViewById(R.id.information_layout).performClick();
        // The favourite table must hold emoticon 7 and the grid must be shown before quitting,
        // else the later check that quitting clears them would pass without proving anything.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FavoriteTable.FindEmotion("7") && shown(tabs, R.id.gv_emoticon);
            }
        });

        InformationFragmentTest.me(tabs).findViewById(R.id.rl_setting).performClick();
        // next(tabs) is the intent the settings row fired, so the settings screen starts from the
        // same intent the app built.
        SetActivity set = start(SetActivity.class, next(tabs));
        assertEquals("当前版本1.0.2", ((TextView) set.findViewById(R.id.tv_versionname)).getText().toString());

        AlertDialog ask = askQuit(set);
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs whatever the button click posted, such as the dialog's
        // dismissal, before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel must neither leave the dialog up nor finish the screen, and the stored user and
        // the user-info row must both survive it.
        assertFalse(ask.isShowing() || set.isFinishing());
        assertTrue(UserInfoS2C.hasUser() && shown(tabs, R.id.rl_user_info));

        askQuit(set).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(set.isFinishing());
        // OK clears both the stored user and favourite emoticon 7, and the me tab switches to its
        // login layout and hides the user row and the grid.
        assertFalse(UserInfoS2C.hasUser() || FavoriteTable.FindEmotion("7"));
        assertTrue(shown(tabs, R.id.ll_login));
        assertFalse(shown(tabs, R.id.rl_user_info) || shown(tabs, R.id.gv_emoticon));
    }

    /** J14: check for update says "latest" when the app is; about and clear cache are not implemented. */
    @Test
    public void settingsRowsWithoutAnUpdateOrACase() throws Exception {
        // The installed version name is raised to 1.0.3 before the screen starts, so the update
        // query must carry that name rather than a fixed one.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.3";
        SetActivity set = start(SetActivity.class, null);
        set.findViewById(R.id.btn_checkversion).performClick();
        // The update check answers asynchronously, so the test polls until the up-to-date toast
        // appears instead of asserting at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The backend's request log proves that the query sent the installed version name.
        assertTrue(backend.hits().toString().contains("queryversion?version=1.0.3"));

        set.findViewById(R.id.btn_about).performClick();
        assertEquals("功能未实现！", ShadowToast.getTextOfLatestToast());
        // Reset between the two taps so the next assertion reads the cache row's toast, not the
        // about row's toast left over.
        ShadowToast.reset();
        set.findViewById(R.id.btn_cache_delete).performClick();
        assertEquals("功能未实现！", ShadowToast.getTextOfLatestToast());
    }
}
