package cn.selsafen.biaoqing.test;

import android.util.Log;

/**
 * Logs data the app could not handle, so it can be looked at later.
 */
public class CrashHandler {
    public static void ErrorLog(String msg) {
        Log.e("CrashHandler", "" + msg);
    }
}
