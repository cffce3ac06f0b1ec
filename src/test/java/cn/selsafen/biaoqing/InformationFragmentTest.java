/*
 * Tests the me tab: its logged-out and logged-in rows, WeChat and QQ logins that end in a backend
 * bind and a refreshed tab, the feedback rows, and a favourites reply that arrives after the
 * screen is gone. meTab opens the tab as a user would, and me finds the InformationFragment's own
 * view. waitShown polls until a row becomes visible, because replies arrive on other threads. The
 * saved user in preferences and UserInfoS2C carries over between the steps of a test.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.EmoticonActivity;
import cn.selsafen.biaoqing.emoticon.EmoticonAdapter;
import cn.selsafen.biaoqing.emoticon.InformationFragment;
import cn.selsafen.biaoqing.emoticon.LoginUiListener;
import cn.selsafen.biaoqing.emoticon.SetActivity;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.emoticon.UpgradePopup;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.wxapi.WXEntryActivity;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class InformationFragmentTest extends AppTest {

    /** Starts the tabs and opens the me tab as a user does. */
    TabActivity meTab() {
        initFresco();
        // With a null intent, Robolectric builds a default one for the activity.
        TabActivity tabs = start(TabActivity.class, null);
        tabs.findViewById(R.id.information_layout).performClick();
        // Runs what the tab click posted, so the fragment is attached and its view exists before
        // me() looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs;
    }

    /** The me tab's own view (the home tab has views with the same ids). */
    static View me(Activity tabs) {
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f instanceof InformationFragment) return f.getView();
        }
        throw new AssertionError("no me tab");
    }

    static boolean shown(Activity tabs, int id) {
        return me(tabs).findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void waitShown(final Activity tabs, final int id) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shown(tabs, id);
            }
        });
    }

    /** J10: logged out shows the login rows; a saved user comes back after a restart with its favourites. */
    @Test
    public void meTabShowsLoginRowsThenSavedUserAndFavourites() throws Exception {
        TabActivity tabs = meTab();
        assertTrue(shown(tabs, R.id.ll_login) && shown(tabs, R.id.tv_login));
        assertFalse(shown(tabs, R.id.rl_user_info) || shown(tabs, R.id.gv_emoticon) || shown(tabs, R.id.rl_rmpty));

        login(tabs, "demo-wx-code");
        // Clearing the cached user makes the next tab read it back from storage, as after a
        // restart.
        setStatic(UserInfoS2C.class, "instance", null);
        final TabActivity again = meTab();
        final GridView grid = (GridView) me(again).findViewById(R.id.gv_emoticon);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The grid is filled asynchronously, so the test polls until this user's two
                // favourites are in it.
                return grid.getAdapter().getCount() == 2;
            }
        });
        assertTrue(grid.getVisibility() == View.VISIBLE);
        assertFalse(shown(again, R.id.ll_login) || shown(again, R.id.rl_rmpty));
        // texts collects the shown TextViews of the user info row in view order.
        assertEquals("[表情达人, 3]", texts(me(again).findViewById(R.id.rl_user_info)).toString());
        assertTrue(((SimpleDraweeView) me(again).findViewById(R.id.usermsg_icon)).getController().toString()
                .contains(backend.url() + "img/u1001.png"));
        grid.performItemClick(null, 1, 1);
        Intent open = next(again);
        assertEquals(EmoticonActivity.class.getName(), open.getComponent().getClassName());
        // Position 1 of this user's favourites is item 7.
        assertEquals("7", ((EmoticonAdapter.EmoticonItem) open.getSerializableExtra("data")).id);
    }

    /** J11: the WeChat row asks WeChat to log in; WeChat's answer with a code makes and shows a new user. */
    @Test
    public void weChatRowAndWeChatsAnswerLogTheUserIn() throws Exception {
        final IWXAPI real = MainApplication.mWXApi;
        final List<Object> sent = new ArrayList<Object>();
        MainApplication.mWXApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        // sendReq is recorded and reports true, since List.add returns true. Every
                        // other call goes to the real API, which handleIntent in WXEntryActivity
                        // later uses.
                        if (m.getName().equals("sendReq")) return sent.add(args[0]);
                        return m.invoke(real, args);
                    }
                });
        TabActivity tabs = meTab();
        me(tabs).findViewById(R.id.rl_wxlogin).performClick();
        // The recorded request carries the user-info scope that wxlogin sets.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);

        // WeChat's answer, sent the way WeChat's side of the SDK sends it.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "new-wx-code";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send records a started-activity intent in Robolectric. Building WXEntryActivity from
        // that intent runs handleIntent and so onResp, which broadcasts the code.
        MMessageActV2.send(app, args);
        start(WXEntryActivity.class, shadowOf(app).getNextStartedActivity());

        // Waiting for rl_rmpty means the bind on the backend and the tab refresh have both run.
        waitShown(tabs, R.id.rl_rmpty);
        assertTrue(backend.hits().toString().contains("bind_wx_code?code=new-wx-code"));
        assertEquals("微信用户1003", ((TextView) me(tabs).findViewById(R.id.tv_mynickname)).getText().toString());
        // The bind reply is saved in the userInfo preferences; this new code yields user_id 1003.
        assertEquals("1003", app.getSharedPreferences("userInfo", 0).getString("user_id", ""));
        assertFalse(shown(tabs, R.id.ll_login) || shown(tabs, R.id.gv_emoticon));
    }

    /**
     * J12: the QQ row says QQ is not here. QQ's login answer sets the token (a missing key stops
     * there); QQ's profile answer (which the QQ stand-in never gives) binds the user and refreshes the tab.
     */
    @Test
    public void qqLoginAnswerBindsTheUserAndRefreshesTheTab() throws Exception {
        TabActivity tabs = meTab();
        me(tabs).findViewById(R.id.rl_qqlogin).performClick();
        // The QQ client here answers NOT_AVAILABLE, which the row shows as a toast.
        assertEquals(Tencent.NOT_AVAILABLE, ShadowToast.getTextOfLatestToast());

        LoginUiListener listener = new LoginUiListener(tabs);
        JSONObject answer = new JSONObject().put("openid", "demo-qq-openid").put("access_token", "qq-at")
                .put("expires_in", "7776000");
        listener.onComplete(answer);
        // A null openId shows that this first answer set nothing on the shared Tencent instance.
        assertNull(MainApplication.mTencent.getQQToken().openId);
        listener.onComplete(answer.put("pfkey", "qq-pfkey").put("pf", "desktop_m_qq"));
        assertEquals("demo-qq-openid", MainApplication.mTencent.getQQToken().openId);
        assertEquals("qq-at", MainApplication.mTencent.getQQToken().accessToken);

        // The profile callback is LoginUiListener's first anonymous inner class, so it is built by
        // reflection around the outer listener.
        Constructor<?> profile = Class.forName(LoginUiListener.class.getName() + "$1")
                .getDeclaredConstructor(LoginUiListener.class);
        profile.setAccessible(true);
        ((IUiListener) profile.newInstance(listener)).onComplete(new JSONObject().put("nickname", "QQ好友"));
        // The profile answer triggers the backend bind and then the tab refresh; the user info row
        // shows only after both.
        waitShown(tabs, R.id.rl_user_info);
        assertEquals("QQ好友", ((TextView) me(tabs).findViewById(R.id.tv_mynickname)).getText().toString());
        assertEquals("1002", UserInfoS2C.getUserId());
        String hits = backend.hits().toString();
        // The bind query carries pfkey, openid, pf and access_token from the earlier answer, with
        // pfkey first and access_token right after pf.
        assertTrue(hits.contains("bind_qq_data?pfkey=qq-pfkey&") && hits.contains("&openid=demo-qq-openid&"));
        assertTrue(hits.contains("&pf=desktop_m_qq&access_token=qq-at"));
    }

    /** J13: the me tab's and the settings' feedback rows open the feedback service. */
    @Test
    public void feedbackRowsReachTheFeedbackService() {
        TabActivity tabs = meTab();
        me(tabs).findViewById(R.id.rl_feedback).performClick();
        // Each feedback row ends in the feedback SDK's NOT_AVAILABLE toast.
        assertEquals(FeedbackAPI.NOT_AVAILABLE, ShadowToast.getTextOfLatestToast());
        // Clearing toasts stops the second check from passing on the first toast.
        ShadowToast.reset();

        me(tabs).findViewById(R.id.rl_setting).performClick();
        SetActivity set = start(SetActivity.class, next(tabs));
        set.findViewById(R.id.tv_feedback).performClick();
        assertEquals(FeedbackAPI.NOT_AVAILABLE, ShadowToast.getTextOfLatestToast());
    }

    /** J10: the favourites that come after the user has left the tabs are dropped without a crash. */
    @Test
    public void favouritesComingAfterTheUserLeftAreDropped() throws Exception {
        initFresco();
        UpgradePopup.ignoreThisVersion(app, "1.0.3");
        // Logging in first makes the me tab ask for favourites. A plain activity does the login,
        // so no tab sends requests before replies are held.
        login(Robolectric.buildActivity(Activity.class).setup().get(), "demo-wx-code");
        CountDownLatch replies = holdReplies();
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class, new Intent(app, TabActivity.class)).setup();
        c.get().findViewById(R.id.information_layout).performClick();
        // The screen is destroyed only once the favourites request is held, so its reply is still
        // pending.
        waitHeld("favoritelist");
        c.pause().stop().destroy();
        // null means no network thread threw when the late favourites arrived.
        assertNull(release(replies));
    }

    /** The information list: once WeChat is bound, its row still shows the WeChat icon. */
    @Test
    public void boundWeChatRowShowsItsIcon() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        login(activity, "demo-wx-code");
        // Row 1 is built straight from the adapter with no parent view, after the login has bound
        // WeChat.
        View row = new InformationAdapter(activity, null).getView(1, null, null);
        Drawable icon = ((ImageView) row.findViewById(R.id.iv_icon)).getDrawable();
        // A missing drawable counts as resource 0, so the assertion reports a wrong value instead
        // of failing on null.
        assertEquals(R.mipmap.share_weixin_friends, icon == null ? 0 : shadowOf(icon).getCreatedFromResId());
    }
}
