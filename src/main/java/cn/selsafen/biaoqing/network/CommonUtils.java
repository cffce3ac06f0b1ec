package cn.selsafen.biaoqing.network;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import cn.selsafen.biaoqing.jsondata.UserInfoS2C;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Random;

public class CommonUtils {
    public static final String Action_ChangeTab = "cn.selsafen.biaoqing.CHANGE_TAB";
    public static final boolean TEST_VERSION = false;
    public static final boolean SHOW_WX = true;
    public static final boolean SHOW_MOBILE = true;
    public static final float MIN_FLOAT = 0.001f;

    public static final int request_REQUEST = 1;
    public static final int request_INFORMATION = 2;
    public static final int request_TIXIAN = 3;
    public static final int result__REQUEST = 101;
    public static final int result__INFORMATION = 102;
    public static final int result__TIXIAN = 103;

    public static String getASVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? "" : String.valueOf(info.metaData.get("UMENG_CHANNEL"));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Folder for downloads and Fresco's disk cache, inside the app's external files folder. */
    public static String getDataPath() {
        File dir = HttpConnectionWithSSL.mContext.getExternalFilesDir(null);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String generateLocalFileName(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The stored "user_id", or 0 when none is stored. */
    public static int getUserId(SharedPreferences sharedPre) {
        try {
            return Integer.parseInt(sharedPre.getString("user_id", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void wf(String s) {
        Log.e("wf", "" + s);
    }

    public static String convertmoney2str(float money) {
        return String.format("%.2f", money);
    }

    public static String convertmoney2str(String money) {
        try {
            return convertmoney2str(Float.parseFloat(money));
        } catch (Exception e) {
            return "0.00";
        }
    }

    public static String double2string(double d) {
        return String.format("%.2f", d);
    }

    /** The user's account comes from the WeChat (or QQ) login, so a loaded user counts as bound. */
    public static boolean WX_Binded(Context context) {
        return UserInfoS2C.hasUser();
    }

    public static boolean Mobile_Binded(Context context) {
        return UserInfoS2C.hasPhone();
    }

    /** Keeps a copy of a server text in the app's files folder under the given name and returns it. */
    public static String getString(Context context, String data, String filename) {
        try {
            FileOutputStream os = new FileOutputStream(new File(context.getFilesDir(), filename));
            os.write(data.getBytes("UTF-8"));
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The package name inside an APK file, or "" when it can't be read. */
    public static String apkInfo(String apkFile, Context context) {
        if (apkFile == null) return "";
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFile, 0);
        return info == null ? "" : info.packageName;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            return packageName != null && context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openApp(String apkFile, String packageName, Context context) {
        if (packageName == null || packageName.length() == 0 || packageName.startsWith("#")) {
            packageName = apkInfo(apkFile, context);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** True when usage access is granted; otherwise opens its settings screen and returns false. */
    public static boolean jumpGrantSetting(Activity activity) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName());
        if (mode == AppOpsManager.MODE_ALLOWED) {
            return true;
        }
        activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        return false;
    }

    public static Bitmap readBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeStream(context.getResources().openRawResource(resId), null, opt);
    }

    public static byte[] bmpByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
