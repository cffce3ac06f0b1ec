/*
 * Downloads one file from a URL into a local path on its own thread, reports start, progress,
 * success and failure through a status-bar notification and an optional IDownloadCallback, and on
 * success hands the file to an APK installer. run calls downloadUpdateFile up to ten times, asking
 * the callback for a new URL after each reply too small to accept. It posts every event to the
 * Activity's UI thread as a Message for handleMessage. setExit marks the download abandoned, which
 * stops the copy loop at its next progress step and skips installation. HTTPS downloads first
 * replace the process-wide default socket factory.
 */
package cn.selsafen.biaoqing.network;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.content.FileProvider;

import cn.selsafen.biaoqing.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class DownLoadThread extends Thread {
    private static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    /**
     * Progress is reported in steps of this many percent, so the values shown are 3, 6, 9 and so
     * on rather than the exact percentage.
     */
    private static final int down_step_custom = 3;
    /**
     * Each constructor takes the next value as its notification id, starting at 1001, so several
     * downloads keep separate notifications.
     */
    static int global_count = 1001;

    /**
     * When set, installApk delegates to it and no system install intent is built.
     */
    static IInstaller apkInstaller = null;
    public static DownLoadThread downLoadThread = null;

    private Activity mContext = null;
    IDownloadCallback mCallback = null;
    private String file_name;

    /**
     * Values of Message.what, used only between run, downloadUpdateFile and handleMessage in this
     * class.
     */
    private static final int DOWN_ERROR = 0;
    private static final int DOWN_OK = 1;
    private static final int DOWN_PROGRESS = 2;
    private static final int DOWN_START = 3;
    /**
     * Connect and read timeout for downloads, in milliseconds.
     */
    private static final int TIMEOUT = 5000;
    private String down_url, orig_url;
    /**
     * Prepended to every notification title; nothing in this class assigns it, so it stays empty.
     */
    private String prefix = "";

    int notificationId = 0;
    /**
     * Also written by start; read through the synchronized getExit from both the download thread
     * and the UI thread.
     */
    public boolean willExit = false;

    public synchronized void setExit() {
        willExit = true;
    }

    synchronized boolean getExit() {
        return willExit;
    }

    public DownLoadThread setCallback(IDownloadCallback callback) {
        mCallback = callback;

        return this;
    }

    public DownLoadThread(Activity context, String file_name_, String down_url_, String orig_url_) {
        mContext = context;

        file_name = file_name_;
        down_url = down_url_;
        orig_url = orig_url_;

        notificationId = global_count++;
    }

    @Override
    public synchronized void start() {
        super.start();

        createNotification();
        willExit = false;
    }

    /**
     * Runs on the UI thread, since run and downloadUpdateFile only call it from runOnUiThread; it
     * updates this download's notification and forwards the event to mCallback when one is set.
     */
    public void handleMessage(Message msg) {
        String notifi_string;
        switch (msg.what) {
            case DOWN_START:
                if (mCallback != null) {
                    mCallback.onDownloadStart(file_name);
                }
                break;
            case DOWN_ERROR:
                notification_push("\u4e0b\u8f7d\u5931\u8d25\uff01");

                // Failure passes an empty name while success passes the file path, so the callback
                // can tell the two apart.
                if (mCallback != null)
                    mCallback.onThreadFinished("");
                break;
            case DOWN_OK://下载成功
                File file = new File(file_name);

                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, MIME_TYPE_APK);

                notification_push(prefix + "\u4e0b\u8f7d\u6210\u529f\uff01");
                if (mCallback != null)
                    mCallback.onThreadFinished(file_name);
                // Once the callback has been told, the notification for this download is removed.
                NotificationManager notificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
                // An abandoned download is not installed.
                if (getExit() == false)
                    installApk(mContext, file_name);
                break;

            case DOWN_PROGRESS://更新进度
                // arg1 carries the stepped percentage from downloadUpdateFile, e.g. 6, shown
                // against 100.
                int progress = msg.arg1;
                notifi_string = prefix + "\u4e0b\u8f7d\uff1a" + progress + "/" + 100;
                notification_push(notifi_string);

                if (mCallback != null)
                    mCallback.onThreadProgress(orig_url, progress);
                break;
        }
    }

    /**
     * Always the launcher icon; notification_push posts nothing when this is not positive.
     */
    private int getMainIcon(Activity mContext) {
        return R.mipmap.ic_launcher;
    }

    /**
     * Picks in order: the static apkInstaller if set, the FileProvider path on Android 7.0 (N) and
     * above, else a file URI view intent started as a new task, since the context need not be an
     * Activity.
     */
    public static void installApk(Context context, String file_name) {
        if (getInstaller() != null) {
            getInstaller().installApk(context, file_name);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installApk24(context, file_name);
        } else {
            Uri uri = Uri.fromFile(new File(file_name));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, MIME_TYPE_APK);
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing if the file is missing. Above Android 6.0 (M) the file is shared through a
     * content URI with a read grant; the intent is started only if some activity resolves it, so
     * no ActivityNotFoundException is thrown.
     */
    private static void installApk24(Context context, String filename){
        File apkFile = new File(filename);

        boolean exist = apkFile.exists();
        if (exist) {
            Intent installApkIntent = new Intent();
            installApkIntent.setAction(Intent.ACTION_VIEW);
            installApkIntent.addCategory(Intent.CATEGORY_DEFAULT);
            installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //android 7.0兼容
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                String authority = getFileProviderAuthority(context);
                if (authority != null) {
                    Uri contentUri = FileProvider.getUriForFile(context.getApplicationContext(), authority, apkFile);
                    installApkIntent.setDataAndType(contentUri, MIME_TYPE_APK);
                }
                // Lets the receiving installer read the content URI, which it could not open
                // otherwise.
                installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                installApkIntent.setDataAndType(Uri.fromFile(apkFile), MIME_TYPE_APK);
            }
            if (context.getApplicationContext().getPackageManager().queryIntentActivities(installApkIntent, 0).size() > 0) {
                context.getApplicationContext().startActivity(installApkIntent);
            }
        }
    }

    /**
     * Scans the app's own declared providers for a FileProvider whose authority ends in
     * ".fileprovider" and returns the first match; null if none matches or the package lookup
     * fails.
     */
    static String getFileProviderAuthority(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getApplicationContext().getPackageManager()
                    .getPackageInfo(
                            ctx.getApplicationContext().getPackageName(),
                            PackageManager.GET_PROVIDERS);

            for (ProviderInfo info : packageInfo.providers) {
                if (FileProvider.class.getName().equals(info.name) && info.authority.endsWith(".fileprovider")) {
                    return info.authority;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return null;
    }

    private static IInstaller getInstaller() {
        return apkInstaller;
    }

    @Override
    public void run() {
        try {
            for (int trytimes = 0; trytimes < 10; trytimes++) {
                long downloadSize = downloadUpdateFile(mContext, down_url, file_name);//这个是耗时的
                if (downloadSize > 16384) {
                    break;
                } else if (downloadSize <= 0 || trytimes == 9) {
                    // nothing came, or the last try still gave no more than a small reply
                    throw new IOException();
                }
                if (mCallback == null) {
                    break;
                }
                down_url = mCallback.analysefilename(file_name);
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Message m = new Message();
                        m.what = DOWN_START;
                        handleMessage(m);
                    }
                });
            }
            mContext.runOnUiThread(new Runnable() {//这个是在主线程 ，所以需要runOnUiThread方法
                @Override
                public void run() {
                    Message m = new Message();
                    m.what = DOWN_OK;
                    handleMessage(m);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the static downLoadThread reference is cleared; on success it is left as
            // it was.
            downLoadThread = null;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Message m = new Message();
                    m.what = DOWN_ERROR;
                    handleMessage(m);
                }
            });
        }
    }

    public void createNotification() {
        notification_push(prefix + "\u5f00\u59cb\u4e0b\u8f7d\u2026\u2026");
    }

    /**
     * Reuses notificationId, so each call replaces this download's previous notification instead
     * of adding one; Builder.build needs API 16 (JELLY_BEAN), so older devices get no
     * notification.
     */
    public void notification_push(String title) {
        int nIconId = getMainIcon(mContext);
        if (nIconId > 0) {
            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setSmallIcon(nIconId);

            builder.setContentTitle(title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Notification notification = builder.build();
                NotificationManager notificationManager =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    /**
     * Streams the body into file, overwriting it, and returns the number of bytes written, or 0
     * when the download is abandoned. A 404 throws IOException, as do connection and read
     * failures.
     */
    public long downloadUpdateFile(final Activity activity, String down_url, String file) throws IOException {
        long totalSize = 0;
        long downloadCount = 0;
        int updateCount = 0;
        InputStream inputStream = null;
        OutputStream os = null;
        URL url;
        HttpURLConnection conn;

        url = new URL(down_url);
        if (down_url.startsWith("https")) {
            useTls12SocketFactory();
            conn = (HttpsURLConnection) url.openConnection();
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);

        // getContentLength gives -1 when the length is unknown; the explicit connect retries it,
        // and a connect failure is only logged because getResponseCode below will raise it again.
        totalSize = conn.getContentLength();
        if (totalSize < 0) {
            try {
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            totalSize = conn.getContentLength();
        }
        // Only 404 is rejected here; other statuses go on to getInputStream.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new IOException("fail!");
        }
        try {
            inputStream = conn.getInputStream();
            os = new FileOutputStream(file, false);
            final int BUFFER_SIZE = 1024;
            byte[] buffer = new byte[BUFFER_SIZE];
            int readsize = 0;
            while ((readsize = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, readsize);
                downloadCount += readsize;// 时时获取下载到的大小
                /**
                 * 每次增张
                 */
                if (updateCount == 0 || downloadCount * 100 / totalSize >= updateCount
                        + down_step_custom) {
                    updateCount += down_step_custom;
                    // With no live activity neither the progress post nor the exit check runs, so
                    // the copy goes on to the end.
                    if (activity != null && !activity.isFinishing()) {
                        if (getExit()) {
                            // an abandoned download leaves no usable file: run reports it as failed
                            downloadCount = 0;
                            break;
                        }
                        // Copied into a final local because the Runnable runs later on the UI
                        // thread while updateCount keeps changing.
                        final int uicount = updateCount;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Message m = new Message();
                                m.what = DOWN_PROGRESS;
                                m.arg1 = uicount;
                                handleMessage(m);
                            }
                        });
                    }
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (inputStream != null) inputStream.close();
            if (os != null) os.close();
        }
        return downloadCount;
    }

    /**
     * Only removes the notification; the thread keeps running unless setExit is also called.
     */
    public void cancel() {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    HostnameVerifier hostnameVerifier = new MyHostnameVerifier();

    class MyHostnameVerifier implements HostnameVerifier {
        // host names are still checked by the verifier that was in place before this one
        private final HostnameVerifier previousVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return previousVerifier.verify(hostname, session);
        }
    }

    /**
     * Installs a Tls12SocketFactory wrapping a default-initialized TLS context as the default for
     * every later HttpsURLConnection in the process, not just this download; on failure the error
     * is logged and the earlier default stays.
     */
    private void useTls12SocketFactory() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            SSLSocketFactory NoSSLv3Factory = new Tls12SocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultSSLSocketFactory(NoSSLv3Factory);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
