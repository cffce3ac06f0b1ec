/*
 * Receives DownLoadThread's start, progress and finish events, and supplies its retry URL.
 */
package cn.selsafen.biaoqing.network;

public interface IDownloadCallback {
    void onDownloadStart(String file_name);

    void onThreadFinished(String file_name);

    void onThreadProgress(String orig_url, int progress);

    String analysefilename(String file_name);
}
