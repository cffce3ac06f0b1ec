/*
 * Covers the home tab's emoticon list under Robolectric and the backend used here. It checks the
 * grid of groups, the blocks and claims that open packages, the search entry, the update popup and
 * the claim banner, plus failed and late replies. home starts the tab host and waits until the
 * grid has items and either a popup shows or the version query has reached the backend. opened
 * taps a view and condenses the intent it started into class, attribute, id and name.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.selsafen.biaoqing.comsg.BrowserActivity;
import cn.selsafen.biaoqing.emoticon.EmoticonAdapter;
import cn.selsafen.biaoqing.emoticon.MainWXFragment;
import cn.selsafen.biaoqing.emoticon.PackageActivity;
import cn.selsafen.biaoqing.emoticon.SearchActivity;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.emoticon.UpgradePopup;
import cn.selsafen.biaoqing.network.NetManager;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainWXFragmentTest extends AppTest {

    /**
     * popup true waits for the update popup. popup false waits only for the queryversion hit and
     * is used where no popup should appear.
     */
    private TabActivity home(final boolean popup) throws Exception {
        initFresco();
        final TabActivity tabs = start(TabActivity.class, new Intent(app, TabActivity.class));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((GridView) tabs.findViewById(R.id.gv_emoticon)).getCount() > 0
                        && (popup ? shadowOf(app).getLatestPopupWindow() != null
                        : backend.hits().toString().contains("queryversion"));
            }
        });
        return tabs;
    }

    /**
     * The id printed follows the att extra: groupid for group items, typeid otherwise. That way
     * blocks and claims report their type.
     */
    private static String opened(TabActivity tabs, int view) {
        tabs.findViewById(view).performClick();
        Intent i = next(tabs);
        EmoticonAdapter.EmoticonItem item = (EmoticonAdapter.EmoticonItem) i.getSerializableExtra("data");
        return i.getComponent().getShortClassName() + " " + i.getStringExtra("att") + " "
                + ("groupid".equals(i.getStringExtra("att")) ? item.groupid : item.typeid) + " " + item.name;
    }

    /** J3: groups grid, blocks of types 2..4, claims of types 0 and 1, search box, update popup, claim banner. */
    @Test
    public void homeShowsGroupsAndBlocksAndOpensThem() throws Exception {
        TabActivity tabs = home(true);
        GridView grid = (GridView) tabs.findViewById(R.id.gv_emoticon);
        // Four groups come back, and the three block captions follow from the same list.
        assertEquals(4, grid.getCount());
        assertEquals("搞笑", ((TextView) tabs.findViewById(R.id.tv_desc1)).getText().toString());
        assertEquals("萌宠", ((TextView) tabs.findViewById(R.id.tv_desc2)).getText().toString());
        assertEquals("文字", ((TextView) tabs.findViewById(R.id.tv_desc3)).getText().toString());
        // The block images are checked through the controller's string form, which contains the
        // image path.
        assertTrue(((SimpleDraweeView) tabs.findViewById(R.id.iv_block1)).getController().toString().contains("/img/2.png"));
        assertTrue(((SimpleDraweeView) tabs.findViewById(R.id.iv_block3)).getController().toString().contains("/img/9.png"));

        // Position 1 is the second group, which opens PackageActivity by groupid 2.
        grid.performItemClick(null, 1, 1);
        Intent i = next(tabs);
        EmoticonAdapter.EmoticonItem item = (EmoticonAdapter.EmoticonItem) i.getSerializableExtra("data");
        assertEquals(PackageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("groupid 2 猫猫狗狗", i.getStringExtra("att") + " " + item.groupid + " " + item.name);

        assertEquals(".emoticon.PackageActivity typeid 2 搞笑", opened(tabs, R.id.iv_block1));
        assertEquals(".emoticon.PackageActivity typeid 4 文字", opened(tabs, R.id.iv_block3));
        // Claims carry types 0 and 1, while the blocks above carry types 2 and 4.
        assertEquals(".emoticon.PackageActivity typeid 0 今日精选", opened(tabs, R.id.rl_claim1));
        assertEquals(".emoticon.PackageActivity typeid 1 斗图必备", opened(tabs, R.id.rl_claim2));

        tabs.findViewById(R.id.tv_search).performClick();
        assertEquals(SearchActivity.class.getName(), next(tabs).getComponent().getClassName());

        // The popup that home waited for is still showing after the taps above.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        final View claim = tabs.findViewById(R.id.ll_claim);
        // The banner becomes visible only later, so it is waited for rather than asserted at once.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return claim.getVisibility() == View.VISIBLE;
            }
        });
        tabs.findViewById(R.id.ll_claim).performClick();
        i = next(tabs);
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        // The banner opens the browser on the backend's page/claim URL.
        assertEquals(backend.url() + "page/claim", i.getStringExtra("url"));
    }

    /** J3: the silent update check shows nothing for a version the user chose to ignore. */
    @Test
    public void ignoredVersionGetsNoPopup() throws Exception {
        // Marks 1.0.3 as ignored before the tab host starts, so the update check must stay silent
        // about it.
        UpgradePopup.ignoreThisVersion(app, "1.0.3");
        home(false);
        // Half a second plus an idle gives a late popup the chance to appear before asserting
        // there is none.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getLatestPopupWindow());
    }

    /** J3: a claim tapped while the list has not come (here: it fails) and a block after a failed reload open nothing. */
    @Test
    public void claimsAndBlocksWithoutTheListOpenNothing() throws Exception {
        initFresco();
        // The down/ path makes the list request fail, so the claim below has no list behind it.
        NetManager.SERVER = backend.url() + "down/";
        TabActivity failed = start(TabActivity.class, new Intent(app, TabActivity.class));
        failed.findViewById(R.id.rl_claim1).performClick();
        assertNull(next(failed));

        NetManager.SERVER = backend.url();
        // Restoring the server lets home load the list normally.
        TabActivity tabs = home(false);
        ((MainWXFragment) tabs.getFragmentManager().findFragmentById(R.id.content)).onHttpFailure(-1);
        // After the fragment is told a request failed with -1, a block tap starts nothing even
        // though a list had loaded before.
        tabs.findViewById(R.id.iv_block1).performClick();
        assertNull(next(tabs));
    }

    /** J3: the list and the claim banner that come after the user has left the tabs are dropped without a crash. */
    @Test
    public void listComingAfterTheUserLeftIsDropped() throws Exception {
        initFresco();
        // Replies are held so the activity can be destroyed before any of the three requests is
        // answered.
        CountDownLatch replies = holdReplies();
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup();
        // All three requests must have reached the backend before teardown, so each reply lands
        // after destroy.
        waitHeld("get_all_emotion", "queryclaim", "queryversion");
        c.pause().stop().destroy();
        // release must return null once the held replies go out to the destroyed activity.
        assertNull(release(replies));
    }
}
