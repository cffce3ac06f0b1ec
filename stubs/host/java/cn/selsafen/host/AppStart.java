// Host side of the Robolectric run: starts the app the way a user does, from its launcher screen,
// against the backend stand-in on this machine, and prints each screen reached with its texts.
// Run it with: mvn -q test -Dtest=AppStart
package cn.selsafen.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selsafen.backend.Backend;
import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.emoticon.SplashActivity;
import cn.selsafen.biaoqing.network.NetManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(0);
        NetManager.SERVER = backend.url();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // One second after start the splash screen checks the permissions by itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show(splash, 0);
            // The user taps the grant button and allows both permissions.
            splash.findViewById(R.id.bt_grant).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            splash.onRequestPermissionsResult(16, shadowOf(splash).getLastRequestedPermission().requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            Intent next = shadowOf(splash).getNextStartedActivity();
            Activity tabs = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            show(tabs, 3);
        } finally {
            backend.stop();
        }
    }

    /** Lets the screen run for a few seconds (replies come on other threads), then prints it. */
    static void show(Activity activity, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        System.out.println("   texts: " + texts(activity.getWindow().getDecorView()));
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
