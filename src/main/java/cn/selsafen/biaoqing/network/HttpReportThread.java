/*
 * Runs one background worker that sends queued URLs as GET requests, one at a time and oldest
 * first. addUrl appends to urls and wakes the worker. run loops forever, popping a URL and handing
 * it to NetManager; when the queue is empty it waits on the list's monitor for up to 60 seconds.
 * Responses are ignored and failures only logged.
 */
package cn.selsafen.biaoqing.network;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HttpReportThread extends Thread implements IReportAction {
    /**
     * True once the worker has found the queue empty; it starts true so the first addUrl sends a
     * notify.
     */
    static Boolean sleeping = true;

    static HttpReportThread instance = null;

    /**
     * The worker is created and started on the first call; later calls return the same one.
     */
    public static HttpReportThread getInstance() {
        if (null == instance) {
            instance = new HttpReportThread();
            instance.start();
        }
        return instance;
    }

    private HttpReportThread() {

    }

    @Override
    public void run() {
        while (true) {
            String url = popurl();
            start_one_httprequest(url);
            wait_sleep();
        }
    }

    protected void wait_sleep() {
        // sleeping is read and written only under the urls lock, so a url added after the
        // queue was found empty always clears it or wakes this wait.
        synchronized (urls) {
            if (sleeping) {
                try {
                    // Timed, so the worker wakes at least every 60 seconds and polls the queue
                    // again even without a notify.
                    urls.wait(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected String popurl() {
        synchronized (urls) {
            if (urls.size() > 0) {
                String s = urls.get(0);
                urls.remove(0);
                return s;
            }

            //全部清空，执行完毕
            sleeping = true;
        }
        return null;
    }

    protected void start_one_httprequest(String url) {
        // A null URL means the queue was empty, and no request is made.
        if (null != url) {
            NetManager netManager = new NetManager();
            netManager.HttpRequestFunc("", url, "GET",
                    new IHttpRequestCallback() {
                        @Override
                        public void onHttpSuccess(String responseString) {
                        }

                        @Override
                        public void onHttpFailure(int code) {
                            Log.e("reportShowAndClick", "onHttpFailure" + code);
                        }

                    }, 3, false);
        }

    }

    List<String> urls = new ArrayList<String>();

    @Override
    public void addUrl(String newurl) {
        synchronized (urls) {
            urls.add(newurl);
        }

        synchronized (urls) {
            try {
                // Only a sleeping worker is notified; otherwise it picks the URL up on its next
                // loop.
                if (sleeping) {
                    Log.e("addUrl", newurl);
                    urls.notifyAll();
                    sleeping = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
