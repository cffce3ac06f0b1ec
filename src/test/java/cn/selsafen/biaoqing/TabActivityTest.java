/*
 * Tests TabActivity's four tabs, its double-back exit and its change-tab broadcast receiver.
 * shown() names the one visible fragment, and assertTab checks that only the given icon and text
 * are selected. In the exit test the third back reaches System.exit under a SecurityManager that
 * turns exit into an exception, so the test JVM keeps running. The last test checks that
 * destroying the activity unregisters the broadcast receiver.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.InformationFragment;
import cn.selsafen.biaoqing.emoticon.MainWXFragment;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.network.CommonUtils;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TabActivityTest extends AppTest {

    /** The one fragment the user sees, named by its class or, for the two lists, by its title. */
    private static String shown(TabActivity tabs) {
        // Returns at the first visible fragment. title is only used for the two list tabs, which
        // are told apart by title text, so it may be null for the other two.
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f.isVisible()) {
                TextView title = (TextView) f.getView().findViewById(R.id.tv_home_title);
                return f instanceof MainWXFragment || f instanceof InformationFragment
                        ? f.getClass().getSimpleName() : title.getText().toString();
            }
        }
        return null;
    }

    private static void assertTab(TabActivity tabs, int icon, int text) {
        int[] ids = {R.id.iv_main, R.id.tv_main, R.id.iv_hottest, R.id.tv_hottest, R.id.iv_newest, R.id.tv_newest,
                R.id.iv_information, R.id.tv_information};
        for (int id : ids) {
            // Each of the eight views must be selected exactly when it is the given icon or text,
            // so a second selected tab also fails.
            assertEquals(id == icon || id == text, tabs.findViewById(id).isSelected());
        }
    }

    /** J2: each tab shows its own fragment and marks its icon and text; the change-tab broadcast picks hottest. */
    @Test
    public void tabsSwitchAndChangeTabBroadcastSelectsHottest() {
        initFresco();
        TabActivity tabs = start(TabActivity.class, new Intent(app, TabActivity.class));
        assertTab(tabs, R.id.iv_main, R.id.tv_main);
        assertEquals("MainWXFragment", shown(tabs));

        tabs.findViewById(R.id.newest_layout).performClick();
        // Idle so that work posted by the click has run before the selection and the fragment are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(tabs, R.id.iv_newest, R.id.tv_newest);
        assertEquals("最新表情", shown(tabs));

        tabs.findViewById(R.id.information_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(tabs, R.id.iv_information, R.id.tv_information);
        assertEquals("InformationFragment", shown(tabs));

        tabs.findViewById(R.id.main_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MainWXFragment", shown(tabs));

        // Extra changetab 1 selects the hottest tab, as the assertions below show.
        app.sendBroadcast(new Intent(CommonUtils.Action_ChangeTab).putExtra("changetab", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(tabs, R.id.iv_hottest, R.id.tv_hottest);
        assertEquals("最热表情", shown(tabs));
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        // getDeclaredField only looks in the object's own class, not its superclasses, and
        // setAccessible opens private fields.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** J2: a back only warns, also when the last was over two seconds ago; a second within two seconds exits. */
    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        initFresco();
        TabActivity tabs = start(TabActivity.class, new Intent(app, TabActivity.class));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back is consumed: it returns true, toasts the warning and does not finish the
        // activity.
        assertTrue(tabs.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出系统", ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
        // Puts the last back 2100 ms in the past, more than two seconds, so this back counts as a
        // new first press and only warns again.
        setField(tabs, "mExitTime", System.currentTimeMillis() - 2100);
        assertTrue(tabs.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(tabs.isFinishing());

        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so restoring the manager and other code still work;
        // only checkExit throws, and it carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // This back follows the previous one within two seconds and exits with status 0.
            // isFinishing being true after the throw shows that finish is called before
            // System.exit.
            tabs.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only if no exit was attempted.
            throw new AssertionError("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restores the previous manager even when an assertion fails, so later tests run
            // without the exit trap.
            System.setSecurityManager(before);
        }
        assertTrue(tabs.isFinishing());
    }

    /** J2: closed tabs no longer take the change-tab broadcast. */
    @Test
    public void closedTabsStopTakingTheChangeTabBroadcast() {
        initFresco();
        // Runs the full lifecycle through destroy; afterwards no receiver may match the change-tab
        // action.
        Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup().pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(CommonUtils.Action_ChangeTab)));
    }
}
