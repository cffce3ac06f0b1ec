/*
 * Sends one HTTP or HTTPS request with JSON content headers, copies the response body into a file
 * and records the status. HttpsPost picks the success or error stream by status code and writes it
 * to the file. It then passes the same stream to one of two line readers chosen by the URL:
 * copySteamex for a reply led by a decimal size line, or copySteamtrunked for hex-sized chunks,
 * each of which is given to mCallback as it arrives. Results are left in mErrorCode and
 * mResponseString.
 */
package cn.selsafen.biaoqing.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpConnectionWithSSL {
    public static Context mContext = null;

    /**
     * Last failing status, or 504 after a timeout or chunk read error; it is never reset, so it
     * keeps the value from an earlier call.
     */
    int mErrorCode = 0;
    // Variables for receiving HttpsPost() Request
    String mResponseString = null;
    public Boolean bVerifyCer = false;
    HostnameVerifier hostnameVerifier = new MyHostnameVerifier();

    IHttpRequestCallback mCallback = null;

    private Gson gson = new Gson();

    private boolean isThreadWorking = true;

    public void exit() {
        isThreadWorking = false;
    }

    class MyHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * Returns true only when the status is 200; a 302 body is read but the call still returns
     * false, and any exception yields false.
     */
    public Boolean HttpsPost(String httpUrl, String method, String paramstr, String file) {
        InputStream inputStream = null;
        OutputStream os = null;
        HttpURLConnection urlConn = null;

        try {
            URL url;

            url = new URL(httpUrl);
            if (httpUrl.startsWith("https")) {
                useTls12SocketFactory();
                urlConn = (HttpsURLConnection) url.openConnection();
            } else {
                urlConn = (HttpURLConnection) url.openConnection();
            }
            // Timeouts of 60 seconds each for connecting and reading.
            urlConn.setRequestMethod(method);
            urlConn.setConnectTimeout(60000);
            urlConn.setReadTimeout(60000);

            urlConn.setRequestProperty("accept", "*/*");
            urlConn.setRequestProperty("Accept-Charset", "UTF-8");
            urlConn.setRequestProperty("Content-Type", "application/json");   //应该是json

            urlConn.connect();

            int code = urlConn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK){
                inputStream = urlConn.getInputStream();
            } else if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                inputStream = urlConn.getInputStream();
            } else {
                // Some error replies carry no error body, so the normal stream is tried instead;
                // mErrorCode keeps the status either way.
                inputStream = urlConn.getErrorStream();
                if (inputStream == null) {
                    inputStream = urlConn.getInputStream();
                }
                mErrorCode = code;
            }

            final int BUFFER_SIZE = 1024;
            // The file is overwritten, not appended to.
            os = new FileOutputStream(file, false);

            byte[] buffer = new byte[BUFFER_SIZE];
            int readsize = 0;
            while ((readsize = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, readsize);
            }

            // This query marker in the URL selects the chunk reader instead of the size-prefixed
            // one.
            if (httpUrl.contains("?streaming=true")) {
                Log.d("Timber", "inputStream streaming");
                mResponseString = inputStream == null ? "" : copySteamtrunked(inputStream);
            } else {
                mResponseString = inputStream == null ? "" : copySteamex(inputStream);
            }

            if (code == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }

        } catch (SocketTimeoutException e) {
            // A timeout is recorded as 504 and the call returns false.
            Log.d("Timber", "socket timeout (504), url:" + httpUrl);
            mErrorCode = 504;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On every path: the file is closed and the connection with its stream let go.
            try {
                if (os != null) os.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (urlConn != null) urlConn.disconnect();
        }
        return false;
    }

    /**
     * Joins lines without their line breaks until an empty line, end of stream, or the text
     * reaching count characters (8192 unless a leading size line says otherwise). E.g. lines "120"
     * then "{...}" set count to 120 and return the JSON line.
     */
    private String copySteamex(InputStream is) {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader in = new BufferedReader(isr);
        StringBuffer sb = new StringBuffer();
        String line;
        int count = 8192;
        try {
            while ((line = in.readLine()) != null) {

                if (line.length() <= 0) {
                    break;
                }
                // Checked before appending, so the result can run past count by up to one line.
                if (sb.length() >= count) {
                    break;
                }
                if (sb.length() == 0 && (!line.startsWith("{") && !line.startsWith("<"))) {
                    // Read as decimal; a non-numeric line throws NumberFormatException, which this
                    // method does not catch.
                    count = Integer.valueOf(line);
                    continue;
                }
                sb.append(line);

            }
            Log.d("HttpConnectionWithSSL", sb.toString());
            in.close();
            isr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Reads hex-sized chunks line by line, skipping empty lines, passes each line that fills its
     * announced size to mCallback.onHttpSuccess, and returns whatever text was not sent.
     */
    private String copySteamtrunked(InputStream is) {
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader in = new BufferedReader(isr);
        StringBuffer sb = new StringBuffer();
        String line;
        int count = 8192;
        try {

            while (true) {
                Log.d("Timber", "copySteamtrunked read");
                line = in.readLine();
                if (line == null) {
                    Log.d("Timber", "copySteamtrunked 1");
                    break;
                } else if (line.length() <= 0) { //换行
                    Log.d("Timber", "copySteamtrunked 2");
                    continue;
                } else if (sb.length() == 0 && (!line.startsWith("{") && !line.startsWith("<"))) { //count
                    // Hex size, e.g. "1a" gives 26. It is only read while nothing is buffered, so
                    // a size line arriving after partial text is appended as data.
                    count = Integer.parseInt(line, 16); //文本块的get文本数量，直接即为count，然后继续读取
                    Log.d("Timber", "copySteamtrunked, receive" + count);
                    continue;
                }
                sb.append(line);
                Log.d("Timber", "copySteamtrunked, line size:" + line.length());


                // A line one character shorter than count, e.g. 25 for 26, is treated as a whole
                // chunk: it is delivered at once and the buffer cleared.
                if (line.length() == count - 1) {
                    Log.d("Timber", "receive: " + line);
                    mCallback.onHttpSuccess(line);

                    sb.setLength(0);
                }
                // Only reached after a line is appended, so after a "0" size line the loop ends at
                // the next appended line or at end of stream.
                if (count <= 0) //只有最后一行为0,此时结束
                    break;

            }
            Log.d("Timber", "HttpConnectionWithSSL " + sb.toString());
            in.close();
            isr.close();
        } catch (IOException e) {
            // Read failures are recorded as 504; the partial text is still returned.
            Log.d("Timber", "504, ioException in copySteamtrunked");
            mErrorCode = 504;
        }

        return sb.toString();
    }

    /**
     * Sets the process-wide default HTTPS socket factory, as DownLoadThread does; failures are
     * only logged.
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
