/*
 * Tests the package screen, which lists one group or type of emoticons, previews the selected one
 * and offers a favourite button. openPackage reaches it as a user would, through the home grid or
 * a block, then starts the intent home produced and waits for the grid to fill. preview and opened
 * turn the screen state and its next intent into short strings for assertions. The favourite tests
 * check the toast, the backend hit and the local FavoriteTable, including refusals and per-user
 * storage.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.EmoticonActivity;
import cn.selsafen.biaoqing.emoticon.EmoticonAdapter;
import cn.selsafen.biaoqing.emoticon.PackageActivity;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.jsondata.FavoriteTable;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PackageActivityTest extends AppTest {

    /** Opens a package from home as the user does; by default the grid's second group (猫猫狗狗: 4, 5, 6). */
    protected PackageActivity openPackage() throws Exception {
        return openPackage(R.id.gv_emoticon);
    }

    /**
     * view selects the entry point: the home grid taps its second item, and any other id is
     * clicked as a view.
     */
    protected PackageActivity openPackage(int view) throws Exception {
        initFresco();
        final TabActivity tabs = start(TabActivity.class, new Intent(app, TabActivity.class));
        final GridView home = (GridView) tabs.findViewById(R.id.gv_emoticon);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getCount() > 0;
            }
        });
        if (view == R.id.gv_emoticon) {
            home.performItemClick(null, 1, 1);
        } else {
            tabs.findViewById(view).performClick();
        }
        // The intent from home is started by hand, and the wait then ensures the package's items
        // have loaded.
        final PackageActivity pack = start(PackageActivity.class, next(tabs));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((GridView) pack.findViewById(R.id.lv_income)).getCount() > 0;
            }
        });
        return pack;
    }

    /**
     * Joins the preview caption with whether the preview image's controller mentions an /img/
     * path.
     */
    static String preview(PackageActivity pack) {
        return ((TextView) pack.findViewById(R.id.tv_emotiontext)).getText() + " "
                + ((SimpleDraweeView) pack.findViewById(R.id.iv_current)).getController().toString().contains("/img/");
    }

    /**
     * Null when the last tap started nothing, otherwise the short class name and the emoticon id.
     */
    static String opened(PackageActivity pack) {
        Intent i = next(pack);
        return i == null ? null : i.getComponent().getShortClassName() + " "
                + ((EmoticonAdapter.EmoticonItem) i.getSerializableExtra("data")).id;
    }

    /** J5: the group loads, the first item is previewed, a tap moves the preview, a second tap opens it. */
    @Test
    public void packagePreviewsThenOpensAnEmoticon() throws Exception {
        PackageActivity pack = openPackage();
        GridView grid = (GridView) pack.findViewById(R.id.lv_income);
        assertEquals("猫猫狗狗", ((TextView) pack.findViewById(R.id.tv_home_title)).getText() + "");
        // Group 2 holds three emoticons, ids 4, 5 and 6, and the first is previewed on arrival.
        assertEquals(3, grid.getCount());
        assertTrue(backend.hits().contains("get_emotion_package?att=groupid&value=2"));
        assertEquals("猫咪卖萌 true", preview(pack));

        // The first tap on position 2 only moves the preview to id 6; the same tap again opens it.
        grid.performItemClick(null, 2, 2);
        assertEquals("猫咪睡觉 true", preview(pack));
        assertEquals(null, opened(pack));
        grid.performItemClick(null, 2, 2);
        assertEquals(".emoticon.EmoticonActivity 6", opened(pack));
        // Tapping the preview image also opens the previewed emoticon.
        pack.findViewById(R.id.iv_current).performClick();
        assertEquals(".emoticon.EmoticonActivity 6", opened(pack));
    }

    /** J8: without a user a toast; with one the backend and the local table store it; a second tap says so. */
    @Test
    public void favouriteNeedsAUserThenStoresIt() throws Exception {
        final PackageActivity pack = openPackage();
        // With no user, the tap toasts and sends no favourite request.
        pack.findViewById(R.id.rl_favorite).performClick();
        assertEquals("您还没有登录账号！", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.hits().toString().contains("favorite_emotion"));

        login(pack, "demo-wx-code");
        // The icon is not selected until the backend answers; the wait below watches for the
        // change.
        assertFalse(pack.findViewById(R.id.iv_favorite).isSelected());
        pack.findViewById(R.id.rl_favorite).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pack.findViewById(R.id.iv_favorite).isSelected();
            }
        });
        assertEquals("表情收藏成功！", ShadowToast.getTextOfLatestToast());
        // The request carries the previewed id 4 and the token issued for the demo login.
        assertTrue(backend.hits().contains("favorite_emotion?id=4&token=tk-1001-demo"));
        assertTrue(FavoriteTable.FindEmotion("4"));

        // A second tap is answered with the already-stored toast, without a second request.
        pack.findViewById(R.id.rl_favorite).performClick();
        assertEquals("表情已经收藏了！", ShadowToast.getTextOfLatestToast());

        pack.findViewById(R.id.iv_current).performClick();
        EmoticonActivity e = start(EmoticonActivity.class, next(pack));
        // EmoticonActivity sees the same stored favourite and also refuses a repeat.
        assertTrue(e.findViewById(R.id.iv_favorite).isSelected());
        e.findViewById(R.id.rl_favorite).performClick();
        assertEquals("表情已经收藏了！", ShadowToast.getTextOfLatestToast());
        // split yields one more piece than there are occurrences, hence the minus one. A count of
        // 1 shows that only one favourite request was ever sent.
        assertEquals(1, backend.hits().toString().split("favorite_emotion").length - 1);
    }

    /** A block opens the package of its type. */
    @Test
    public void blockOpensPackageByType() throws Exception {
        PackageActivity pack = openPackage(R.id.iv_block1);
        assertEquals("搞笑", ((TextView) pack.findViewById(R.id.tv_home_title)).getText() + "");
        assertTrue(backend.hits().contains("get_emotion_package?att=typeid&value=2"));
        assertEquals(3, ((GridView) pack.findViewById(R.id.lv_income)).getCount());
        assertEquals("熊猫头生气 true", preview(pack));
    }

    /** J8 rules: a refusal stores nothing; stored favourites are found again after a restart, per user. */
    @Test
    public void favouriteRefusedStoresNothingAndStoredOnesArePerUser() throws Exception {
        final PackageActivity pack = openPackage();
        login(pack, "demo-wx-code");
        // Deleting emoticon 4 on the backend makes the next favourite request for it fail.
        new java.net.URL(backend.url() + "delete_emotion?id=4").openStream().close();
        pack.findViewById(R.id.rl_favorite).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("表情收藏失败！没有这个表情", ShadowToast.getTextOfLatestToast());
        // The refusal leaves both the icon and the local table unchanged.
        assertFalse(pack.findViewById(R.id.iv_favorite).isSelected());
        assertFalse(FavoriteTable.FindEmotion("4"));

        ((GridView) pack.findViewById(R.id.lv_income)).performItemClick(null, 1, 1);
        // Position 1, tapped just above, previews id 5, which this tap favourites successfully.
        pack.findViewById(R.id.rl_favorite).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pack.findViewById(R.id.iv_favorite).isSelected();
            }
        });
        // Id 5 is still found after Clear. Logging in as another user then hides it, so stored
        // favourites belong to the user who saved them.
        FavoriteTable.Clear();
        assertTrue(FavoriteTable.FindEmotion("5"));
        login(pack, "another-wx-code");
        assertFalse(FavoriteTable.FindEmotion("5"));
    }
}
