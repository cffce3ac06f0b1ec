/*
 * Checks that the user UserInfoS2C keeps in its private static instance can be rebuilt from the
 * activity after login: the instance is serialised with Gson, nulled, rebuilt and compared, then
 * cleared and rebuilt to show no user remains.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.selsafen.biaoqing.jsondata.UserInfoS2C;

import com.google.gson.Gson;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserInfoS2CTest extends AppTest {

    /**
     * Reads the private static field by reflection, so each call sees whatever object UserInfoS2C
     * holds at that moment, null included.
     */
    private static Object user() throws Exception {
        Field f = UserInfoS2C.class.getDeclaredField("instance");
        f.setAccessible(true);
        return f.get(null);
    }

    /** A saved user read back after the in-memory one is dropped keeps every field; a cleared one stays gone. */
    @Test
    public void savedUserIsReadBackWholeAndClearedUserStaysGone() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        login(activity, "demo-wx-code");
        // Gson output of the whole object lets one string comparison cover every field at once.
        String saved = new Gson().toJson(user());
        assertTrue(((UserInfoS2C) user()).ts > 0);

        setStatic(UserInfoS2C.class, "instance", null);
        UserInfoS2C.build_userinfo(activity);
        assertEquals(saved, new Gson().toJson(user()));

        UserInfoS2C.clear_userinfo(activity);
        UserInfoS2C.build_userinfo(activity);
        assertFalse(UserInfoS2C.hasUser());
        assertEquals("0", UserInfoS2C.getUserId(activity));
    }
}
