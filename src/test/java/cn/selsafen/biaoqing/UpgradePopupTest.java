/*
 * Robolectric tests for the upgrade popup: the silent version check when the tab activity starts,
 * ignoring a version, the manual check from the settings screen, an update download that shows
 * progress and a notification and then asks to install through the FileProvider, and a failed
 * download. Helpers read the latest popup window and the title of the first notification.
 * waitPopup takes the previous popup so that a stale one is not taken for a new one.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.selsafen.biaoqing.emoticon.SetActivity;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.emoticon.UpgradePopup;
import cn.selsafen.biaoqing.jsondata.UpgradeS2C;
import cn.selsafen.biaoqing.network.CommonUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;

public class UpgradePopupTest extends AppTest {

    /**
     * Returns the latest popup the shadow application recorded, which may be one already
     * dismissed.
     */
    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    /**
     * Waits for a showing popup that is not other. Passing null accepts any showing popup.
     */
    private PopupWindow waitPopup(final PopupWindow other) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return popup() != null && popup() != other && popup().isShowing();
            }
        });
        return popup();
    }

    private void waitGone(final PopupWindow p) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !p.isShowing();
            }
        });
    }

    /**
     * Returns the title of the first notification, or null when there is none. null therefore
     * means the download notification has been removed.
     */
    private String notice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (shadowOf(nm).getAllNotifications().isEmpty()) return null;
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** J15: the silent check shows the new version; "ignore" keeps the silent check quiet, a manual check still shows it. */
    @Test
    public void ignoredVersionKeepsTheSilentCheckQuiet() throws Exception {
        initFresco();
        start(TabActivity.class, null);
        PopupWindow first = waitPopup(null);
        assertEquals("[发现新版本：V1.0.3, 新增熊猫头、金馆长等表情分类，修复已知问题, 忽略此版本, 立即更新]",
                texts(first.getContentView()).toString());
        first.getContentView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(first.isShowing());

        start(TabActivity.class, null);
        // Idles the looper 30 times, 50 ms apart, for about 1.5 seconds, to give the reply time to
        // arrive.
        for (int i = 0; i < 30; i++) { // the reply comes on another thread: give it time to (not) show a popup
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Splitting on queryversion and subtracting one counts its occurrences. Two requests show
        // that the second silent check ran but showed nothing.
        assertEquals(2, backend.hits().toString().split("queryversion").length - 1);
        // The same popup object shows that no newer popup was created.
        assertSame(first, popup());

        // The manual check shows the ignored version anyway.
        start(SetActivity.class, null).findViewById(R.id.btn_checkversion).performClick();
        waitPopup(first);
    }

    /** J15: "update" downloads the APK with progress and a notification, then asks to install it through the FileProvider. */
    @Test
    public void updateDownloadsAndAsksToInstallTheApk() throws Exception {
        // Registers an installer whose filter matches content URIs of the APK type, so the install
        // intent resolves.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);

        start(SetActivity.class, null).findViewById(R.id.btn_checkversion).performClick();
        PopupWindow p = waitPopup(null);
        Button ok = (Button) p.getContentView().findViewById(R.id.btn_ok);
        ok.performClick();
        // Once the download starts, the button is disabled and the notification reads 开始下载…….
        assertFalse(ok.isEnabled());
        assertEquals("开始下载……", notice());
        waitGone(p);
        assertTrue(ok.getText().toString().startsWith("下载进度："));
        // After the download succeeds, the popup closes, the button shows progress and the
        // notification is removed.
        assertNull(notice());

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.selsafen.biaoqing.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(install.getData().getPath().startsWith("/data/"));
        // The installed file sits in the data path under the URI's last segment and holds more
        // than 16384 bytes.
        assertTrue(new File(CommonUtils.getDataPath(), install.getData().getLastPathSegment()).length() > 16384);
    }

    /** J15: a failed download closes the popup, says so in the notification and asks nothing to install. */
    @Test
    public void failedDownloadSaysSo() throws Exception {
        SetActivity set = start(SetActivity.class, null);
        // Builds an upgrade reply by hand that points at a path the backend does not serve, and
        // shows it directly without a version query.
        UpgradeS2C upgrade = new UpgradeS2C();
        upgrade.latest_version = "1.0.3";
        upgrade.latest_link = backend.url() + "no-such.apk";
        UpgradePopup.upgrade_show(set, set.findViewById(R.id.rl_home_title), upgrade);
        PopupWindow p = popup();
        p.getContentView().findViewById(R.id.btn_ok).performClick();
        waitGone(p);
        assertEquals("下载失败！", notice());
        // After the failure, no install activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
