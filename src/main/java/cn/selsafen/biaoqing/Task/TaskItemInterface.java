/*
 * Callbacks a task list offers its items: countdown, APK download or install, refresh, countdown
 * start.
 */
package cn.selsafen.biaoqing.Task;

public interface TaskItemInterface {
    int getremain_seconds();
    boolean downloadapk(String mApkFilename, String url, String adurl);
    void refresh();
    void startrun(String packagename);
}
