/*
 * Row view references for item_task_new; TaskV2Adapter.getView creates one empty per new row and
 * caches it in the row's tag.
 */
package cn.selsafen.biaoqing.Task;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TaskViewHolder {
	TextView tv_appname;
	ImageView iv_appicon;
	Button btn_hongbao;
	LinearLayout ll_install;
	LinearLayout ll_open;
	LinearLayout ll_download;
	LinearLayout ll_button;
	TextView tv_warning;
	TextView tv_money;
	View line1;
}
