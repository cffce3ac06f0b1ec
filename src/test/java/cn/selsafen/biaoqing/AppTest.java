package cn.selsafen.biaoqing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import cn.selsafen.backend.Backend;
import cn.selsafen.host.AppStart;
import cn.selsafen.biaoqing.jsondata.FavoriteTable;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.NetManager;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up for the app's tests: a fresh backend stand-in per test on this machine, the
 * app pointed at it, and no user left over from another test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Application app;
    private HttpServer gate;
    private final List<String> held = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Robolectric's legacy graphics gives every view-drawing canvas native id 1 and looks it up
     * among the canvases made in the running test. A screen left by an earlier test may still
     * redraw here when its threads post late, so each test makes that canvas first.
     */
    private Canvas firstCanvas;

    @Before
    public void startBackend() throws Exception {
        firstCanvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        backend = Backend.start(0);
        NetManager.SERVER = backend.url();
        app = RuntimeEnvironment.getApplication();
        setStatic(UserInfoS2C.class, "instance", null);
        FavoriteTable.Clear();
    }

    @After
    public void stopBackend() {
        if (gate != null) {
            gate.stop(0);
            ((ExecutorService) gate.getExecutor()).shutdown();
        }
        backend.stop();
    }

    /**
     * Points the app at a stand-in in front of the backend that holds every reply until the
     * returned latch opens, as a slow network does.
     */
    protected CountDownLatch holdReplies() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        final String target = backend.url();
        gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                held.add(exchange.getRequestURI().getPath().substring(1));
                try {
                    latch.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(target
                        + exchange.getRequestURI().toString().substring(1)).openConnection();
                int status = conn.getResponseCode();
                byte[] body = (status < 400 ? conn.getInputStream() : conn.getErrorStream()).readAllBytes();
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        gate.start();
        NetManager.SERVER = "http://127.0.0.1:" + gate.getAddress().getPort() + "/";
        return latch;
    }

    /** Waits until the app has asked for each path and waits for the reply. */
    protected void waitHeld(final String... paths) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return held.containsAll(Arrays.asList(paths));
            }
        });
    }

    /**
     * Lets the held replies go, waits until every request waiting for one has run its callback
     * and runs what they posted; returns what any of those threads threw, or null.
     */
    protected static Throwable release(CountDownLatch latch) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                thrown[0] = e;
            }
        });
        List<Thread> waiting = new ArrayList<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(e.getValue()).contains(NetManager.class.getName())) {
                waiting.add(e.getKey());
            }
        }
        latch.countDown();
        try {
            for (Thread t : waiting) {
                t.join(20000);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return thrown[0];
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Fresco set up the way SplashActivity does it, for tests that open a later screen directly. */
    protected void initFresco() {
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(app, ImagePipelineConfig.newBuilder(app)
                    .setMainDiskCacheConfig(DiskCacheConfig.newBuilder(app)
                            .setBaseDirectoryPath(new File(CommonUtils.getDataPath())).build())
                    .build());
        }
    }

    /** Runs the main looper until the condition holds (replies come on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Logs a user in on the backend through WeChat's code, as the me tab does, and saves it. */
    protected String login(final Activity activity, String wxCode) throws Exception {
        final String[] reply = new String[1];
        NetManager.bind_wx_code(activity, wxCode, new cn.selsafen.biaoqing.network.IHttpRequestCallback() {
            @Override
            public void onHttpSuccess(String s) {
                reply[0] = s;
            }

            @Override
            public void onHttpFailure(int i) {
                reply[0] = "";
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reply[0] != null;
            }
        });
        UserInfoS2C.save(activity, reply[0]);
        return UserInfoS2C.getUserId();
    }

    /**
     * Robolectric plays an app the host installed: pkg, with one screen that takes filter. The
     * FileProvider's roots, cached statically from an earlier test's folders, are dropped.
     */
    protected void installApp(String pkg, IntentFilter filter) throws Exception {
        setStatic(FileProvider.class, "sCache", new HashMap<Object, Object>());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName screen = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts a user sees on a screen: every shown TextView's text. */
    public static List<String> texts(View view) {
        return AppStart.texts(view);
    }
}
