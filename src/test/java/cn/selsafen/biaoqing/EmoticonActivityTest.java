/*
 * Drives the emoticon detail screen against the test backend, reaching it the way a user does,
 * from a tab's grid item. It checks what the screen shows, the view and delete requests it sends,
 * and how it shares the image. Sharing tests first wait for Fresco's disk cache to hold the image,
 * since the screen shares the cached file. For WeChat, a proxy records sendReq.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.EmoticonActivity;
import cn.selsafen.biaoqing.emoticon.EmoticonAdapter;
import cn.selsafen.biaoqing.emoticon.TabActivity;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EmoticonActivityTest extends AppTest {

    /** Opens the emoticon at position in the hottest or newest tab, as a user does. */
    private EmoticonActivity open(int tab, int position) throws Exception {
        // Fresco must be initialised before any drawee view inflates.
        initFresco();
        final TabActivity tabs = start(TabActivity.class, new Intent(app, TabActivity.class));
        // The grid click starts EmoticonActivity from the tab screen. next() reads that recorded
        // intent, so the detail screen is built with the same data extra.
        HottestFragmentTest.open(tabs, tab).performItemClick(null, position, position);
        return start(EmoticonActivity.class, next(tabs));
    }

    /** J7: the item is shown and its view reported; seven taps on the title show delete, which deletes and closes. */
    @Test
    public void showsReportsAndHiddenDeleteDeletes() throws Exception {
        final EmoticonActivity e = open(R.id.hottest_layout, 0);
        assertEquals("猫咪卖萌", ((TextView) e.findViewById(R.id.tv_home_title)).getText().toString());
        assertEquals("猫咪卖萌", ((TextView) e.findViewById(R.id.tv_emotiontext)).getText().toString());
        // The drawee controller's toString includes the requested URI, so its suffix shows that
        // the item's gif was asked for.
        assertTrue(((SimpleDraweeView) e.findViewById(R.id.iv_focus)).getController().toString().contains("/img/4.gif"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view report is sent off the main thread, so the test polls the backend's
                // hits while idling the looper.
                return backend.hits().contains("flag_emotion?id=4");
            }
        });
        // Six taps must leave the delete row hidden and the seventh must show it, which pins the
        // count at exactly seven.
        for (int i = 0; i < 6; i++) {
            e.findViewById(R.id.tv_home_title).performClick();
        }
        assertEquals(View.GONE, e.findViewById(R.id.rl_setting).getVisibility());
        e.findViewById(R.id.tv_home_title).performClick();
        assertEquals(View.VISIBLE, e.findViewById(R.id.rl_setting).getVisibility());
        e.findViewById(R.id.rl_setting).performClick();
        // Once the screen is finishing, the delete request for id 4 must already have reached the
        // backend.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return e.isFinishing();
            }
        });
        assertTrue(backend.hits().contains("delete_emotion?id=4"));
    }

    /** Waits until Fresco's main disk cache holds the shown item's icon. */
    private void waitForCache(final String id, final String ext) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Fresco keys its disk cache by the full image URL, so the key is rebuilt from the
                // backend address; for example, id 4 and ext gif give the backend URL followed by
                // img/4.gif.
                return Fresco.getImagePipelineFactory().getMainFileCache()
                        .hasKey(new SimpleCacheKey(backend.url() + "img/" + id + "." + ext));
            }
        });
    }

    /** J9 WeChat: the cached gif is copied to a .gif file and sent as an emoji; without WeChat only a toast. */
    @Test
    public void shareToWeChatSendsTheCachedImageAsEmoji() throws Exception {
        EmoticonActivity e = open(R.id.hottest_layout, 0);
        waitForCache("4", "gif");
        e.findViewById(R.id.rl_sharemm).performClick();
        // With the default WeChat API and no WeChat app present, the click only shows the
        // not-installed toast.
        assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast());

        final Object[] sent = new Object[1];
        MainApplication.mWXApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("sendReq")) {
                            sent[0] = args[0];
                        }
                        // sendReq and every other boolean method answer true, so checks such as
                        // whether WeChat is installed pass. All other calls return null.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
        e.findViewById(R.id.rl_sharemm).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent[0];
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        String path = ((WXEmojiObject) req.message.mediaObject).emojiPath;
        assertTrue(path, path.endsWith(".gif"));
        File cached = ((com.facebook.binaryresource.FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache()
                .getResource(new SimpleCacheKey(backend.url() + "img/4.gif"))).getFile();
        // Equal lengths show that the emoji file is a copy of the cached bytes.
        assertEquals(cached.length(), new File(path).length());
    }

    /** J9 QQ: a png is copied to a .jpg file and handed to QQ, whose stand-in answers that QQ is not here. */
    @Test
    public void shareToQQCopiesPngAsJpg() throws Exception {
        // Position 1 of the newest tab is item 11, a png.
        EmoticonActivity e = open(R.id.newest_layout, 1);
        waitForCache("11", "png");
        e.findViewById(R.id.rl_shareqq).performClick();
        // The toast carries Tencent.NOT_AVAILABLE, which shows that the share went as far as QQ.
        assertEquals(Tencent.NOT_AVAILABLE, ShadowToast.getTextOfLatestToast());
        File cached = ((com.facebook.binaryresource.FileBinaryResource) Fresco.getImagePipelineFactory().getMainFileCache()
                .getResource(new SimpleCacheKey(backend.url() + "img/11.png"))).getFile();
        String name = cached.getPath();
        // The copy is named after the cache file with its last four characters replaced by .jpg,
        // and a png must produce no .gif copy.
        assertTrue(new File(name.substring(0, name.length() - 4) + ".jpg").exists());
        assertFalse(new File(name.substring(0, name.length() - 4) + ".gif").exists());
    }

    /** J9: a share while the image is not in the cache says the file is not found and shares nothing. */
    @Test
    public void shareBeforeTheImageIsCachedSaysSo() throws Exception {
        initFresco();
        TabActivity tabs = start(TabActivity.class, new Intent(app, TabActivity.class));
        HottestFragmentTest.open(tabs, R.id.hottest_layout).performItemClick(null, 1, 1);
        Intent i = next(tabs);
        ((EmoticonAdapter.EmoticonItem) i.getSerializableExtra("data")).icon = backend.url() + "none.png";
        // The item's icon was pointed at a URL nothing fetched, so the cache has no file for the
        // share to find.
        EmoticonActivity e = start(EmoticonActivity.class, i);
        e.findViewById(R.id.rl_shareqq).performClick();
        assertEquals("表情文件找不到！", ShadowToast.getTextOfLatestToast());
    }
}
