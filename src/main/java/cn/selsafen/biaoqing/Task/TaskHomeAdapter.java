/*
 * Binds task rows for the home list and tracks one task in progress through download, install, a
 * timed trial and reward claim. An optional "follow" row is pinned at index 0 and survives clear.
 * displayView and DecideButtonVisible derive the button label and the progress dots from each
 * item's flags (finished, opened, downloaded, downloading) together with the base class's
 * countdown and download progress. The current item is set on a button click or in restoreOneItem;
 * the timer saves its remaining seconds and the download callbacks update it. A separate static
 * selection is held for access from elsewhere.
 */
package cn.selsafen.biaoqing.Task;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.jsondata.AwardS2C;
import cn.selsafen.biaoqing.network.CommonUtils;

import java.util.ArrayList;

public class TaskHomeAdapter extends TaskV2Adapter<TaskHomeItem> {
    /**
     * Shared by all instances and read only when addfollow builds the follow row; the double is
     * copied then, so later changes do not reach an existing row.
     */
    public static double follow_task_total_number = 0;
    /**
     * Static, so the row chosen by selectCurrent stays readable through getCurrentData without an
     * adapter reference.
     */
    static TaskHomeItem mCurrentData = null;

    public TaskHomeAdapter(Activity context) {
        super(context);
    }
    /**
     * A row counts as the follow row when its iconid matches, so any other row with the same icon
     * also returns true. It returns false with an empty list or no follow row.
     */
    public boolean isfollow(int position){
        boolean bret = false;
        if(listData==null||listData.size()<=0||follow_item==null) return false;
        TaskHomeItem head = listData.get(position);
        if(head.iconid==follow_item.iconid)
            bret = true;
        return bret;
    }

    /**
     * Once set, clear puts it back as the first row.
     */
    TaskHomeItem follow_item = null;
    @Override
    public void clear(){
        listData.clear();
        if(follow_item!=null)
            listData.add(0,follow_item);
    }
    /**
     * Each call inserts a new follow row at 0, so two calls give two rows, but a later clear keeps
     * only the newest one.
     */
    public void addfollow() {
        if(listData==null)
            listData = new ArrayList<TaskHomeItem>();
        follow_item = new TaskHomeItem(R.drawable.task_follow,"额外奖励",follow_task_total_number);
        listData.add(0, follow_item);
        notifyDataSetChanged();
    }
    /**
     * The button's tag is the row's item, which onClickHongbao reads back. Views are looked up
     * again on each bind.
     */
    @Override
    public void displayView(View rowView,TaskViewHolder holder, TaskHomeItem item) {
            holder.tv_money = (TextView) rowView.findViewById(R.id.tv_money);
            holder.tv_appname = (TextView) rowView.findViewById(R.id.tv_appname);
            holder.iv_appicon = (ImageView)rowView.findViewById(R.id.iv_appicon);
            holder.ll_download = (LinearLayout) rowView.findViewById(R.id.ll_download);
            holder.ll_install = (LinearLayout) rowView.findViewById(R.id.ll_install);
            holder.ll_open = (LinearLayout) rowView.findViewById(R.id.ll_open);
            holder.ll_button = (LinearLayout) rowView.findViewById(R.id.ll_button);
            holder.line1 = rowView.findViewById(R.id.line1);
            holder.tv_warning = (TextView) rowView.findViewById(R.id.tv_warning);
            holder.btn_hongbao = (Button) rowView.findViewById(R.id.btn_hongbao);
            holder.btn_hongbao.setTag(item);
            holder.btn_hongbao.setOnClickListener(this);
            // Values under 0.01 show no amount; for example 0.005 shows nothing, while 1.5 shows
            // "+", the formatted value and "元".
            if(item.mValue<0.01){
                holder.tv_money.setText("");
            }else{
                holder.tv_money.setText("+" + CommonUtils.double2string(item.mValue)+"元");
            }

        holder.tv_appname.setText(item.appname);

            if(item.applogo!=null)
                holder.iv_appicon.setImageBitmap(item.applogo);
            else{
                holder.iv_appicon.setImageResource(R.mipmap.yizhuanqian);
            }
            // The expanded flag shows or hides the seven detail views together.
            if (item.mExpanded) {
                holder.ll_download.setVisibility(View.VISIBLE);
                holder.ll_install.setVisibility(View.VISIBLE);
                holder.ll_open.setVisibility(View.VISIBLE);
                holder.ll_button.setVisibility(View.VISIBLE);
                holder.btn_hongbao.setVisibility(View.VISIBLE);
                holder.line1.setVisibility(View.VISIBLE);
                holder.tv_warning.setVisibility(View.VISIBLE);
            } else {
                holder.ll_download.setVisibility(View.GONE);
                holder.ll_install.setVisibility(View.GONE);
                holder.ll_open.setVisibility(View.GONE);
                holder.ll_button.setVisibility(View.GONE);
                holder.btn_hongbao.setVisibility(View.GONE);
                holder.line1.setVisibility(View.GONE);
                holder.tv_warning.setVisibility(View.GONE);
            }
        // This runs after the expand block, so a finished task hides the button even in an
        // expanded row.
        if(item.mTaskFinished){
            holder.btn_hongbao.setVisibility(View.GONE);
        }
        else {
            if (item.mTaskOpened) {
                // With 45 seconds left the label shows the countdown; at zero it asks the user to
                // claim the reward.
                if (remain_seconds > 0) {
                    holder.btn_hongbao.setText("  打开体验中，还余" + remain_seconds + "秒  ");
                } else {
                    holder.btn_hongbao.setText("  领取奖励  ");
                }
            } else if (item.isItemDownloaded()) {
                // The package name read from the downloaded APK is preferred; when that is null or
                // empty the item's own packagename is used.
                String mPackageName = CommonUtils.apkInfo(item.mApkFilename,mContext);
                if(mPackageName==null||mPackageName.length()==0)
                        mPackageName = item.packagename;
                if (CommonUtils.isAppInstalled(mContext, mPackageName)) {
                    holder.btn_hongbao.setText("  打开并体验 2分钟  ");
                } else {
                    //设置按钮上面显示功能：安装
                    holder.btn_hongbao.setText("  安装  ");
                }
            } else if(item.isItemDownloading(downing_url)&&downing_progress>0){
                // Only the download whose URL matches this item shows progress; at 0% the row
                // keeps the start label.
                holder.btn_hongbao.setText("  下载中："+downing_progress+"%  ");
            }else {//初始阶段
                holder.btn_hongbao.setText("  开始任务  ");
            }
        }
        // Runs last, so its icon overrides the logo or placeholder set above when iconid is
        // positive.
        homeFunctionA(rowView,item);
    }

    /**
     * setBackground needs API 16, hence the annotation. Only the current item gets the colorLine
     * background.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void homeFunctionA(View rowView, TaskHomeItem item) {
        LinearLayout ll_taskitem = (LinearLayout)rowView.findViewById(R.id.ll_taskitem);
        if(item.iscurrent()){
            ll_taskitem.setBackground(null);
            ll_taskitem.setBackgroundColor(mContext.getResources().getColor(R.color.colorLine));
        }
        else{
            ll_taskitem.setBackground(null);
        }
        TextView tv_appsize = (TextView)rowView.findViewById(R.id.tv_appsize);
        tv_appsize.setText("");
        tv_appsize.setVisibility(View.GONE);

        // Size is hidden for null, empty, "0MB", "0.0MB" and "0.00MB" in any case; other strings
        // such as "0.000MB" are shown.
        if(item.appsize!=null&&item.appsize.length()>0&&!item.appsize.equalsIgnoreCase("0MB")
                &&!item.appsize.equalsIgnoreCase("0.0MB")
                &&!item.appsize.equalsIgnoreCase("0.00MB")){
            tv_appsize.setVisibility(View.VISIBLE);
            tv_appsize.setText(item.appsize);
        }
        ImageView iv_appicon = (ImageView)rowView.findViewById(R.id.iv_appicon);
        if(item.iconid>0) {
            iv_appicon.setImageResource(item.iconid);
        }
    }
    //tv_money,tv_process,tv_status,view_open,view_finish
    @Override
    public void DecideButtonVisible(View rowView,TaskHomeItem item){
        // Steps with award_checkin 3 hide the amount and progress texts and show tv_empty in their
        // place.
        if ((item.stepObject!=null)&&(item.stepObject.award_checkin.intValue() == 3)){ //3 is no award for this step
            rowView.findViewById(R.id.tv_money).setVisibility(View.GONE);
            rowView.findViewById(R.id.tv_process).setVisibility(View.GONE);
            rowView.findViewById(R.id.tv_status).setVisibility(View.GONE);
            rowView.findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
        }
        else if(item.mTaskFinished){
            View view_dot = rowView.findViewById(R.id.view_finish);
            view_dot.setBackgroundResource(R.drawable.shape_corner_dot_green);
        }
        else {
            // An opened task marks both dots green; an installed but unopened one marks only the
            // open dot; a download in progress leaves the dots unchanged.
            if(item.mTaskOpened){
                View view_open = rowView.findViewById(R.id.view_open);
                view_open.setBackgroundResource(R.drawable.shape_corner_dot_green);
                View view_finish = rowView.findViewById(R.id.view_finish);
                view_finish.setBackgroundResource(R.drawable.shape_corner_dot_green);
            }
            else if (item.isItemDownloaded()) {
                String mPackageName = CommonUtils.apkInfo(item.mApkFilename,mContext);
                if(mPackageName==null||mPackageName.length()==0)
                    mPackageName = item.packagename;
                if (CommonUtils.isAppInstalled(mContext, mPackageName)) {
                    View view_open = rowView.findViewById(R.id.view_open);
                    view_open.setBackgroundResource(R.drawable.shape_corner_dot_green);
                }
            }
            else if(item.isItemDownloading(downing_url)&&downing_progress>0){
            }else {//初始阶段
                // The start state shows the amount, hides the progress texts and turns both dots
                // gray.
                rowView.findViewById(R.id.tv_money).setVisibility(View.VISIBLE);

                rowView.findViewById(R.id.tv_process).setVisibility(View.GONE);
                rowView.findViewById(R.id.tv_status).setVisibility(View.GONE);

                rowView.findViewById(R.id.view_open).setBackgroundResource(R.drawable.shape_corner_dot_gray);
                rowView.findViewById(R.id.view_finish).setBackgroundResource(R.drawable.shape_corner_dot_gray);
            }
        }
    }

    @Override
    public void onClickHongbao(View v) {

        // The tag set in displayView identifies the clicked row's item, which becomes the current
        // item before its click handler runs.
        mCurrentItem = (TaskHomeItem)v.getTag();
        if(mCurrentItem.onItemClick(mContext,this)){

        }
    }
    /**
     * Matches the package name ignoring case, then restores the APK file name and the remaining
     * seconds, stored under the package name plus "remain_seconds" (package p gives key
     * premain_seconds). A non-empty value marks the task opened and restarts the countdown. It
     * returns true on a match so the caller can stop searching.
     */
    @Override
    public boolean restoreOneItem(SharedPreferences mSharedPreferences, String mPackageName, int i, TaskHomeItem item) {
        if((item.packagename!=null)&&item.packagename.equalsIgnoreCase(mPackageName)){
            mCurrentItem = item;
            mCurrentItem.mApkFilename = mSharedPreferences.getString("apkfilename","");
            String seconds = mSharedPreferences.getString(item.packagename+"remain_seconds","");

            mCurrentItem.mTaskOpened = (seconds!=null)&&(seconds.length()>0);
            if(mCurrentItem.mTaskOpened){
                rerun(seconds);
            }
            if(!mCurrentItem.mExpanded){
                onItemClick(i);
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Expands row i without collapsing other rows.
     */
    public void onItemClick(int i) {
        listData.get(i).mExpanded = true;
        notifyDataSetChanged();
    }
    /**
     * pos_old is unused and pos_new is bounds-checked. Coordinates are truncated, so 12.7 becomes 12.
     */
    public void setxy(int pos_old,int pos_new,float x_down,float y_down,float x_up,float y_up){
        if(pos_new>=0&&pos_new<listData.size()) {
            TaskHomeItem item = listData.get(pos_new);
            if(item!=null){
                item.setxy((int)x_down,(int)y_down, (int)x_up,(int)y_up);
            }
        }

    }

    @Override
    public void timerFunction() {
        // Seconds are saved only while the current task is opened and has a package name, so
        // restoreOneItem can resume the countdown.
        if(mCurrentItem!=null&&mCurrentItem.packagename!=null&&mCurrentItem.mTaskOpened)
            TaskHomeItem.save_seconds(mContext,mCurrentItem.packagename,remain_seconds);
    }

    @Override
    public void switchCurrentItem() {
        // Clears the current item's progress flags and file name so it shows in its start state
        // again, then drops it as current.
        if(mCurrentItem!=null){
            mCurrentItem.itemfinish(false);
            mCurrentItem.mExpanded = false;
            mCurrentItem.mTaskOpened = false;
            mCurrentItem.mTaskFinished = false;
            mCurrentItem.mApkFilename = "";
        }
        mCurrentItem = null;
    }

    @Override
    public void onThreadFinishedT(String file_name) {
        // Expects a current item, since it is used with no null check. A package name that is
        // empty or starts with "#" is replaced with the one read from the finished APK.
        mCurrentItem.report_downloadfinish();
        mCurrentItem.report_install();

        mCurrentItem.mApkFilename = file_name;
        if(mCurrentItem.packagename==null||mCurrentItem.packagename.length()==0||mCurrentItem.packagename.startsWith("#")){
            mCurrentItem.packagename = CommonUtils.apkInfo(mCurrentItem.mApkFilename,mContext);
        }
    }

    @Override
    public void onDownloadStartT(String download_file_name) {
        // Without a current item the start is not reported.
        if(mCurrentItem!=null)
            mCurrentItem.report_downloadstart();
    }
    @Override
    public String analysefilenameT(String filename){
        // Returns null when no task is current.
        return mCurrentItem!=null?mCurrentItem.analysefilename(filename):null;
    }

    public void selectCurrent(int position) {
        // Replaces the static selection for every adapter instance.
        mCurrentData = listData.get(position);
    }
    public static TaskHomeItem getCurrentData(){
        return mCurrentData;
    }

    public void disable_invitecode() {
        // Replaces all rows with one invite row worth the invite award; unlike clear, it does not
        // keep the follow row.
        listData.clear();
        listData.add(new TaskHomeItem(R.drawable.claim1,"邀请收徒",AwardS2C.getInstance().invite_award));
        notifyDataSetChanged();
    }
}
