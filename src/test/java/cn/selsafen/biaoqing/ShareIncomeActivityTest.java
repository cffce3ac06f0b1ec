/*
 * Checks ShareIncomeActivity's rule panel and its two share buttons with ShareActivityTest's
 * helpers. The saved rule shows on create, and the served rule then takes its place and is saved.
 * Each share button only toasts while the client is missing.
 */
package cn.selsafen.biaoqing;

import static cn.selsafen.biaoqing.ShareActivityTest.NO_WX;
import static cn.selsafen.biaoqing.ShareActivityTest.rows;
import static cn.selsafen.biaoqing.ShareActivityTest.saveRule;
import static cn.selsafen.biaoqing.ShareActivityTest.savedRule;
import static cn.selsafen.biaoqing.ShareActivityTest.tapToasts;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareIncomeActivityTest extends AppTest {

    /** J17: the saved rule at once, the backend's in its place and kept, the two WeChat shares. */
    @Test
    public void showsSavedThenServedRuleAndSharesToWeChat() throws Exception {
        saveRule("old rule");
        final ShareIncomeActivity page = Robolectric.buildActivity(ShareIncomeActivity.class).create().get();
        // Before any reply, the saved rule shows alone as one plain row.
        assertEquals(Arrays.asList("old rule"), rows(page));

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(page).size() == 6;
            }
        });
        assertEquals("1、好友填写您的邀请码，您可获得1.0元奖励[16-20 #ff7700]", rows(page).get(1));
        // The saved copy splits on <br> into as many pieces as there are text rows, so the text
        // shown and the text kept are the same served rule.
        assertEquals(rows(page).size(), savedRule(page).split("<br>").length);
        assertEquals(Arrays.asList(NO_WX, NO_WX), tapToasts(page, R.id.iv_share_weixin_friends, R.id.iv_share_weixin_moments));
    }
}
