/*
 * Shows the detail screen for the single task item returned by TaskHomeAdapter.getCurrentData(),
 * draws its steps as rows, and drives the install, open and timed-trial flow for that item.
 * onCreate first restores saved progress from the "userInfo" preferences and then builds the
 * views. A tap on tv_install goes through onItemClick, which either opens the installed app and
 * starts the countdown, or downloads or installs the APK through the one static DownLoadThread
 * slot, whose callbacks update the button. TaskTimer calls call1second to count down. When the
 * count reaches zero, onItemEnd reports the finish, writes a finish marker and broadcasts a
 * refresh. The preference keys current_packagename, apkfilename, <package>remain_seconds and
 * <package> carry this state between visits, and onResume rebuilds the countdown from them.
 */
package cn.selsafen.biaoqing.Task;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.comsg.BackgroundUtil;
import cn.selsafen.biaoqing.comsg.MyService;
import cn.selsafen.biaoqing.comsg.PopupManager;
import cn.selsafen.biaoqing.emoticon.BaseActivity;
import cn.selsafen.biaoqing.jsondata.TaskV2S2C.stepclass;
import cn.selsafen.biaoqing.jsondata.TaskV2S2C.taskclass;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;
import cn.selsafen.biaoqing.network.CommonUtils;
import cn.selsafen.biaoqing.network.DownLoadThread;
import cn.selsafen.biaoqing.network.IDownloadCallback;
import cn.selsafen.biaoqing.network.NetManager;

import java.io.File;
import java.util.Date;
import java.util.List;

public class TaskDetailActivity extends BaseActivity implements View.OnClickListener, TaskItemInterface, IDownloadCallback, TaskTimer.TaskTimerFunction {
    /**
     * Mode values passed to displayOtherItem; they decide whether a step's guide row goes above
     * its circle row (insert) or below it (append).
     */
    static final int append_mode = 2;
    static final int insert_mode = 1;
    TaskHomeItem mTaskData = null;
    /**
     * Seconds left in the trial countdown; it is set by startrun, rerun or onResume and is lowered
     * by call1second.
     */
    int remain_seconds = 0;
    /**
     * Set from the "follow" intent extra; it changes the button text, the finish marker value
     * ("YES_follow" instead of "YES") and whether guide texts are shown.
     */
    boolean followmode;
    /**
     * Becomes true in onResume and false in onPause, so call1second counts down only while this
     * screen is not resumed; onCreate also sets it to false once the steps are drawn.
     */
    Boolean m_bActive;

    private IntentFilter mIntentFilter;
    String mTopApplication;
    /**
     * Registered for the TOPMONITOR_ACTION broadcast in onCreate, but only when the step list is
     * not empty.
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Gives the button text for a finished task: "去使用" in follow mode, otherwise "任务已完成".
     */
    String get_finish_string()
    {
        return followmode ? "去使用": "任务已完成";
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_taskdetail);
        Intent intent = getIntent();
        // followmode must be known before restoreItem runs below, because restoreItem compares the
        // stored finish marker with the mode-specific value.
        followmode = intent.getBooleanExtra("follow", false);

        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("应用详情");

        TextView tv_install = (TextView) findViewById(R.id.tv_install);
        tv_install.setOnClickListener(this);
        if (followmode) tv_install.setText("去使用");

        // The item comes from a static holder on TaskHomeAdapter rather than from the intent, so
        // this screen shows whatever item the list last set there; with no item, the layout stays
        // at its defaults.
        mTaskData = TaskHomeAdapter.getCurrentData();
        if (mTaskData != null) {
            // Restore runs before any view is filled, so mTaskFinished and mTaskOpened already
            // hold their saved values when the button and the steps are drawn.
            restoreItem();

            mTaskData.report_views_new();

            TextView tv_appname = (TextView) findViewById(R.id.tv_appname);
            tv_appname.setText(mTaskData.appname);

            TextView tv_appsize = (TextView) findViewById(R.id.tv_appsize);
            tv_appsize.setText("");
            // Sizes that are empty or that spell zero ("0MB", "0.0MB", "0.00MB", in any letter
            // case) leave the size view with empty text; any other value is shown and made
            // visible.
            if (mTaskData.appsize != null && mTaskData.appsize.length() > 0 &&
                    !mTaskData.appsize.equalsIgnoreCase("0MB") &&
                    !mTaskData.appsize.equalsIgnoreCase("0.0MB") &&
                    !mTaskData.appsize.equalsIgnoreCase("0.00MB")) {
                tv_appsize.setVisibility(View.VISIBLE);
                tv_appsize.setText(mTaskData.appsize);
            }
            TextView tv_count = (TextView) findViewById(R.id.tv_count);
            taskclass task = mTaskData.getItemValue();
            if (task != null) {

                if (task.download_count != null && task.download_count.length() > 0) {
                    tv_count.setText(task.download_count + "人下载");
                } else {
                    tv_count.setText("");
                }

                TextView tv_number = (TextView) findViewById(R.id.tv_number);
                // The reward text is set only when it is above CommonUtils.MIN_FLOAT; otherwise
                // the layout's default text stays, so a zero or negative reward is never shown as
                // "0.0元".
                if (task.taward > CommonUtils.MIN_FLOAT) {
                    tv_number.setText(task.taward + "元");
                }

                TextView tv_description = (TextView) findViewById(R.id.tv_description);
                if (task.description != null) {
                    if (task.description.length() > 0) {
                        tv_description.setText(task.description);
                    }
                }

                ImageView iv_taskicon = (ImageView) findViewById(R.id.iv_taskicon);
                if (iv_taskicon != null && task.icon != null)
                    UserInfoS2C.displayusericon(task.icon, this, iv_taskicon);

                List<stepclass> steplist = task.list;
                if (steplist != null && steplist.size() != 0) {
                    // Step 0 fills views that are already in the layout, and each later step gets
                    // two new rows added to ll_allitem.
                    displayFirstItem(steplist.get(0));

                    // Appended rows start at child index 5 of ll_allitem. Each appended step adds
                    // a circle row and a guide row, so the next step's index moves up by 2: 5,
                    // then 7, then 9.
                    int position = 5;
                    LinearLayout ll_allitem = (LinearLayout) findViewById(R.id.ll_allitem);
                    for (int index = 1; index < steplist.size(); index++) {
                        stepclass stepobject = steplist.get(index);

                        // A step with a_status 9 is not appended; its two rows are inserted just
                        // before the line_middle child. Because addView pushes line_middle down
                        // each time, every such step lands directly above that divider, in list
                        // order.
                        if (stepobject.a_status.intValue() == 9) {
                            int tail = calculateIndex(ll_allitem, R.id.line_middle);
                            displayOtherItem(stepobject, tail, insert_mode);
                        } else {
                            displayOtherItem(stepobject, position, append_mode);
                            position++;
                            position++;
                        }
                    }

                    mIntentFilter = new IntentFilter();
                    mIntentFilter.addAction("TOPMONITOR_ACTION");
                    registerReceiver(mReceiver, mIntentFilter);

                    m_bActive = false;

                }
            }
        }
    }

    /**
     * Returns the index of the first child of ll_allitem whose id equals child_id. If no child
     * matches, it returns 0, so an insert would go to the top of the list. Each child id is logged
     * while scanning.
     */
    public int calculateIndex(LinearLayout ll_allitem, int child_id) {
        int position = 0;
        for (int idx = 0; idx < ll_allitem.getChildCount(); idx++) {
            Log.e("calculateIndex = ", "" + ll_allitem.getChildAt(idx).getId());
            if (ll_allitem.getChildAt(idx).getId() == child_id) {
                position = idx;
                break;
            }
        }
        return position;
    }


    /**
     * Converts dp to pixels by multiplying by the display density and cutting off the fraction.
     * For example, 9 dp at density 1.5 gives 13.5, which becomes 13 px.
     */
    protected int dp2px(int dp) {
        float fscale = this.getResources().getDisplayMetrics().density;
        return (int) (dp * fscale);
    }


    /**
     * Adds the two rows for one step at the given index of ll_allitem. The first row goes at
     * position and the second at position + 1, so they end up next to each other in the order the
     * mode sets.
     */
    protected void displayOtherItem(stepclass stepobject, int position, int mode) {

        LinearLayout ll_allitem = (LinearLayout) findViewById(R.id.ll_allitem);

        int detail_circle_width = getResources().getDimensionPixelSize(R.dimen.detail_circle_width);
        if (insert_mode == mode) {
            displayOtherItem2(stepobject, ll_allitem, detail_circle_width, position);
            displayOtherItem1(stepobject, ll_allitem, detail_circle_width, position + 1);
        } else if (append_mode == mode) {
            displayOtherItem1(stepobject, ll_allitem, detail_circle_width, position);
            displayOtherItem2(stepobject, ll_allitem, detail_circle_width, position + 1);
        }

    }

    /**
     * Builds the guide row: a vertical line image that stretches to the row's full height so it
     * links the circles above and below, a spacer, and the step's guide text, which can wrap onto
     * several lines.
     */
    protected void displayOtherItem2(stepclass stepobject, LinearLayout ll_allitem, int detail_circle_width, int position) {
        LinearLayout.LayoutParams lpItemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpItemParam.setMargins(dp2px(12), 0, dp2px(24), 0);

        LinearLayout newItem = new LinearLayout(TaskDetailActivity.this);
        newItem.setOrientation(LinearLayout.HORIZONTAL);
        ll_allitem.addView(newItem, position);
        newItem.setLayoutParams(lpItemParam);

        //  第一步：竖线
        {
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(detail_circle_width, LinearLayout.LayoutParams.MATCH_PARENT);

            ImageView iv_circle = new ImageView(TaskDetailActivity.this);
            iv_circle.setBackgroundResource(R.mipmap.line_vertical2);
            newItem.addView(iv_circle, lpItemParam2);
        }

        //  占格
        {
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(dp2px(8), detail_circle_width);
            View spacer = new View(TaskDetailActivity.this);
            newItem.addView(spacer, lpItemParam2);
        }

        //  文本
        {
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpItemParam2.setMargins(0, dp2px(4), 0, dp2px(8));
            lpItemParam2.gravity = Gravity.CENTER_VERTICAL;
            TextView tv_guide = new TextView(TaskDetailActivity.this);

            tv_guide.setTextColor(getResources().getColor(R.color.color_mainFont));
            newItem.addView(tv_guide, lpItemParam2);
            tv_guide.setText(stepobject.guide);
            tv_guide.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv_guide.setSingleLine(false);
            // In follow mode the guide text is hidden with GONE, so the row shrinks to the line
            // image and takes almost no space.
            if (followmode) {
                tv_guide.setSingleLine(true);
                tv_guide.setVisibility(View.GONE);
            }

            // The guide is drawn in the secondary colour unless award_checkin is 5; with
            // award_checkin 5 it is greyed only when a_status is 9.
            if (stepobject.award_checkin.intValue() != 5) {
                tv_guide.setTextColor(getResources().getColor(R.color.color_subFont));
            } else if (stepobject.a_status.intValue() == 9) {
                tv_guide.setTextColor(getResources().getColor(R.color.color_subFont));
            }
        }

    }

    /**
     * Builds the header row for a step. The row is exactly detail_circle_width tall and holds a
     * circle, a spacer, the title, a spacer, the reward, and a label when a_status is 9. The
     * reward always prints as "+<award>元", even when it is zero.
     */
    protected void displayOtherItem1(stepclass stepobject, LinearLayout ll_allitem, int detail_circle_width, int position) {
        LinearLayout.LayoutParams lpItemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, detail_circle_width);
        lpItemParam.setMargins(dp2px(12), 0, dp2px(24), 0);

        LinearLayout newItem = new LinearLayout(TaskDetailActivity.this);
        newItem.setOrientation(LinearLayout.HORIZONTAL);
        ll_allitem.addView(newItem, position);
        newItem.setLayoutParams(lpItemParam);

        ImageView iv_circle;
        TextView tv_title;
        TextView tv_money;

        //  第一步：圆圈
        {
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(detail_circle_width, detail_circle_width);

            iv_circle = new ImageView(TaskDetailActivity.this);
            iv_circle.setBackgroundResource(R.mipmap.circle_light4);
            newItem.addView(iv_circle, lpItemParam2);
        }
        //  占格
        {
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(dp2px(8), detail_circle_width);
            View spacer = new View(TaskDetailActivity.this);
            newItem.addView(spacer, lpItemParam2);
        }
        //  第二步，文字
        {
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, detail_circle_width);
            tv_title = new TextView(TaskDetailActivity.this);
            tv_title.setGravity(Gravity.CENTER_VERTICAL);

            tv_title.setTextColor(getResources().getColor(R.color.color_mainFont));
            newItem.addView(tv_title, lpItemParam2);
            tv_title.setText(stepobject.title);
            tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        //  占格
        {
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(dp2px(8), detail_circle_width);
            View spacer = new View(TaskDetailActivity.this);
            newItem.addView(spacer, lpItemParam2);
        }
        //  第三步，文字
        {
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, detail_circle_width);
            tv_money = new TextView(TaskDetailActivity.this);
            tv_money.setGravity(Gravity.CENTER_VERTICAL);
            tv_money.setTextColor(getResources().getColor(R.color.color_redLine));
            newItem.addView(tv_money, lpItemParam2);
            tv_money.setText("+" + stepobject.award + "元");
            tv_money.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        }
        if (stepobject.a_status.intValue() == 9) {
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, detail_circle_width);
            TextView tv_status = new TextView(TaskDetailActivity.this);
            tv_status.setGravity(Gravity.CENTER_VERTICAL);
            tv_status.setTextColor(getResources().getColor(R.color.color_subFont));
            newItem.addView(tv_status, lpItemParam2);
            tv_status.setText("   (已领取)");
            tv_status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        }

        // Picks the look from award_checkin and a_status. With award_checkin 5 and a_status 1, the
        // normal look stays. With award_checkin 5 and a_status 9 or 0, the circle is swapped and
        // the texts are greyed. With award_checkin 0 to 3, a lock icon is shown and the texts are
        // greyed. Other values change nothing.
        if (stepobject.award_checkin.intValue() == 5) {
            if (stepobject.a_status.intValue() == 1) {

            } else if (stepobject.a_status.intValue() == 9 || stepobject.a_status.intValue() == 0) {
                iv_circle.setBackgroundResource(R.mipmap.circle_light5);
                tv_title.setTextColor(getResources().getColor(R.color.color_subFont));
                tv_money.setTextColor(getResources().getColor(R.color.color_subFont));
            }
        } else if (stepobject.award_checkin.intValue() == 0 ||
                stepobject.award_checkin.intValue() == 1 ||
                stepobject.award_checkin.intValue() == 2 ||
                stepobject.award_checkin.intValue() == 3
                ) {
            iv_circle.setBackgroundResource(R.mipmap.mituo_cks_check_lock);
            tv_title.setTextColor(getResources().getColor(R.color.color_subFont));
            tv_money.setTextColor(getResources().getColor(R.color.color_subFont));
        }

    }


    /**
     * Fills the first step into the fixed views of the layout. Each text is set only when it is
     * non-empty or above MIN_FLOAT, so the layout's own text stays otherwise.
     */
    protected void displayFirstItem(stepclass stepobject) {
        TextView tv_first_title = (TextView) findViewById(R.id.tv_first_title);
        if (stepobject.title != null && stepobject.title.length() > 0) {
            tv_first_title.setText(stepobject.title);
        }
        TextView tv_first_award = (TextView) findViewById(R.id.tv_first_award);
        if (stepobject.award > CommonUtils.MIN_FLOAT) {
            tv_first_award.setText("+" + stepobject.award + "元");
        }
        TextView tv_guide = (TextView) findViewById(R.id.tv_guide);
        if (stepobject.guide != null && stepobject.guide.length() > 0) {
            tv_guide.setText(stepobject.guide);
        }

        if (followmode) {
            tv_guide.setSingleLine(true);
            tv_guide.setVisibility(View.GONE);
        }

        // For a step with a_status 9, the label is created and added to ll_first here, because the
        // first step has no row built in code.
        if (stepobject.a_status.intValue() == 9) {
            int detail_circle_width = getResources().getDimensionPixelSize(R.dimen.detail_circle_width);
            LinearLayout.LayoutParams lpItemParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, detail_circle_width);
            TextView tv_status = new TextView(TaskDetailActivity.this);
            tv_status.setGravity(Gravity.CENTER_VERTICAL);
            tv_status.setTextColor(getResources().getColor(R.color.color_subFont));
            tv_status.setText("   (已领取)");
            tv_status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            LinearLayout ll_first = (LinearLayout) findViewById(R.id.ll_first);
            ll_first.addView(tv_status, lpItemParam2);
        }

        // Uses the same award_checkin and a_status rules as displayOtherItem1. In the
        // award_checkin 0 to 3 case it also greys the install button and writes the guide text
        // into the title view.
        if (stepobject.award_checkin.intValue() == 5) {
            if (stepobject.a_status.intValue() == 1) {

            } else if (stepobject.a_status.intValue() == 9 || stepobject.a_status.intValue() == 0) {
                ImageView iv_first_icon = (ImageView) findViewById(R.id.iv_first_icon);

                iv_first_icon.setBackgroundResource(R.mipmap.circle_light5);
                tv_first_title.setTextColor(getResources().getColor(R.color.color_subFont));
                tv_guide.setTextColor(getResources().getColor(R.color.color_subFont));
                tv_first_award.setTextColor(getResources().getColor(R.color.color_subFont));
            }
        } else if (stepobject.award_checkin.intValue() == 0 ||
                stepobject.award_checkin.intValue() == 1 ||
                stepobject.award_checkin.intValue() == 2 ||
                stepobject.award_checkin.intValue() == 3
                ) {
            ImageView iv_first_icon = (ImageView) findViewById(R.id.iv_first_icon);

            iv_first_icon.setBackgroundResource(R.mipmap.mituo_cks_check_lock);
            TextView tv_install = (TextView) findViewById(R.id.tv_install);
            tv_install.setBackgroundResource(R.drawable.shape_corner_dot_gray);


            tv_first_title.setTextColor(getResources().getColor(R.color.color_subFont));
            tv_guide.setTextColor(getResources().getColor(R.color.color_subFont));
            tv_first_award.setTextColor(getResources().getColor(R.color.color_subFont));

            tv_first_title.setText(stepobject.guide);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_install:
                // Without a WeChat binding, the bind popup opens and nothing else happens. The
                // task flow starts only when CommonUtils.jumpGrantSetting also returns true.
                if (!CommonUtils.WX_Binded(this)) {
                    PopupManager.bindwx_show_old(this, findViewById(R.id.ll_allitem));
                    break;
                }

                if (CommonUtils.jumpGrantSetting(this)) {
                    onItemClick(this, mTaskData, this);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Chooses an action from the item's state. A finished task opens the app if it is installed.
     * An opened task either reopens the app while time is left or ends the task. Otherwise the app
     * is either opened to start the trial or downloaded or installed. It returns false only on the
     * download/install path.
     */
    public boolean onItemClick(Context mContext, TaskHomeItem item, TaskItemInterface adapter) {
        boolean run_finished = true;
        String mPackageName;
        if (item.mTaskFinished) {
            // The package name is read from the downloaded APK first and falls back to
            // item.packagename, so the installed check still works when the stored name is empty
            // or is a placeholder.
            mPackageName = CommonUtils.apkInfo(item.mApkFilename, mContext);
            if (mPackageName == null || mPackageName.length() == 0) {
                mPackageName = item.packagename;
            }
            if (mPackageName != null && mPackageName.length() > 0 && CommonUtils.isAppInstalled(mContext, mPackageName)) {
                CommonUtils.openApp(item.mApkFilename, item.packagename, mContext);
            }
        } else if (item.mTaskOpened) {
            // The remaining time comes through the adapter interface; here that is this activity,
            // whose getremain_seconds returns the countdown field.
            if (adapter.getremain_seconds() > 0) {
                Toast toast = Toast.makeText(mContext, "体验 2分钟还没结束，请稍候！", Toast.LENGTH_SHORT);
                toast.show();
                CommonUtils.openApp(item.mApkFilename, item.packagename, mContext);
            } else {
                onItemEnd(mContext, item, adapter);
            }
        } else {

            mPackageName = CommonUtils.apkInfo(item.mApkFilename, mContext);
            if (mPackageName == null || mPackageName.length() == 0) {
                mPackageName = item.packagename;
            }
            if (mPackageName != null && mPackageName.length() > 0 && CommonUtils.isAppInstalled(mContext, mPackageName)) {
                CommonUtils.openApp(item.mApkFilename, item.packagename, mContext);
                // The item is marked opened before startrun, because call1second counts down only
                // for items that are opened.
                item.mTaskOpened = true;
                item.report_installed();
                adapter.startrun(item.packagename);
            } else {
                String adurl;
                String url = item.url;
                {
                    // The ad URL is looked up with CommonUtils.getString, using the task URL and
                    // "downurl.txt"; the download thread receives both URLs.
                    adurl = CommonUtils.getString(mContext, url, "downurl.txt");
                }
                // downloadapk returns true only when an APK file name was already known and an
                // install was started; starting a fresh download, or being blocked by a running
                // one, returns false and is reported as a click.
                if (adapter.downloadapk(item.mApkFilename, item.url, adurl)) {
                    item.report_install();
                } else {
                    item.report_click();
                }

                run_finished = false;
                // The package name is saved as current_packagename, so restoreItem can find this
                // task again after the screen is recreated.
                itembegin(item);
            }
        }
        return run_finished;
    }

    /**
     * Ends the task. The toast and mExpanded = false happen on every call, but the finish reports,
     * the server queries, the saved marker and the broadcast happen only the first time, when
     * mTaskFinished is still false.
     */
    public void onItemEnd(Context mContext, TaskHomeItem item, TaskItemInterface mAdapter) {
        Toast toast = Toast.makeText(mContext, "本次任务结束", Toast.LENGTH_SHORT);
        toast.show();
        item.mExpanded = false;
        if (!item.mTaskFinished) {
            item.mTaskFinished = true;
            item.report_taskfinish();
            NetManager.queryremains(UserInfoS2C.getUserId(), mContext);
            NetManager netmgr = new NetManager();
            netmgr.postlocalapplist(UserInfoS2C.getUserId(), mContext);


            mAdapter.refresh();
            // Clears current_packagename, apkfilename and the remaining-time entry, and writes the
            // finish marker that restoreItem and onResume look for.
            itemfinish(item, true);

            // Tells other listeners to refresh; onlymainframe is false in this call.
            Intent mIntent = new Intent("TASK_FINISH_REFRESH");
            mIntent.putExtra("onlymainframe", false);
            sendBroadcast(mIntent);
        }
    }


    /**
     * Saves the task that is in progress, using the same "userInfo" preferences file that
     * restoreItem reads.
     */
    protected void itembegin(TaskHomeItem item) {
        SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("current_packagename", item.packagename);
        editor.commit();
    }

    /**
     * With success, the item's package key is set to "YES" or "YES_follow" to match the current
     * mode. Without success, it is set to an empty string. Either way the shared progress keys are
     * cleared.
     */
    protected void itemfinish(TaskHomeItem item, boolean success) {
        SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("current_packagename", "");
        editor.putString("apkfilename", "");
        editor.putString(item.packagename + "remain_seconds", "");
        if (success) {
            String finish_str = followmode ? "YES_follow" : "YES";
            editor.putString(item.packagename, finish_str);
        } else {
            editor.putString(item.packagename, "");
        }
        editor.commit();
    }

    /**
     * Only one download can run at a time, because progress is tracked in the static
     * DownLoadThread.downLoadThread; while it is set, this method only shows a toast. A known APK
     * file name means an install is started at once.
     */
    @Override
    public boolean downloadapk(String mApkFilename, String item_url, String adurl) {
        boolean run_finished = false;

        if (DownLoadThread.downLoadThread == null) {

            if (mApkFilename != null && mApkFilename.length() != 0) {
                DownLoadThread.installApk(TaskDetailActivity.this, mApkFilename);

                run_finished = true;
            } else {
                Toast toast = Toast.makeText(TaskDetailActivity.this, "开始下载", Toast.LENGTH_SHORT);
                toast.show();

                // The new file gets a generated 8-character name under the app's data path with
                // ".apk" added, so it does not collide with earlier downloads.
                String fileNameLocal = CommonUtils.getDataPath() + File.separator + CommonUtils.generateLocalFileName(8) + ".apk";

                DownLoadThread.downLoadThread = new DownLoadThread(this, fileNameLocal, adurl, item_url);
                // This activity is the callback, so onDownloadStart, onThreadProgress and
                // onThreadFinished update its button and clear the static slot.
                DownLoadThread.downLoadThread.setCallback(this).start();
            }
        } else {
            Toast toast = Toast.makeText(TaskDetailActivity.this, "有任务正在下载，请稍候……", Toast.LENGTH_SHORT);
            toast.show();
        }
        return run_finished;
    }


    @Override
    public void refresh() {

    }

    /**
     * Starts the countdown from the item's full duration (two minutes when the task has no timed
     * step) and joins the one-second timer. remain_seconds is persisted at once so it survives the
     * screen being closed.
     */
    @Override
    public void startrun(String packagename) {
        remain_seconds = mTaskData.remain_seconds != null ? mTaskData.remain_seconds : 2 * 60;
        TaskTimer.getInstance().addCaller(this);
        TaskHomeItem.save_seconds(this, packagename, remain_seconds);
    }

    /**
     * Returns the countdown that onItemClick reads through the TaskItemInterface.
     */
    @Override
    public int getremain_seconds() {
        return remain_seconds;
    }

    @Override
    public void onThreadFinished(String filename) {

        // The static slot is cleared first, even for an empty file name, so a later tap can start
        // a new download.
        DownLoadThread.downLoadThread = null;
        if (mTaskData != null) {
            if (filename == null || filename.length() == 0)
                return;

            onThreadFinishedT(filename);

            SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            // The APK path is saved so restoreOneItem can put it back into mTaskData.mApkFilename
            // when the screen is recreated.
            editor.putString("apkfilename", filename);
            editor.commit();
        }

        TextView tv_install = (TextView) findViewById(R.id.tv_install);
        tv_install.setText("下载结束，立即安装");
    }

    /**
     * Reports the finished download, stores the path, and takes the package name from the APK when
     * the known name is empty or starts with "#". It then starts MyService with that package and
     * joins the timer.
     */
    public void onThreadFinishedT(String filename) {
        mTaskData.report_downloadfinish();
        mTaskData.report_install();

        mTaskData.mApkFilename = filename;
        if (mTaskData.packagename == null || mTaskData.packagename.length() == 0 || mTaskData.packagename.startsWith("#")) {
            mTaskData.packagename = CommonUtils.apkInfo(mTaskData.mApkFilename, this);
        }

        Intent intent = new Intent(this, MyService.class);
        intent.setAction(MyService.SERVICE_NAME);
        intent.putExtra(MyService.PACKAGE_KEY, mTaskData.packagename);
        startService(intent);
        TaskTimer.getInstance().addCaller(this);
    }

    @Override
    public void onThreadProgress(String orig_url, int nProgress) {
        TextView tv_install = (TextView) findViewById(R.id.tv_install);
        tv_install.setText("  下载中：" + nProgress + "%  ");
    }

    @Override
    public void onDownloadStart(String file_name) {
        TextView tv_install = (TextView) findViewById(R.id.tv_install);
        tv_install.setText("开始下载");
        mTaskData.report_downloadstart();
    }

    @Override
    public String analysefilename(String file_name) {
        return analysefilenameT(file_name);
    }

    public String analysefilenameT(String file_name) {
        if (mTaskData != null)
            file_name = mTaskData.analysefilename(file_name);
        else
            file_name = null;
        return file_name;
    }

    @Override
    public void call1second() {
        timerFunction();
        // The countdown runs only while this screen is not in the foreground, the process check
        // for "cn.selsafen.zhuanqian" returns false, the task package is installed, and the task is
        // marked opened. Otherwise the tick only persists the current value.
        if (!m_bActive && !BackgroundUtil.isForeground(TaskDetailActivity.this, "cn.selsafen.zhuanqian")
                && mTaskData.packagename != null && mTaskData.packagename.length() > 0 &&
                CommonUtils.isAppInstalled(this, mTaskData.packagename) && mTaskData.mTaskOpened) {

            if (!mTaskData.mTaskOpened) {
                mTaskData.mTaskOpened = true;
                mTaskData.report_installed();
                remain_seconds = mTaskData.remain_seconds;
            }
            // Example: with 120 seconds left and the conditions met, each tick takes away 1, so
            // after 120 ticks the value reaches 0 and the finish branch runs.
            remain_seconds--;
            TextView tv_install = (TextView) findViewById(R.id.tv_install);
            if (remain_seconds <= 0) {
                // Leaving the timer before onItemEnd stops further ticks from trying to end the
                // task again.
                ontaskfinish1();
                TaskTimer.getInstance().removeCaller(this);
                onItemEnd(this, mTaskData, this);
            } else {
                tv_install.setText("  打开体验中，还余" + remain_seconds + "秒  ");
                // Saves again after the decrement, so the stored value matches the number on the
                // button.
                timerFunction();
            }
        }
    }

    /**
     * Saves the countdown only for an opened item that has a package name;
     * TaskHomeItem.save_seconds writes the value under that package.
     */
    public void timerFunction() {
        if (mTaskData == null) return;

        if (mTaskData.packagename != null && mTaskData.mTaskOpened) {
            TaskHomeItem.save_seconds(this, mTaskData.packagename, remain_seconds);
        }
    }


    /**
     * Restores progress only when no task is in progress or the task in progress is this item
     * (package names compared ignoring case). A different item that is in progress blocks both the
     * restore and the finished check.
     */
    public void restoreItem() {
        SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        String packagename_current = mSharedPreferences.getString("current_packagename", "");
        if (packagename_current == null || packagename_current.length() <= 0 || packagename_current.equalsIgnoreCase(mTaskData.packagename)) {
            if (packagename_current != null && packagename_current.length() > 0) {
                restoreOneItem(mSharedPreferences, packagename_current, -1, mTaskData);
            } else {
                // With no task in progress, only a finish marker that matches the current mode
                // marks the item finished and greys the button; a marker written in the other mode
                // is ignored.
                String finish_string = mSharedPreferences.getString(mTaskData.packagename, "");
                String finish_str = followmode ? "YES_follow" : "YES";
                if (finish_string != null && finish_string.length() > 0 && finish_string.equalsIgnoreCase(finish_str)) {
                    mTaskData.mExpanded = false;
                    mTaskData.mTaskFinished = true;
                    ontaskfinish2();
                }
            }
        }
    }

    /**
     * Returns true only in follow mode when the first step's a_status is 9; it returns false when
     * any link from the item to that step is missing.
     */
    public boolean isfollowfinished() {
        if (!followmode) return false;
        if (mTaskData == null) return false;
        taskclass task = mTaskData.getItemValue();
        if (task == null) return false;
        List<stepclass> steplist = task.list;
        if (steplist == null || steplist.size() == 0) return false;
        stepclass stepobject = steplist.get(0);
        if (stepobject.a_status.intValue() == 9)
            return true;

        return false;
    }

    /**
     * Restores an item from preferences. A matching finish marker marks it opened and restarts
     * MyService. If it is the saved current package, the APK path and the countdown come back.
     * Otherwise it returns false. The index argument is not read, and here item is mTaskData, so
     * both names point to the same object.
     */
    public boolean restoreOneItem(SharedPreferences mSharedPreferences, String packagename_current, int index, TaskHomeItem item) {
        boolean restore = true;

        String finish_str = followmode ? "YES_follow" : "YES";
        String finish_string = mSharedPreferences.getString(item.packagename, "");

        if (finish_string.length() > 0 && finish_string.equalsIgnoreCase(finish_str)) {
            mTaskData.mTaskOpened = true;

            Intent intent = new Intent(this, MyService.class);
            intent.setAction(MyService.SERVICE_NAME);
            intent.putExtra(MyService.PACKAGE_KEY, mTaskData.packagename);
            startService(intent);
        } else if (item.packagename != null && item.packagename.equalsIgnoreCase(packagename_current)) {
            mTaskData.mApkFilename = mSharedPreferences.getString("apkfilename", "");
            String remain_string = mSharedPreferences.getString(item.packagename + "remain_seconds", "");
            // An item counts as opened only when a remaining-time entry exists, because the
            // countdown is rebuilt from that entry.
            mTaskData.mTaskOpened = remain_string != null && remain_string.length() > 0;
            if (mTaskData.mTaskOpened) {
                rerun(remain_string);
            }
        } else {
            restore = false;
        }
        return restore;
    }

    /**
     * The stored value is read as a deadline in epoch seconds, and the time left is that deadline
     * minus the current time. Example: deadline 1000120 at 1000000000 ms gives 120 seconds. A
     * value that cannot be parsed is ignored, and then the timer is not joined.
     */
    public void rerun(String remain_string) {
        try {
            long deadline = Long.valueOf(remain_string).longValue();
            Date dt = new Date();
            remain_seconds = (int) (deadline - dt.getTime() / 1000);
            if (remain_seconds > 200) {
                Log.e("remain_seconds", "error3!");
            }
            TaskTimer.getInstance().addCaller(this);
        } catch (Exception e) {
        }
    }

    /**
     * Shown when the countdown ends: finished text and a grey button.
     */
    public void ontaskfinish1() {
        TextView tv_install = (TextView) findViewById(R.id.tv_install);
        tv_install.setText(get_finish_string());
        tv_install.setBackgroundResource(R.drawable.shape_corner_dot_gray);
    }

    /**
     * Sets the finished text. The button is always greyed outside follow mode. In follow mode it
     * is greyed only by the first step's state, using the same a_status and award_checkin rules as
     * the step rows.
     */
    public void ontaskfinish2() {
        TextView tv_install = (TextView) findViewById(R.id.tv_install);
        tv_install.setText(get_finish_string());

        if (!followmode) {
            tv_install.setBackgroundResource(R.drawable.shape_corner_dot_gray);
            return;
        }

        if (mTaskData == null) return;

        taskclass task = mTaskData.getItemValue();
        if (task == null) return;

        List<stepclass> steplist = task.list;
        if (steplist == null || steplist.size() == 0) return;
        stepclass stepobject = steplist.get(0);
        if (stepobject.a_status.intValue() == 9) {
            tv_install.setBackgroundResource(R.drawable.shape_corner_dot_gray);
            return;
        }

        if (stepobject.award_checkin.intValue() == 5) {
            if (stepobject.a_status.intValue() == 1) {
            } else if (stepobject.a_status.intValue() == 9 || stepobject.a_status.intValue() == 0) {
                tv_install.setBackgroundResource(R.drawable.shape_corner_dot_gray);
            }
        } else if (stepobject.award_checkin.intValue() == 0 ||
                stepobject.award_checkin.intValue() == 1 ||
                stepobject.award_checkin.intValue() == 2 ||
                stepobject.award_checkin.intValue() == 3
                ) {
            tv_install.setBackgroundResource(R.drawable.shape_corner_dot_gray);
        }
    }

    /**
     * Rebuilds the button on every return to this screen, because the trial app may have run or
     * been installed in the meantime. m_bActive is set at the end, which pauses the countdown in
     * call1second while the screen is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mTaskData == null) return;

        String mPackageName;
        mPackageName = CommonUtils.apkInfo(mTaskData.mApkFilename, this);
        if (mPackageName == null || mPackageName.length() == 0) {
            mPackageName = mTaskData.packagename;
        }
        if (mTaskData.mTaskFinished) {
            ontaskfinish2();
        } else {
            if (mTaskData.mTaskOpened) {
                // The remaining time is worked out again from the saved deadline instead of the
                // field, so time spent away from this screen is counted.
                SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                String remain_string = mSharedPreferences.getString(mTaskData.packagename + "remain_seconds", "");
                if (remain_string.length() > 0) {
                    long deadline = Long.valueOf(remain_string).longValue();
                    Date dt = new Date();
                    remain_seconds = (int) (deadline - dt.getTime() / 1000);
                    if (remain_seconds > 200) {
                        Log.e("remain_seconds", "error4!");
                    }
                }
                TextView tv_install = (TextView) findViewById(R.id.tv_install);
                if (remain_seconds > 0) {
                    tv_install.setText("  打开体验中，还余" + remain_seconds + "秒  ");
                }
            } else if (mPackageName != null && mPackageName.length() > 0 &&
                    CommonUtils.isAppInstalled(this, mPackageName)) {
                SharedPreferences mSharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
                String finish_string = mSharedPreferences.getString(mTaskData.packagename, "");
                String finish_str = followmode ? "YES_follow" : "YES";
                if (finish_string != null && finish_string.equalsIgnoreCase(finish_str)) {
                    mTaskData.mTaskOpened = true;
                }

                TextView tv_install = (TextView) findViewById(R.id.tv_install);
                tv_install.setText("去使用");
            }

        }
        m_bActive = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag lets call1second count down again once the user has left for the trial
        // app.
        m_bActive = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the timer stops call1second from reaching views of a destroyed activity.
        TaskTimer.getInstance().removeCaller(this);
        // The receiver was registered in onCreate only when mIntentFilter was set.
        if (mIntentFilter != null) unregisterReceiver(mReceiver);
    }
}
