package cn.selsafen.biaoqing.network;

public interface IDownloadCallback {
    void onDownloadStart(String package_name);

    void onThreadFinished(String file_name);

    void onThreadProgress(String package_name, int progress);

    String analysefilename(String orig_name);
}
