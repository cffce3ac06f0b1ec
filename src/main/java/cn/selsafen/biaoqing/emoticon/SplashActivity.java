/*
 * Startup screen that checks the phone-state and storage permissions, then sets up Fresco and
 * opens TabActivity. One second after onCreate the return button is clicked in code; its handler
 * either shows the claim texts and grant button when a permission is missing, or shows a progress
 * dialog and calls inited. The grant button requests both permissions together, and when both come
 * back granted the return button is clicked again, re-running the check. inited can also be
 * reached from the USER_INFO_REFRESH, USER_DATA_REFRESH and AWARD_REFRESH broadcasts, and it
 * finishes this activity.
 */
package cn.selsafen.biaoqing.emoticon;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.selsafen.biaoqing.InitAction;
import cn.selsafen.biaoqing.R;
import cn.selsafen.biaoqing.comsg.ProgressDialog;
import cn.selsafen.biaoqing.jsondata.DeviceInfoC2S;
import cn.selsafen.biaoqing.network.CommonUtils;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SplashActivity extends BaseActivity implements View.OnClickListener, InitAction.InitActionCaller {

    /**
     * Public and static so other classes can read the channel and version name once onCreate has
     * stored them; both are empty before then.
     */
    public static String channel = "";
    public static String version = "";
    /**
     * Indexes 0 and 1 are checked separately below, and onRequestPermissionsResult reads
     * grantResults in this same order.
     */
    private static String[] PERMISSION = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    boolean mpermission0 = false;
    boolean mpermission1 = false;
    boolean haveuserinfo = false;
    boolean haveuserdata = false;
    boolean haveawarddata = false;
    private IntentFilter mIntentFilter;
    private ProgressDialog progressDialog = null;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the first USER_INFO_REFRESH calls inited; the other two actions call it on
            // every broadcast.
            if (action.equalsIgnoreCase("USER_INFO_REFRESH") && !haveuserinfo) {
                haveuserinfo = true;
                inited();
            }

            if (action.equalsIgnoreCase("USER_DATA_REFRESH")) {
                haveuserdata = true;
                inited();
            }

            if (action.equalsIgnoreCase("AWARD_REFRESH")) {
                haveawarddata =true;
                inited();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        channel = CommonUtils.getChannel(SplashActivity.this);
        version = CommonUtils.getASVersionName(SplashActivity.this);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("USER_INFO_REFRESH");
        mIntentFilter.addAction("USER_DATA_REFRESH");
        mIntentFilter.addAction("AWARD_REFRESH");
        // Registered here and unregistered in onDestroy; the pair must stay balanced, or Android
        // reports a leaked receiver or throws on unregister.
        registerReceiver(mReceiver, mIntentFilter);

        final Button bt_return = (Button)findViewById(R.id.bt_return);
        bt_return.setOnClickListener(this);

        Button bt_grant = (Button)findViewById(R.id.bt_grant);
        bt_grant.setOnClickListener(this);

        mpermission0 = false;
        mpermission1 = false;

        // One second after start, the return button is clicked in code, unless the user has left.
        // This runs the permission check without user input.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                if (!isFinishing())
                    bt_return.performClick();
            }
        }, 1000);

        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText("version " + CommonUtils.getASVersionName(SplashActivity.this));
        MobclickAgent.setDebugMode(true);
    }

    private boolean islacksOfPermission(String permission) {
        // Below API 23 permissions are granted at install, so nothing is reported as lacking.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 16) {    //PERMISSION_REQUEST_CONSTANT
            // Both results must be granted; on denial mpermission0 stays false, nothing moves on,
            // and the claim texts and grant button stay visible for another try.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                mpermission0 = true;
            }

            decide_start_main_activity();
        } else {
            // Only code 16 is requested on this screen; a result for any other code closes it.
            finish();
        }
    }

    /**
     * Clicks the return button in code so its handler re-checks with checkPermissions before
     * moving on, rather than relying on the result array alone.
     */
    private void decide_start_main_activity() {
        if (mpermission0) {
            Button bt_return = (Button) findViewById(R.id.bt_return);
            bt_return.performClick();
        }
    }

    //校检权限
    private boolean isMarshmallow(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isGranted_(final String permission){
        final int checkSelfPermission = ActivityCompat.checkSelfPermission(this, permission);
        return (checkSelfPermission == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isGranted(final String permission){
        return !isMarshmallow() || isGranted_(permission);
    }

    protected boolean checkPermissions(){
        boolean granted = true;
        // The second permission is checked only when the first is granted, so a false result does
        // not tell which one, or whether both, are missing.
        if(!isGranted(PERMISSION[0])){
            granted = false;
            if(ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this,PERMISSION[0])){
                Log.d("","what?");
            }
        } else if (!isGranted(PERMISSION[1])) {
            granted = false;
            if(ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity.this,PERMISSION[1])){
                Log.d("","what?");
            }
        }
        return  granted;
    }

    protected boolean requestPermissions(){

        // Both are requested together even when only one is missing, with code 16, which
        // onRequestPermissionsResult matches; true means nothing was lacking.
        if(islacksOfPermission(PERMISSION[0])
                || islacksOfPermission(PERMISSION[1])
                ){
            ActivityCompat.requestPermissions(this, PERMISSION, 16);    //PERMISSION_REQUEST_CONSTANT
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_return:
                if (!checkPermissions()) {
                    TextView tv_claim3 = (TextView) findViewById(R.id.tv_claim3);
                    tv_claim3.setVisibility(View.VISIBLE);

                    TextView tv_claim2 = (TextView) findViewById(R.id.tv_claim2);
                    tv_claim2.setVisibility(View.VISIBLE);

                    TextView tv_claim1 = (TextView) findViewById(R.id.tv_claim1);
                    tv_claim1.setVisibility(View.VISIBLE);

                    Button bt_grant = (Button) findViewById(R.id.bt_grant);
                    bt_grant.setVisibility(View.VISIBLE);

                    // The placeholder is set to GONE so it stops taking space while the claim
                    // texts and grant button show.
                    View view_zhanwei = findViewById(R.id.view_zhanwei);
                    view_zhanwei.setVisibility(View.GONE);
                } else {
                    // The dialog stays up until inited hides and dismisses it.
                    progressDialog = new ProgressDialog(this, "");
                    progressDialog.show();

                    DeviceInfoC2S.calc_imei(this);
                    inited();
                }
                break;
            case R.id.bt_grant:
                requestPermissions();
                break;
            default:
                break;
        }
    }

    @Override
    public void displayUserId() {
    }

    @Override
    public void inited() {
        // Fresco is set up before TabActivity starts, with its main disk cache under the app's
        // data path; ShareBaseActivity.copyCachedEmoji later reads image files from this cache.
        Fresco.initialize(this,
                ImagePipelineConfig.newBuilder(this)
                        .setMainDiskCacheConfig(DiskCacheConfig.newBuilder(this).setBaseDirectoryPath(new File(CommonUtils.getDataPath())).build())
                        .build());

        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog.dismiss();
            progressDialog = null;
        }
        // inited also runs from the receiver without passing the return-button branch, so the
        // device id is computed here too.
        DeviceInfoC2S.calc_imei(this);

        Intent intent = new Intent(SplashActivity.this, TabActivity.class);
        startActivity(intent);
        // finish leads to onDestroy, which unregisters the receiver, so later broadcasts no longer
        // reach this screen.
        finish();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog = null;
        }
        super.onDestroy();
    }
}
