/*
 * Tests the splash screen in two runs. In the first, permissions start ungranted, so the screen
 * shows its explanation and grant button. A granted result is then passed in by hand, and the test
 * follows the intent to TabActivity and its selected home tab. In the second, permissions are
 * granted first and back is pressed at once, and the delayed move to the tabs must not happen.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.selsafen.biaoqing.emoticon.MainWXFragment;
import cn.selsafen.biaoqing.emoticon.SplashActivity;
import cn.selsafen.biaoqing.emoticon.TabActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

    /** J1 + J2: the start explains the permissions, a grant goes on to the tabs, home shown. */
    @Test
    public void startGrantsPermissionsAndReachesHomeTab() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper by one second so that work the screen delayed at start has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("version 1.0.2", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_claim1).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bt_grant).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.view_zhanwei).getVisibility());

        splash.findViewById(R.id.bt_grant).performClick();
        // Reads the permissions the grant button asked for, so the result below answers exactly
        // that request.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        grantPermissions();
        // Robolectric shows no permission dialog, so the result comes in directly: request code 16
        // and one grant for each of the two permissions asked.
        splash.onRequestPermissionsResult(16, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent next = next(splash);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // Besides starting the tabs, the splash finishes itself so back from the tabs does not
        // return to it.
        assertTrue(splash.isFinishing());

        TabActivity tabs = start(TabActivity.class, next);
        assertTrue(tabs.findViewById(R.id.iv_main).isSelected());
        assertTrue(tabs.getFragmentManager().findFragmentById(R.id.content) instanceof MainWXFragment);
    }

    /** J1: a user who leaves the start screen within its first second is not taken on to the tabs. */
    @Test
    public void leavingWithinTheFirstSecondOpensNothing() {
        grantPermissions();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back comes before the one-second delay has run; idling past that delay must then start
        // nothing.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(next(splash));
    }
}
