/*
 * Tests the search screen reached from the home tab's search box. Matches fill the grid and the
 * first is previewed, blank text sends no request, an empty result keeps the preview hidden, and a
 * failing request closes its waiting dialog. open starts the tab host, taps search and starts the
 * intent that tap produced.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.SearchActivity;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.network.NetManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTest {

    private SearchActivity open() {
        initFresco();
        TabActivity tabs = start(TabActivity.class, new Intent(app, TabActivity.class));
        tabs.findViewById(R.id.tv_search).performClick();
        return start(SearchActivity.class, next(tabs));
    }

    /** J6 (+J8 without a user): a search shows the matches and previews the first; clear empties the field. */
    @Test
    public void searchShowsMatchesAndPreview() throws Exception {
        final SearchActivity s = open();
        // The preview stays hidden until a search returns matches.
        assertEquals(View.GONE, s.findViewById(R.id.ll_current).getVisibility());
        EditText edit = (EditText) s.findViewById(R.id.edit_message);
        // Surrounding spaces are trimmed, since the hit below carries only the URL-encoded 猫咪.
        edit.setText(" 猫咪 ");
        s.findViewById(R.id.rl_search).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return s.findViewById(R.id.ll_current).getVisibility() == View.VISIBLE;
            }
        });
        // Two emoticons match, and the first, 猫咪卖萌, is previewed.
        assertEquals(2, ((GridView) s.findViewById(R.id.lv_income)).getCount());
        assertEquals("猫咪卖萌", ((TextView) s.findViewById(R.id.tv_emotiontext)).getText().toString());
        assertTrue(backend.hits().contains("search_emotion?text=%E7%8C%AB%E5%92%AA"));

        // iv_empty clears the field; the favourite tap after it shows that no user is logged in.
        s.findViewById(R.id.iv_empty).performClick();
        assertEquals("", edit.getText().toString());
        s.findViewById(R.id.rl_favorite).performClick();
        assertEquals("您还没有登录账号！", ShadowToast.getTextOfLatestToast());
    }

    /** J6: blank or spaces-only text sends nothing; a search without matches shows no preview. */
    @Test
    public void blankSearchSendsNothingAndNoMatchShowsNoPreview() throws Exception {
        SearchActivity s = open();
        // The first tap has an empty field and the next has spaces only; neither reaches the
        // backend.
        s.findViewById(R.id.rl_search).performClick();
        ((EditText) s.findViewById(R.id.edit_message)).setText("   ");
        s.findViewById(R.id.rl_search).performClick();
        // The sleep gives a wrongly sent request time to reach the backend before the check.
        Thread.sleep(300);
        assertFalse(backend.hits().toString().contains("search_emotion"));

        ((EditText) s.findViewById(R.id.edit_message)).setText("没有");
        s.findViewById(R.id.rl_search).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The waiting dialog closing marks that the reply has been handled.
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(0, ((GridView) s.findViewById(R.id.lv_income)).getCount());
        assertEquals(View.GONE, s.findViewById(R.id.ll_current).getVisibility());
    }

    /** J6: a search that fails closes its waiting dialog. */
    @Test
    public void failedSearchClosesItsDialog() throws Exception {
        SearchActivity s = open();
        // The down/ path makes the search request fail.
        NetManager.SERVER = backend.url() + "down/";
        ((EditText) s.findViewById(R.id.edit_message)).setText("猫咪");
        s.findViewById(R.id.rl_search).performClick();
        final Dialog waiting = ShadowDialog.getLatestDialog();
        // The dialog is already showing right after the tap, before the request fails.
        assertTrue(waiting.isShowing());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !waiting.isShowing();
            }
        });
    }
}
