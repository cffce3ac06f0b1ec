/*
 * Installs a downloaded APK; DownLoadThread prefers it over system intents.
 */
package cn.selsafen.biaoqing.network;

import android.content.Context;

public interface IInstaller {
    void installApk(Context context, String name);
}
