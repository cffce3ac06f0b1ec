/*
 * Checks the hottest and newest tabs, where each tab click loads its own grid from the backend by
 * label. open and shown are helpers that other tests reuse to click a tab and find its visible
 * grid. A further test holds the backend's replies, closes the tabs while the list request waits,
 * then releases the replies and expects no thread to have thrown.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import cn.selsafen.biaoqing.emoticon.EmoticonActivity;
import cn.selsafen.biaoqing.emoticon.EmoticonAdapter;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.emoticon.UpgradePopup;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HottestFragmentTest extends AppTest {

    private static String names(GridView list) {
        String out = "";
        // Only the first three names are compared, joined by single spaces.
        for (int i = 0; i < 3; i++) {
            out += ((EmoticonAdapter.EmoticonItem) list.getItemAtPosition(i)).name + " ";
        }
        return out.trim();
    }

    static GridView open(final TabActivity tabs, int tab) throws Exception {
        tabs.findViewById(tab).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView list = shown(tabs);
                // A fragment can be visible before its list arrives, so the wait is for a visible
                // grid that has items.
                return list != null && list.getCount() > 0;
            }
        });
        return shown(tabs);
    }

    /** The list of the fragment shown now. */
    static GridView shown(TabActivity tabs) {
        for (android.app.Fragment f : tabs.getFragmentManager().getFragments()) {
            // More than one fragment may hold an lv_task list; only the visible one belongs to the
            // tab on screen.
            if (f.isVisible() && f.getView().findViewById(R.id.lv_task) != null) {
                return (GridView) f.getView().findViewById(R.id.lv_task);
            }
        }
        return null;
    }

    /** J4: the hottest and newest tabs each load their own list by their label; a tap opens the emoticon. */
    @Test
    public void hottestAndNewestTabsLoadTheirListsAndOpenAnItem() throws Exception {
        initFresco();
        TabActivity tabs = start(TabActivity.class, new Intent(app, TabActivity.class));
        GridView hottest = open(tabs, R.id.hottest_layout);
        assertEquals("猫咪卖萌 金馆长大笑 熊猫头开心", names(hottest));
        GridView newest = open(tabs, R.id.newest_layout);
        assertEquals("熊猫头鼓掌 加油 晚安", names(newest));
        assertTrue(backend.hits().contains("get_emotion_tab?label=%E6%9C%80%E7%83%AD"));
        assertTrue(backend.hits().contains("get_emotion_tab?label=%E6%9C%80%E6%96%B0"));

        newest.performItemClick(null, 1, 1);
        Intent i = next(tabs);
        assertEquals(EmoticonActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("11", ((EmoticonAdapter.EmoticonItem) i.getSerializableExtra("data")).id);
    }

    /** J4: the list that comes after the user has left the tabs is dropped without a crash. */
    @Test
    public void listComingAfterTheUserLeftIsDropped() throws Exception {
        initFresco();
        // Ignoring this version keeps the upgrade popup from showing while the tabs start.
        UpgradePopup.ignoreThisVersion(app, "1.0.3");
        CountDownLatch replies = holdReplies();
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup();
        c.get().findViewById(R.id.hottest_layout).performClick();
        waitHeld("get_emotion_tab");
        // The activity is destroyed while the list reply is still held, so the callback later runs
        // after the screen is gone.
        c.pause().stop().destroy();
        // release returns whatever a network thread threw; null means the late list caused no
        // crash.
        assertNull(release(replies));
    }
}
