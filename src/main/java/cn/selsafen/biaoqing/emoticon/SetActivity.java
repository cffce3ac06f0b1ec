/*
 * Settings screen that shows the app version, starts the upgrade check and the feedback page, and
 * on account cancel clears the stored user and favorites, then broadcasts USER_MOBI_REFRESH and
 * closes. One click handler serves every row by view id, so a row wired in initView without its
 * own case in onClick reaches the default toast.
 */
package cn.selsafen.biaoqing.emoticon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.selsafen.biaoqing.InformationAdapter;
import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.jsondata.FavoriteTable;
import cn.selsafen.biaoqing.jsondata.UserInfoS2C;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;

public class SetActivity extends BaseActivity implements View.OnClickListener{
	private Button quitAccount;
	private TextView tv_versionname;
	private RelativeLayout btn_checkversion;
	private TextView btnAbout;
	private TextView tv_feedback;
	private CheckBox cb_msgreminder_3;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        
        initView();
    }
    
	/**
	 * Must run after setContentView, or findViewById returns null; it routes clicks on the about,
	 * quit, feedback, version and cache-delete rows to onClick.
	 */
	private void initView() {
		quitAccount = (Button)findViewById(R.id.btn_quitaccount);
		tv_versionname = (TextView)findViewById(R.id.tv_versionname);
		btn_checkversion = (RelativeLayout)findViewById(R.id.btn_checkversion);
		btnAbout = (TextView) findViewById(R.id.btn_about);	
		tv_feedback = (TextView)findViewById(R.id.tv_feedback);
		
		cb_msgreminder_3 = (CheckBox)findViewById(R.id.cb_msgreminder_3);
		
		btnAbout.setOnClickListener(this);
		quitAccount.setOnClickListener(this);
		tv_feedback.setOnClickListener(this);
		btn_checkversion.setOnClickListener(this);
        //清除缓存操作
		RelativeLayout bt = (RelativeLayout)findViewById(R.id.btn_cache_delete);
		// The cache-delete row may be absent from the layout, so it is wired only when found; like
		// the about row, it has no case in onClick and gets the default toast.
		if(bt!=null)
		bt.setOnClickListener(this);
        // getPackageInfo can throw NameNotFoundException; the failure is only printed, and the
        // version label keeps its layout text.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tv_versionname.setText("当前版本"+versionName);	
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        
		// The reminder box starts unchecked every time the screen is built; no stored setting is
		// read.
		boolean msgDetail = false ;
		cb_msgreminder_3.setChecked(msgDetail);
	}



	@Override
	public void onClick(View v) {
	    switch(v.getId()){
		case R.id.btn_checkversion:
			//检查升级
			InformationAdapter.onCheckUpgrade(this, false);
			
			break;		
       case R.id.btn_quitaccount:
    	   new AlertDialog.Builder(this)  
		    .setTitle(R.string.account_cancel)  
		    .setMessage(R.string.account_cancel_msg)  
		    .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		        	//注销用户信息
        			UserInfoS2C.clear_userinfo(SetActivity.this);
        			FavoriteTable.Clear();		        	
		        	switch_another_account();
		        }  
		    })  
		    .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		        	switch_another_account();
		        }  
		    }).setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   dialog.cancel();
               }
           }).show();  
			break;
		case R.id.tv_feedback:
			FeedbackAPI.setBackIcon(R.drawable.arrow_left_black);
			FeedbackAPI.openFeedbackActivity();
			break;
		default:
			Toast.makeText(this, "功能未实现！", Toast.LENGTH_SHORT).show();
			break;		
	    }
		
	}
    
    /**
     * Tells other screens through the USER_MOBI_REFRESH broadcast to reload user state, then
     * closes this one; the same exit runs from the dialog's buttons.
     */
    protected void switch_another_account(){
		//通知其他页面刷新
		Intent intent = new Intent("USER_MOBI_REFRESH");
        sendBroadcast(intent);

		finish();
    }
}
