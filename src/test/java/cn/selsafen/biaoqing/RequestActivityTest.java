/*
 * Tests the withdrawal screen in its Alipay and WeChat modes, and the code screen that binds
 * WeChat pay. open waits until the first amount button is visible. amounts reads the six amount
 * buttons in a fixed order, writing - for hidden ones, so one string shows both the labels and
 * their visibility. submitAndWait taps withdraw, checks the button turned off, and waits until it
 * is on again and the backend has seen a new request. The tests cover check order, encoded request
 * parameters, the saved real name and the screens or broadcasts that follow.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RequestActivityTest extends AppTest {

    private RequestActivity open() throws Exception {
        final RequestActivity screen = start(RequestActivity.class, new Intent());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(R.id.btn_20yuan).getVisibility() == View.VISIBLE;
            }
        });
        return screen;
    }

    /**
     * A hidden view reads as -, so its absence still shows up in the combined string.
     */
    private String label(RequestActivity screen, int id) {
        View v = screen.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "-";
    }

    /**
     * The order is the 20, 50, 100, 2, 5 and 10 buttons, whatever labels they show.
     */
    private String amounts(RequestActivity screen) {
        return label(screen, R.id.btn_20yuan) + label(screen, R.id.btn_50yuan) + label(screen, R.id.btn_100yuan)
                + label(screen, R.id.btn_2yuan) + label(screen, R.id.btn_5yuan) + label(screen, R.id.btn_10yuan);
    }

    private void type(RequestActivity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * before is taken ahead of the click, so only a request sent by this submit can satisfy the
     * wait.
     */
    private void submitAndWait(final RequestActivity screen) throws Exception {
        final int before = backend.hits().size();
        screen.findViewById(R.id.btn_tixian).performClick();
        assertFalse(screen.findViewById(R.id.btn_tixian).isEnabled());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait needs both conditions: the button back on and at least one new backend
                // hit.
                return screen.findViewById(R.id.btn_tixian).isEnabled() && backend.hits().size() > before;
            }
        });
    }

    /** J21: alipay withdrawal with the saved name, amounts from the backend; success closes the screen. */
    @Test
    public void alipayWithdrawalSucceedsAndClosesTheScreen() throws Exception {
        // realname is seeded in the userInfo preferences, and the assertion below expects it
        // prefilled in the name field.
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("realname", "张三").commit();
        RequestActivity screen = open();
        login(screen, "demo-wx-code");

        assertTrue(screen.findViewById(R.id.btn_alipay).isSelected());
        assertEquals("张三", ((TextView) screen.findViewById(R.id.edt_name)).getText().toString());
        // In Alipay mode the first four buttons read 5, 10, 20 and 50 yuan, and the last two are
        // hidden.
        assertEquals("5元10元20元50元--", amounts(screen));

        // btn_100yuan is the third button and shows 20元, so the request asks for amount=20.0.
        screen.findViewById(R.id.btn_100yuan).performClick();
        type(screen, R.id.edt_name_ali, "zhangsan@example.com");
        submitAndWait(screen);

        // Name and account are URL-encoded: 张三 as UTF-8 bytes and @ as %40.
        assertTrue(backend.hits().contains("withdraw?name=%E5%BC%A0%E4%B8%89&account=zhangsan%40example.com"
                + "&paytype=alipay&amount=20.0&userId=1001&token=tk-1001-demo"));
        assertTrue(screen.isFinishing());
        // The screen finishes with result__REQUEST as its result code.
        assertEquals(CommonUtils.result__REQUEST, shadowOf(screen).getResultCode());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                    // The wait looks for a USER_DATA_REFRESH broadcast whose total is 5.5.
                    if ("USER_DATA_REFRESH".equals(sent.getAction()) && sent.getFloatExtra("total", 0) == 5.5f) return true;
                }
                return false;
            }
        });
    }

    /** J21 rules: account then name are checked before anything is sent; too large an amount is refused. */
    @Test
    public void alipayChecksRunInOrderAndBalanceTooLowIsSaid() throws Exception {
        RequestActivity screen = open();
        login(screen, "demo-wx-code");
        int sent = backend.hits().size();

        // The account is checked first, then the name; the unchanged hit count shows neither check
        // sent anything.
        screen.findViewById(R.id.btn_tixian).performClick();
        assertEquals("请输入您的支付宝账号！", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.edt_name_ali, "zhangsan@example.com");
        screen.findViewById(R.id.btn_tixian).performClick();
        assertEquals("请输入您的真实姓名！", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, backend.hits().size());

        type(screen, R.id.edt_name, "张三");
        // In this mode btn_2yuan shows 50元, and the backend answers that the balance is too low.
        screen.findViewById(R.id.btn_2yuan).performClick();
        submitAndWait(screen);
        assertEquals("您的余额不足！", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The typed name is saved to preferences even though the withdrawal was refused.
        assertEquals("张三", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("realname", ""));
    }

    /** J21: WeChat mode shows its own amounts; unbound says so, bound without WeChat pay goes to binding. */
    @Test
    public void weixinModeAsksToBindThenOpensCodeScreen() throws Exception {
        RequestActivity screen = open();
        screen.findViewById(R.id.btn_weixin).performClick();
        // Idling applies the mode switch's update before the labels are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // WeChat mode shows 1, 2 and 5 yuan on the first three buttons and hides the rest, along
        // with ll_request2.
        assertEquals("1元2元5元---", amounts(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.ll_request2).getVisibility());
        screen.findViewById(R.id.btn_tixian).performClick();
        assertEquals("请先绑定微信！", ShadowToast.getTextOfLatestToast());

        // Once the user is bound but lacks WeChat pay support, withdraw opens RequestWXActivity
        // instead of sending.
        login(screen, "demo-wx-code");
        type(screen, R.id.edt_name, "张三");
        screen.findViewById(R.id.btn_tixian).performClick();
        assertEquals(RequestWXActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    /** J21: WeChat withdrawal sends the name typed now, and an amount hidden by the mode switch is not chosen. */
    @Test
    public void weixinWithdrawalTakesTypedNameAndOnlyShownAmount() throws Exception {
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("realname", "张三").commit();
        RequestActivity screen = open();
        login(screen, "demo-wx-code");
        // Reflection sets wechart_pay_surpport on the cached user, so withdraw sends a request
        // instead of going to the binding screen.
        java.lang.reflect.Field user = UserInfoS2C.class.getDeclaredField("instance");
        user.setAccessible(true);
        ((UserInfoS2C) user.get(null)).wechart_pay_surpport = true;

        // btn_2yuan is chosen in Alipay mode, then the mode switch hides it, so submit reports
        // that no amount is chosen.
        screen.findViewById(R.id.btn_2yuan).performClick();
        screen.findViewById(R.id.btn_weixin).performClick();
        type(screen, R.id.edt_name, "李四");
        int sent = backend.hits().size();
        screen.findViewById(R.id.btn_tixian).performClick();
        assertEquals("请选择取现数额！", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, backend.hits().size());

        // btn_20yuan now shows 1元, giving amount=1.0, and the account is sent empty in WeChat
        // mode.
        screen.findViewById(R.id.btn_20yuan).performClick();
        submitAndWait(screen);
        assertTrue(backend.hits().contains("withdraw?name=%E6%9D%8E%E5%9B%9B&account=&paytype=wechart&amount=1.0"
                + "&userId=1001&token=tk-1001-demo"));
        // The name typed now, 李四, replaces the saved 张三.
        assertEquals("李四", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("realname", ""));
    }

    /** J21 RequestWXActivity: empty and wrong codes are refused; the right one saves WeChat pay and reopens the withdrawal. */
    @Test
    public void codeScreenBindsWeixinPay() throws Exception {
        RequestWXActivity screen = start(RequestWXActivity.class, new Intent());
        login(screen, "demo-wx-code");
        TextView code = (TextView) screen.findViewById(R.id.edt_name);
        Button submit = (Button) screen.findViewById(R.id.btn_tixian);

        submit.performClick();
        assertEquals("请填写验证码！", ShadowToast.getTextOfLatestToast());

        // 999999 is refused, while 101001 below is accepted.
        code.setText("999999");
        submit.performClick();
        // toast() records the toast count up front, so only a new toast with this text ends the
        // wait.
        waitFor(toast("验证码错误！"));
        assertFalse(UserInfoS2C.wechat_support());

        code.setText("101001");
        submit.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserInfoS2C.wechat_support();
            }
        });
        // Success opens the withdrawal screen again and closes this one.
        assertEquals(RequestActivity.class.getName(), next(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());

        screen.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("表情宝宝", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /**
     * Because the count is taken when the condition is built, an identical earlier toast cannot
     * satisfy it.
     */
    private Callable<Boolean> toast(final String text) {
        final int shown = ShadowToast.shownToastCount();
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown && text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }
}
