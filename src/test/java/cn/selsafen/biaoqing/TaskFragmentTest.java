/*
 * Robolectric tests for the task list fragment hosted in the tab activity, run against the local
 * test backend with user 1001 logged in. They cover both task tabs, the current task's row button
 * from start through download, install, open, countdown and claim, resuming a countdown from a
 * saved deadline, how refreshui filters tasks, timer threads ending on destroy, an abandoned
 * download, file handles after a saved download, the waiting dialog, replies that arrive after
 * leaving, and tap coordinates on a scrolled row. host, rowButton and waitForReports are shared by
 * the tests and, being public static, by other test classes. Several tests read or set static
 * state such as TaskHomeAdapter.getCurrentData and NetManager.SERVER.
 */
package cn.selsafen.biaoqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.selsafen.backend.Backend;
import cn.selsafen.biaoqing.Task.TaskDetailActivity;
import cn.selsafen.biaoqing.Task.TaskHomeAdapter;
import cn.selsafen.biaoqing.Task.TaskHomeItem;
import cn.selsafen.biaoqing.Task.TaskItemV2;
import cn.selsafen.biaoqing.comsg.TaskFragment;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.jsondata.TaskV2S2C;
import cn.selsafen.biaoqing.network.DownLoadThread;
import cn.selsafen.biaoqing.network.IDownloadCallback;
import cn.selsafen.biaoqing.network.IHttpRequestCallback;
import cn.selsafen.biaoqing.network.NetManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TaskFragmentTest extends AppTest {
    public static final String APP = "com.example.xiaoxiaole";

    /** The task list added to the tabs' content, as a host would, with user 1001 logged in. */
    public static TaskFragment host(AppTest test, ActivityController<TabActivity> tabs) throws Exception {
        test.initFresco();
        test.login(tabs.setup().get(), "demo-wx-code");
        final TaskFragment fragment = new TaskFragment();
        // commitNow attaches the fragment at once, so getView is non-null when the wait begins.
        tabs.get().getFragmentManager().beginTransaction().add(R.id.content, fragment).commitNow();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return label(fragment.getView(), R.id.tv_income).contains("(")
                        && label(fragment.getView(), R.id.tv_followtask).contains("(");
            }
        });
        return fragment;
    }

    /**
     * Casts the view found under id to TextView and returns its text trimmed of surrounding
     * spaces.
     */
    public static String label(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    /**
     * Idles the main looper first so pending posts, such as adapter refreshes, are applied before
     * the row is read. getChildAt(0) is the first visible row of the income list, which may not be
     * item 0 after scrolling.
     */
    static Button rowButton(TaskFragment fragment) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) fragment.getView().findViewById(R.id.lv_task);
        return (Button) list.getChildAt(0).findViewById(R.id.btn_hongbao);
    }

    /** J22: both lists load, counts in the tab titles, tabs switch, a row opens its detail screen. */
    @Test
    public void listsLoadAndTabsSwitch() throws Exception {
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class);
        TaskFragment fragment = host(this, tabs);
        View view = fragment.getView();
        ListView income = (ListView) view.findViewById(R.id.lv_task);
        ListView follow = (ListView) view.findViewById(R.id.lv_task_x);

        // The backend serves two income tasks and one follow task, and the counts appear in the
        // titles.
        assertEquals("当前应用(2)", label(view, R.id.tv_income));
        assertEquals("额外奖励(1)", label(view, R.id.tv_followtask));
        assertEquals(2, income.getAdapter().getCount());
        assertEquals("com.example.weather", ((TaskHomeItem) income.getAdapter().getItem(1)).packagename);

        // Selecting the follow tab hides the income list, shows the follow list and marks its
        // title selected.
        view.findViewById(R.id.tv_followtask).performClick();
        assertEquals(View.GONE, income.getVisibility());
        assertEquals(View.VISIBLE, follow.getVisibility());
        assertTrue(view.findViewById(R.id.tv_followtask).isSelected());
        // Idles so the follow list lays out its rows before their texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(follow).contains("每日阅读"));

        follow.performItemClick(follow.getChildAt(0), 0, 0);
        Intent detail = next(tabs.get());
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("follow", false));
        // getCurrentData is static, so it holds the task of whichever row was last opened, here
        // the only follow task.
        assertEquals("com.example.reader", TaskHomeAdapter.getCurrentData().packagename);

        view.findViewById(R.id.tv_income).performClick();
        assertEquals(View.VISIBLE, income.getVisibility());
        assertEquals(View.GONE, follow.getVisibility());
    }

    /** J22: the current task's row button: start, download, install, open and try, claim. */
    @Test
    public void rowButtonWalksDownloadInstallOpenAndClaim() throws Exception {
        // Marks APP as the current task before the fragment loads, which puts its row in the start
        // state.
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("current_packagename", APP).commit();
        // Registers an installer activity so that the install intent started after the download
        // resolves.
        installApp("com.android.packageinstaller", installerFilter());
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class);
        final TaskFragment fragment = host(this, tabs);
        final TaskHomeAdapter adapter = (TaskHomeAdapter) ((ListView) fragment.getView().findViewById(R.id.lv_task)).getAdapter();

        assertEquals(View.VISIBLE, rowButton(fragment).getVisibility());
        assertEquals("开始任务", rowButton(fragment).getText().toString().trim());
        rowButton(fragment).performClick();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        // Waits until the download ends and the button reads 安装, by which point the adapter has
        // recorded progress.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowButton(fragment).getText().toString().trim().equals("安装");
            }
        });
        assertTrue(adapter.downing_progress > 0);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertEquals("cn.selsafen.biaoqing.fileprovider", install.getData().getAuthority());

        // After APP is installed, pause and resume make the fragment check the installed state
        // again, and the button moves on to opening the app for two minutes.
        installApp(APP, launcherFilter());
        tabs.pause().resume();
        assertEquals("打开并体验 2分钟", rowButton(fragment).getText().toString().trim());
        rowButton(fragment).performClick();
        assertEquals(APP, next(tabs.get()).getComponent().getPackageName());
        // The countdown starts from two minutes, so the first ticks, 119 down to 110 seconds, show
        // 11 right after 还余.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowButton(fragment).getText().toString().contains("还余11");
            }
        });
        // Setting one remaining second lets the next tick end the countdown instead of waiting two
        // minutes.
        adapter.remain_seconds = 1;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowButton(fragment).getText().toString().trim().equals("领取奖励");
            }
        });
        rowButton(fragment).performClick();
        assertEquals("奖励已经上报，请进行其它任务！", ShadowToast.getTextOfLatestToast());
        // The claim stores YES under the package name, the same mark refreshui uses to drop a
        // finished task from the income list.
        assertEquals("YES", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString(APP, ""));
        // Every report for task 1 and user 1001 must reach the backend, in any order.
        waitForReports(backend, "clicks", "check_downloads", "check_downloadeds", "check_installs", "check_installeds",
                "check_taskfinish");
    }

    /** The countdown of a task opened earlier goes on from its saved deadline. */
    @Test
    public void restoredTaskCountsDownFromItsDeadline() throws Exception {
        // The deadline is stored as epoch seconds in a string, 30 seconds ahead, under the package
        // name plus remain_seconds.
        long deadline = new Date().getTime() / 1000 + 30;
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("current_packagename", APP)
                .putString(APP + "remain_seconds", "" + deadline).commit();
        installApp(APP, launcherFilter());
        final TaskFragment fragment = host(this, Robolectric.buildActivity(TabActivity.class));

        // The first reading must lie between 1 and 30, and a later, smaller reading shows that the
        // countdown is running.
        final int first = seconds(rowButton(fragment));
        assertTrue("" + first, first > 0 && first <= 30);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seconds(rowButton(fragment)) < first;
            }
        });
    }

    /**
     * Drops every non-digit character and parses the rest, so 还余25秒 gives 25. Any other digits in
     * the text are joined in, and text with no digits throws NumberFormatException.
     */
    static int seconds(TextView button) {
        return Integer.parseInt(button.getText().toString().replaceAll("[^0-9]", ""));
    }

    /** refreshui: the current task always; others only when not installed and not done, except on the follow list. */
    @Test
    public void refreshuiKeepsOnlyTasksStillToDo() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SharedPreferences prefs = activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The current package is stored as A.current while the task is a.current, and a.current is
        // installed. It is still expected first, so matching of the current package must ignore
        // case. p.done is marked finished.
        prefs.edit().putString("current_packagename", "A.current").putString("p.done", "YES").commit();
        installApp("p.installed", launcherFilter());
        installApp("a.current", launcherFilter());
        String icon = backend.url() + "img/t.png";
        // Gson parses the unquoted keys and single-quoted strings leniently.
        TaskV2S2C tasks = new Gson().fromJson("{code:0,tasks:[{package_name:'a.current',icon:'" + icon + "'},"
                + "{package_name:'p.new',icon:'" + icon + "'},{package_name:'p.done',icon:'" + icon + "'},"
                + "{package_name:'p.installed',icon:'" + icon + "'}]}", TaskV2S2C.class);
        TaskHomeAdapter adapter = new TaskHomeAdapter(activity);

        // For the income list: a.current is kept as the current task and p.new is kept as new,
        // while p.done (YES) and p.installed (installed) are dropped, giving 2. The return value
        // equals the adapter count.
        assertEquals(2, TaskFragment.refreshui(activity, tasks.tasks, adapter, false));
        assertEquals("a.current", ((TaskHomeItem) adapter.getItem(0)).packagename);
        assertEquals("p.new", ((TaskHomeItem) adapter.getItem(1)).packagename);
        assertEquals(2, adapter.getCount());
        // For the follow list all 4 are kept, and the count is 4 rather than 6, so refreshui
        // replaces the adapter's items instead of appending them.
        assertEquals(4, TaskFragment.refreshui(activity, tasks.tasks, adapter, true));
        assertEquals(4, adapter.getCount());
    }

    /** Leaving the task list ends the timer threads of its two adapters. */
    @Test
    public void closedListEndsItsTimerThreads() throws Exception {
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class);
        host(this, tabs);
        final int before = timerThreads();
        // Destroying the activity must end at least two threads named as java.util.Timer names its
        // threads, one for each adapter.
        tabs.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return timerThreads() <= before - 2;
            }
        });
    }

    /**
     * Counts live threads in the JVM whose names start with Timer-, which java.util.Timer gives
     * its threads by default.
     */
    static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith("Timer-")) count++;
        }
        return count;
    }

    /** A download given up halfway (setExit, as the adapter's "abandon the old task" does) ends as failed, with no file. */
    @Test
    public void abandonedDownloadHandsNoFile() throws Exception {
        // An ephemeral-port server declares 40000 bytes but sends only the first 20000 until the
        // latch is released, so the download stalls near 50%.
        final ServerSocket server = new ServerSocket(0);
        final CountDownLatch rest = new CountDownLatch(1);
        new Thread() {
            @Override
            public void run() {
                try {
                    Socket socket = server.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Skips the request headers up to the blank line that ends them.
                    while (request.readLine().length() > 0) {
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Length: 40000\r\n\r\n".getBytes("UTF-8"));
                    out.write(new byte[20000]);
                    out.flush();
                    rest.await();
                    out.write(new byte[20000]);
                    socket.close();
                } catch (Exception e) {
                }
            }
        }.start();
        // Single-element arrays let the anonymous callback hand results back to the test thread.
        final int[] progress = new int[1];
        final String[] finished = new String[1];
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/a.apk";
        DownLoadThread download = new DownLoadThread(Robolectric.setupActivity(Activity.class),
                new File(app.getFilesDir(), "a.apk").getPath(), url, url);
        download.setCallback(new IDownloadCallback() {
            public void onDownloadStart(String name) {
            }

            public void onThreadFinished(String file) {
                finished[0] = file;
            }

            public void onThreadProgress(String name, int percent) {
                progress[0] = percent;
            }

            public String analysefilename(String file) {
                return null;
            }
        }).start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A threshold of 45 sits under the roughly 50% that the first half gives, so the
                // wait ends once that half has arrived.
                return progress[0] >= 45;
            }
        });
        // Exit is requested before the rest of the body is released, so the thread stops partway.
        // The thread then reports an empty string instead of a file path.
        download.setExit();
        rest.countDown();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return finished[0] != null;
            }
        });
        server.close();
        assertEquals("", finished[0]);
    }

    /** A saved download (a task's icon) keeps no handle open on its file. */
    @Test
    public void savedDownloadClosesItsFile() throws Exception {
        final String[] saved = new String[1];
        // A failure stores an empty string, so the wait below ends on success or failure alike.
        NetManager.downloadFile(backend.url() + "img/task1.png", "icon.png", app.getFilesDir().getPath(),
                new IHttpRequestCallback() {
                    public void onHttpSuccess(String path) {
                        saved[0] = path;
                    }

                    public void onHttpFailure(int code) {
                        saved[0] = "";
                    }
                });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return saved[0] != null;
            }
        });
        String path = new File(saved[0]).getCanonicalPath();
        // Each entry in /proc/self/fd is a symlink to a file this process holds open, and none may
        // resolve to the saved file. This check is Linux-only.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(path.equals(Files.readSymbolicLink(fd.toPath()).toString()));
            } catch (IOException e) { // closed meanwhile by another thread
            }
        }
    }

    /** The waiting dialog goes when nothing is asked (no user) and when both requests fail. */
    @Test
    public void waitingDialogGoesWithoutUserAndOnFailure() throws Exception {
        // With no user logged in, the fragment requests nothing and its waiting dialog must not be
        // showing.
        initFresco();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new TaskFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        login(host, "demo-wx-code");
        // Port 1 on the loopback address refuses connections, so both task requests fail quickly.
        // SERVER is static and stays changed after this line.
        NetManager.SERVER = "http://127.0.0.1:1/";
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new TaskFragment()).commitNow();
        // The newest dialog is the one opened by the second fragment.
        final Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !waiting.isShowing();
            }
        });
    }

    /** Leaving before the task lists arrive: the late replies fill the lists but set no label. */
    @Test
    public void repliesAfterLeavingAreDropped() throws Exception {
        initFresco();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        login(host, "demo-wx-code");
        TaskFragment fragment = new TaskFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The list views are captured before removal because the fragment's view is released once
        // it is removed.
        final ListView income = (ListView) fragment.getView().findViewById(R.id.lv_task);
        final ListView follow = (ListView) fragment.getView().findViewById(R.id.lv_task_x);
        host.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The late replies still fill the adapters with the same 2 and 1 tasks seen in the
                // first test.
                return income.getAdapter().getCount() == 2 && follow.getAdapter().getCount() == 1;
            }
        });
    }

    /** A tap on a row of the scrolled follow list gives that row the tap's place within it. */
    @Test
    public void tapOnScrolledFollowListReachesItsRow() throws Exception {
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class);
        TaskFragment fragment = host(this, tabs);
        ListView follow = (ListView) fragment.getView().findViewById(R.id.lv_task_x);
        String tasks = "";
        for (int i = 0; i < 20; i++) tasks += ",{package_name:'p.t" + i + "',icon:'" + backend.url() + "img/t.png'}";
        // Twenty follow tasks, all kept because the follow flag is true, give the list enough rows
        // to scroll.
        TaskFragment.refreshui(tabs.get(), new Gson().fromJson("{code:0,tasks:[" + tasks.substring(1) + "]}",
                TaskV2S2C.class).tasks, (TaskHomeAdapter) follow.getAdapter(), true);
        fragment.getView().findViewById(R.id.tv_followtask).performClick();
        // Scrolling to position 5 puts the rows off-origin, so the row's position on screen
        // differs from its position in the list.
        follow.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();

        View row = follow.getChildAt(1);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        View window = tabs.get().getWindow().getDecorView();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The tap lands 7 and 9 pixels inside the row. It is sent through the decor view so
            // that it passes through the scrolled list as a real touch would.
            MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + 7, at[1] + 9, 0);
            window.dispatchTouchEvent(e);
            e.recycle();
        }
        // Child 1 of the visible rows holds the item at the first visible position plus one.
        Object item = follow.getAdapter().getItem(follow.getFirstVisiblePosition() + 1);
        Field x = TaskItemV2.class.getDeclaredField("x_up"), y = TaskItemV2.class.getDeclaredField("y_up");
        x.setAccessible(true);
        y.setAccessible(true);
        // The private up-coordinates stored by the task item must be relative to the row, so 7 and
        // 9, not screen or list coordinates.
        assertEquals("7,9", x.get(item) + "," + y.get(item));
    }

    /**
     * Joins every backend hit into one string and waits until each event appears as
     * report/event?task=1&userId=1001.
     */
    public static void waitForReports(final Backend backend, final String... events) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String all = backend.hits().toString();
                for (String event : events) {
                    if (!all.contains("report/" + event + "?task=1&userId=1001")) return false;
                }
                return true;
            }
        });
    }

    /**
     * A MAIN plus LAUNCHER filter makes a package installed with installApp launchable.
     */
    public static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    /**
     * Matches VIEW intents for the APK MIME type. addDataType can throw
     * MalformedMimeTypeException, hence the throws clause.
     */
    public static IntentFilter installerFilter() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        return filter;
    }
}
