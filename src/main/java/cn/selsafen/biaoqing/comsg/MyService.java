package cn.selsafen.biaoqing.comsg;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Watches the package of the task being tried: each second, while that app is in the
 * foreground, it sends TOPMONITOR_ACTION with the package name.
 */
public class MyService extends Service {
    public static final String SERVICE_NAME = "cn.selsafen.biaoqing.MONITOR";
    public static final String PACKAGE_KEY = "package";

    String mPackage;
    final Handler mHandler = new Handler();
    final Runnable mWatch = new Runnable() {
        @Override
        public void run() {
            if (mPackage != null && BackgroundUtil.isForeground(MyService.this, mPackage)) {
                Intent intent = new Intent("TOPMONITOR_ACTION");
                intent.putExtra(PACKAGE_KEY, mPackage);
                sendBroadcast(intent);
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra(PACKAGE_KEY) != null) {
            mPackage = intent.getStringExtra(PACKAGE_KEY);
        }
        mHandler.removeCallbacks(mWatch);
        mHandler.post(mWatch);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mWatch);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
