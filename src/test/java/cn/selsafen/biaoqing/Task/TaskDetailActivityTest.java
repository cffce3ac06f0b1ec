/*
 * Tests TaskDetailActivity, the screen for one app-install task, and TaskHomeItem's URL macros.
 * The first test walks a task from TaskFragment's list through the user check, usage access,
 * download, the watch service, install and the two-minute trial to the finishing reports. Other
 * tests build the task directly: item() parses JSON with Gson into a TaskHomeItem, and it is added
 * to a TaskHomeAdapter and selected before the screen starts. The userInfo preferences carry state
 * across steps, such as per-package completion marks, the current package and a saved countdown
 * deadline.
 */
package cn.selsafen.biaoqing.Task;

import static cn.selsafen.biaoqing.TaskFragmentTest.label;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.selsafen.biaoqing.AppTest;
import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.TaskFragmentTest;
import cn.selsafen.biaoqing.comsg.MyService;
import cn.selsafen.biaoqing.comsg.TaskFragment;
import cn.selsafen.biaoqing.emoticon.TabActivity;
import cn.selsafen.biaoqing.jsondata.TaskV2S2C;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TaskDetailActivityTest extends AppTest {
    /**
     * Package of the served task, reused as the apk name, the service extra, the launched app and
     * the completion key.
     */
    static final String APP = TaskFragmentTest.APP;

    private ActivityController<TabActivity> tabs;
    private TaskFragment fragment;

    /**
     * Hosts TaskFragment in a fresh TabActivity, taps the given row and starts the detail screen
     * with the intent that tap fired. tabs and fragment stay in fields for the later refresh
     * checks.
     */
    private ActivityController<TaskDetailActivity> openFromRow(int row) throws Exception {
        tabs = Robolectric.buildActivity(TabActivity.class);
        fragment = TaskFragmentTest.host(this, tabs);
        ListView list = (ListView) fragment.getView().findViewById(R.id.lv_task);
        list.performItemClick(list.getChildAt(row), row, row);
        return Robolectric.buildActivity(TaskDetailActivity.class, next(tabs.get())).setup();
    }

    /**
     * Polls the install button's label, because the download and the countdown change it outside
     * the test's own calls.
     */
    private void waitForText(final TaskDetailActivity screen, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return label(screen.getWindow().getDecorView(), R.id.tv_install).equals(text);
            }
        });
    }

    /** J22: from a row: bind, grant, download, install, open, two minutes in the app, finished. */
    @Test
    public void installTryAndFinishTask() throws Exception {
        // Installs a package installer so the install intent fired after the download can resolve.
        installApp("com.android.packageinstaller", TaskFragmentTest.installerFilter());
        ActivityController<TaskDetailActivity> controller = openFromRow(0);
        final TaskDetailActivity screen = controller.get();
        final View view = screen.getWindow().getDecorView();
        View install = screen.findViewById(R.id.tv_install);
        assertEquals("快乐消消乐", label(view, R.id.tv_appname));
        assertEquals("1203人下载", label(view, R.id.tv_count));
        assertEquals("1.5元", label(view, R.id.tv_number));
        assertEquals("点击下载，安装完成后打开", label(view, R.id.tv_first_title));
        assertTrue(texts(view).containsAll(Arrays.asList("体验2分钟", "+1.0元", "打开应用体验满2分钟")));

        // With the cached user cleared, a tap only shows a popup and starts nothing;
        // build_userinfo then rebuilds the user for the following taps.
        setStatic(UserInfoS2C.class, "instance", null);
        install.performClick();
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        UserInfoS2C.build_userinfo(screen);

        // With usage access ignored, the tap sends the user to the usage-access settings instead
        // of downloading.
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        install.performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next(screen).getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With usage access allowed, the tap starts the download, and its end turns the label into
        // the install prompt.
        install.performClick();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        waitForText(screen, "下载结束，立即安装");
        Intent installer = shadowOf(app).getNextStartedActivity();
        // The installer gets a content URI under the app's FileProvider authority rather than a
        // plain file path.
        assertEquals("cn.selsafen.biaoqing.fileprovider", installer.getData().getAuthority());
        assertTrue(backend.hits().contains("click?task=1"));
        assertTrue(backend.hits().contains("apk/" + APP + ".apk"));

        // The download also started MyService for the task package. The test runs it by hand with
        // that package as a foreground process, and the service's latest broadcast names the
        // package.
        Intent watch = shadowOf(app).getNextStartedService();
        assertEquals(APP, watch.getStringExtra(MyService.PACKAGE_KEY));
        ActivityManager.RunningAppProcessInfo top = new ActivityManager.RunningAppProcessInfo(APP, 2, null);
        top.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(top));
        Robolectric.buildService(MyService.class, watch).create().startCommand(0, 1);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(APP, broadcasts.get(broadcasts.size() - 1).getStringExtra(MyService.PACKAGE_KEY));

        // After the app is installed, a pause and resume lets the screen re-read the install
        // state, and the button offers to open the app.
        installApp(APP, TaskFragmentTest.launcherFilter());
        controller.pause().resume();
        assertEquals("去使用", label(view, R.id.tv_install));
        install.performClick();
        assertEquals(APP, next(screen).getComponent().getPackageName());
        // Pausing stands for leaving to the opened app; meanwhile the label tracks remain_seconds,
        // which must fall below 120.
        controller.pause();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.remain_seconds < 120 && label(view, R.id.tv_install).equals("打开体验中，还余" + screen.remain_seconds + "秒");
            }
        });
        // Skips ahead: with one second left, the next tick ends the trial.
        screen.remain_seconds = 1;
        waitForText(screen, "任务已完成");
        assertEquals("本次任务结束", ShadowToast.getTextOfLatestToast());
        // Completion is stored as YES under the package name in userInfo.
        assertEquals("YES", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString(APP, ""));
        broadcasts = shadowOf(app).getBroadcastIntents();
        // The finish broadcast makes TaskFragment reload, and its income label then counts one
        // app.
        assertTrue(broadcasts.toString().contains("TASK_FINISH_REFRESH"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return label(fragment.getView(), R.id.tv_income).equals("当前应用(1)");
            }
        });
        assertTrue(((GridView) tabs.get().findViewById(R.id.gv_emoticon)).getAdapter().getCount() > 0);
        // Waits until the backend has received each named report, because they are sent in the
        // background.
        TaskFragmentTest.waitForReports(backend, "views", "clicks", "check_downloads", "check_downloadeds",
                "check_installs", "check_installeds", "check_taskfinish");
        String all = backend.hits().toString();
        // Reports carry the client version, and they carry the download reply's click id as
        // URL-encoded ext JSON.
        assertTrue(all.contains("&cv=1.0.2") && all.contains("ext=%7B%22click_id%22%3A%22ck1%22%7D"));
    }

    private TaskHomeItem item(Activity host, String fields) {
        // Gson's fromJson parses leniently, so the unquoted keys and single quotes are accepted;
        // the icon is served by the test backend.
        TaskV2S2C tasks = new Gson().fromJson("{tasks:[{icon:'" + backend.url() + "img/t.png'," + fields + "}]}",
                TaskV2S2C.class);
        return new TaskHomeItem(host, new TaskHomeAdapter(host), tasks.tasks.get(0));
    }

    private TaskDetailActivity detail(boolean follow) {
        Activity host = Robolectric.setupActivity(Activity.class);
        TaskHomeAdapter adapter = new TaskHomeAdapter(host);
        // Four steps: two already claimed (a_status 9) and two pending (a_status 1); the last step
        // has award_checkin 2 and the others have 5.
        adapter.add(item(host, "app_name:'试玩',package_name:'p.steps',list:["
                + "{title:'首步',guide:'首步说明',award:0.5,award_checkin:5,a_status:9},"
                + "{title:'已领步',guide:'已领说明',award:0.3,award_checkin:5,a_status:9},"
                + "{title:'待做步',guide:'待做说明',award:0.2,award_checkin:5,a_status:1},"
                + "{title:'锁定步',guide:'锁定说明',award:0.1,award_checkin:2,a_status:1}]"));
        // The intent carries only the follow flag, so the screen shows the task taken from the
        // adapter's current selection.
        adapter.selectCurrent(0);
        return Robolectric.buildActivity(TaskDetailActivity.class, new Intent().putExtra("follow", follow)).setup().get();
    }

    private static TextView find(View view, String text) {
        // Depth-first search for the first TextView whose text equals the given text, checking a
        // view before its children; returns null if none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Steps: claimed ones marked and moved below the pending ones (guide first), locked ones greyed; follow mode hides guides. */
    @Test
    public void stepsShowTheirStates() throws Exception {
        // The stored value for p.steps is set before both screens open, so it is the same for the
        // normal and the follow run.
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("p.steps", "YES_follow").commit();
        TaskDetailActivity screen = detail(false);
        View all = screen.findViewById(R.id.ll_allitem);
        List<String> shown = texts(all);
        // The first step stays on top with its guide even though it is claimed. The pending steps
        // follow, then the other claimed step with its guide before its title. indexOfSubList > 0
        // also requires some text before the list.
        assertTrue(shown.toString(), Collections.indexOfSubList(shown, Arrays.asList("首步", "+0.5元", "   (已领取)", "首步说明",
                "待做步", "+0.2元", "待做说明", "锁定步", "+0.1元", "锁定说明", "已领说明", "已领步", "+0.3元", "   (已领取)")) > 0);
        // The locked step (award_checkin 2) and the claimed one share the subFont colour, while a
        // pending step does not.
        int grey = screen.getResources().getColor(R.color.color_subFont);
        assertEquals(grey, find(all, "锁定步").getCurrentTextColor());
        assertEquals(grey, find(all, "已领步").getCurrentTextColor());
        assertFalse(grey == find(all, "待做步").getCurrentTextColor());
        assertFalse(label(screen.getWindow().getDecorView(), R.id.tv_install).contains("去使用"));

        // In follow mode no guide text appears, and the button offers to open the app.
        screen = detail(true);
        shown = texts(screen.findViewById(R.id.ll_allitem));
        assertFalse(shown.contains("首步说明") || shown.contains("待做说明") || shown.contains("已领说明"));
        assertEquals("去使用", label(screen.getWindow().getDecorView(), R.id.tv_install));
    }

    /** A task with no step of award_checkin 5: its screen opens, a tap downloads it, and once installed a tap opens it for two minutes. */
    @Test
    public void taskWithoutTimedStepDownloadsAndOpens() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        login(host, "demo-wx-code");
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        TaskHomeAdapter adapter = new TaskHomeAdapter(host);
        // Only one step, with award_checkin 1, and the apk comes from the task's url field.
        adapter.add(item(host, "package_name:'p.plain',url:'" + backend.url() + "apk/p.plain.apk',"
                + "list:[{title:'下载安装',award_checkin:1,a_status:1}]"));
        adapter.selectCurrent(0);
        ActivityController<TaskDetailActivity> controller = Robolectric.buildActivity(TaskDetailActivity.class).setup();
        TaskDetailActivity screen = controller.get();
        View install = screen.findViewById(R.id.tv_install);
        // Usage access was allowed above, so the first tap downloads at once.
        install.performClick();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        waitForText(screen, "下载结束，立即安装");

        installApp("p.plain", TaskFragmentTest.launcherFilter());
        install.performClick();
        assertEquals("p.plain", next(screen).getComponent().getPackageName());
        // remain_seconds is 120 after opening, even though this task gives no sec value.
        assertEquals(120, screen.remain_seconds);
        controller.pause().stop().destroy();
    }

    /** The countdown goes on from the saved deadline, and only while the user is away from this screen. */
    @Test
    public void countdownRunsFromDeadlineWhileAway() throws Exception {
        // Deadline in epoch seconds, 50 s from now, saved under the package name plus
        // remain_seconds, with current_packagename naming this task.
        long deadline = new Date().getTime() / 1000 + 50;
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("current_packagename", "p.steps")
                .putString("p.steps" + "remain_seconds", "" + deadline).commit();
        installApp("p.steps", TaskFragmentTest.launcherFilter());
        Activity host = Robolectric.setupActivity(Activity.class);
        TaskHomeAdapter adapter = new TaskHomeAdapter(host);
        adapter.add(item(host, "package_name:'p.steps',list:[{award_checkin:5,a_status:1,sec:120}]"));
        adapter.selectCurrent(0);
        ActivityController<TaskDetailActivity> controller = Robolectric.buildActivity(TaskDetailActivity.class).setup();
        final TaskDetailActivity screen = controller.get();
        final int first = screen.remain_seconds;
        // The screen counts from the saved deadline, so a moment after saving it shows between 1
        // and 50 seconds and prints that value in the label.
        assertTrue("" + first, first > 0 && first <= 50);
        assertEquals("打开体验中，还余" + first + "秒", label(screen.getWindow().getDecorView(), R.id.tv_install));
        // 1.5 s of real time pass with the screen in front, and remain_seconds must not change.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first, screen.remain_seconds);
        // After pause the countdown ticks, and remain_seconds drops below its first value.
        controller.pause();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.remain_seconds < first;
            }
        });
        controller.destroy();
    }

    /** replace_macro: click id from a small download reply, touch points as ext, "?" or "&". */
    @Test
    public void replaceMacroFillsClickIdAndTouchPoints() throws Exception {
        TaskHomeItem item = item(Robolectric.setupActivity(Activity.class), "package_name:'p.m',list:[{award_checkin:5,a_status:1}]");
        // #CLICKID# is the click-id placeholder; before any download reply has been read, it stays
        // in place.
        String url = "http://h/c?task=1&cid=#CLICKID#";
        // Mode 0 appends an empty ext, joined with "&" because the URL already has a query.
        assertEquals(url + "&ext=", item.replace_macro(url, 0));
        // Stores the touch points; mode 2 then adds them as URL-encoded ext JSON under "s",
        // holding down_x 1 and up_y 4 among the values.
        item.setxy(1, 2, 3, 4);
        String xy = URLDecoder.decode(item.replace_macro(url, 2), "UTF-8");
        assertTrue(xy, xy.startsWith(url + "&ext={\"s\":{") && xy.contains("\"down_x\":\"1\"") && xy.contains("\"up_y\":\"4\""));

        File reply = new File(app.getFilesDir(), "reply.json");
        FileWriter out = new FileWriter(reply);
        out.write("{\"ret\":1,\"data\":{\"clickid\":\"no\",\"dstlink\":\"http://h/no.apk\"}}");
        out.close();
        // analysefilename reads a reply file and returns its dstlink only when ret is 0; with ret
        // 1 it returns null.
        assertNull(item.analysefilename(reply.getPath()));
        out = new FileWriter(reply);
        out.write("{\"ret\":0,\"data\":{\"clickid\":\"ck9\",\"dstlink\":\"http://h/a.apk\"}}");
        out.close();
        // The good reply also supplies click id ck9 for the macros below.
        assertEquals("http://h/a.apk", item.analysefilename(reply.getPath()));
        // After the good reply, #CLICKID# becomes ck9.
        assertTrue(item.replace_macro(url, 2).startsWith("http://h/c?task=1&cid=ck9&ext=%7B"));
        // With no query in the URL, mode 1 starts ext with "?" and holds only the click id,
        // URL-encoded.
        assertEquals("http://h/a?ext=%7B%22click_id%22%3A%22ck9%22%7D", item.replace_macro("http://h/a", 1));
    }
}
